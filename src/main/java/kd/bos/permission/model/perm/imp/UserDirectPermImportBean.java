/*
 * Holds one user-direct-permission row from an import: the operation type, user number, dimension
 * fields, the includeSub flag, and the app, entity and permission item values, each as raw text.
 * Getters and setters only store and return values, with no checks, so every reference field is
 * null until set. The class is Serializable without a declared serialVersionUID, so the
 * JVM-derived one changes when fields change.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;

import kd.bos.permission.enums.OperationTypeEnum;

/** One permission given directly to a user, read from an import file. */
public class UserDirectPermImportBean implements Serializable {
    /**
     * An int, so it is 0 until set.
     */
    private int lineNum;
    private OperationTypeEnum operationTypeEnum;
    private String number;
    private String userNumber;
    /**
     * dimTypeBig and dimType are two separate Strings, and no relation between them is enforced
     * here.
     */
    private String dimTypeBig;
    private String dimType;
    private String dimNum;
    /**
     * A Boolean wrapper with three states. Unboxing it into a boolean while it is null throws
     * NullPointerException, so read it with a null check.
     */
    private Boolean includeSub;
    private String appNumber;
    private String entityNumber;
    private String permItemNumber;
    /**
     * permItemNumber and permItemId are independent; filling one does not fill the other.
     */
    private String permItemId;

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

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getDimTypeBig() {
        return dimTypeBig;
    }

    public void setDimTypeBig(String dimTypeBig) {
        this.dimTypeBig = dimTypeBig;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
