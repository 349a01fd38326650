/*
 * Groups the header values of an imported business role with four lists of child rows. The header
 * values are its line number, the requested operation type, number, name, user type, enable flag,
 * status and group. The child rows are common roles, dimension objects, extra permissions and
 * disabled permissions. It defines no equals or hashCode, so instances compare by identity. Each
 * list is stored by reference and stays null until its setter runs.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;

/** One business role read from an import file, with its entry rows. */
public class BusiRoleImportBean implements Serializable {
    /**
     * Primitive, so it reads 0 when never set; each child row carries its own lineNum.
     */
    private int lineNum;
    private OperationTypeEnum operationTypeEnum;
    private String number;
    private String name;
    private String userType;
    private String userTypeName;
    private String enable;
    private String status;
    /**
     * groupNum and groupId are separate fields; setting one does not fill the other.
     */
    private String groupNum;
    private Long groupId;
    /**
     * A List keeps rows that BusiRoleComRole.equals treats as equal, unlike a Set, so duplicates
     * from the file survive here.
     */
    private List<BusiRoleComRole> comRoleList;
    /**
     * Likewise, this List keeps dimension rows that BusiRoleDimObj.equals treats as equal.
     */
    private List<BusiRoleDimObj> dimObjList;
    private List<BusiRoleBcFuncPerm> bcFuncPermList;
    private List<BusiRoleDisFuncPerm> disFuncPermList;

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

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public List<BusiRoleComRole> getComRoleList() {
        return comRoleList;
    }

    /**
     * Stores the caller's list itself, so later edits by the caller show through this bean.
     */
    public void setComRoleList(List<BusiRoleComRole> comRoleList) {
        this.comRoleList = comRoleList;
    }

    public List<BusiRoleDimObj> getDimObjList() {
        return dimObjList;
    }

    public void setDimObjList(List<BusiRoleDimObj> dimObjList) {
        this.dimObjList = dimObjList;
    }

    public List<BusiRoleBcFuncPerm> getBcFuncPermList() {
        return bcFuncPermList;
    }

    public void setBcFuncPermList(List<BusiRoleBcFuncPerm> bcFuncPermList) {
        this.bcFuncPermList = bcFuncPermList;
    }

    public List<BusiRoleDisFuncPerm> getDisFuncPermList() {
        return disFuncPermList;
    }

    public void setDisFuncPermList(List<BusiRoleDisFuncPerm> disFuncPermList) {
        this.disFuncPermList = disFuncPermList;
    }
}
