/*
 * Holds one common role's values as parsed from an import row, plus its admin-group and
 * function-permission entry lists, for whichever import step reads it next. Every field is a plain
 * String, enum, int or List with a bare getter and setter, and there is no parsing, default or
 * validation, so all reference fields stay null until set. Lists are stored and returned by
 * reference, not copied. The class is Serializable with no serialVersionUID declared, so the JVM
 * derives one from the class shape, and adding or removing a field changes it.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;

/** One common role read from an import file, with its entry rows. */
public class ComRoleImportBean implements Serializable {
    /**
     * An int, so it reads 0 until setLineNum is called; an unset line cannot be told apart from a
     * row explicitly numbered 0.
     */
    private int lineNum;
    private OperationTypeEnum operationTypeEnum;
    /**
     * id and number are independent Strings; nothing here keeps them in step, so a caller may fill
     * either, both or neither.
     */
    private String id;
    private String number;
    private String name;
    /**
     * The domain number and domain id are separate fields; setting one leaves the other as it was.
     */
    private String bizDomainNumber;
    private String bizDomainId;
    private String userType;
    private String userTypeName;
    private String createAdminGrp;
    private String createAdminGrpName;
    private String useScope;
    /**
     * Kept as a String rather than a boolean, so any text set here passes through unchanged for
     * the reader to interpret.
     */
    private String enable;
    private String groupNum;
    private String groupId;
    private String dimTypeId;
    /**
     * Both entry lists may be null, so test for null before iterating. When the bean is
     * serialized, every element must itself be serializable or writeObject throws
     * NotSerializableException.
     */
    private List<ComRoleAdminGrp> comRoleAdminGrpList;
    private List<ComRoleFuncPerm> funcPermList;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizDomainNumber() {
        return bizDomainNumber;
    }

    public void setBizDomainNumber(String bizDomainNumber) {
        this.bizDomainNumber = bizDomainNumber;
    }

    public String getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(String bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserTypeName() {
        return userTypeName;
    }

    public void setUserTypeName(String userTypeName) {
        this.userTypeName = userTypeName;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getCreateAdminGrpName() {
        return createAdminGrpName;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public List<ComRoleAdminGrp> getComRoleAdminGrpList() {
        return comRoleAdminGrpList;
    }

    public void setComRoleAdminGrpList(List<ComRoleAdminGrp> comRoleAdminGrpList) {
        this.comRoleAdminGrpList = comRoleAdminGrpList;
    }

    public List<ComRoleFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<ComRoleFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }
}
