/*
 * Extends PermItem with the common role's id and number, the entry id and the source line number
 * of one function-permission row; it defines no equality of its own, so equals and hashCode are
 * inherited.
 */
package kd.bos.permission.model.perm.comrole;

import java.io.Serializable;

import kd.bos.permission.model.perm.PermItem;

/** A function permission row of a common role. */
public class ComRoleFuncPerm extends PermItem implements Serializable {
    private String roleId;
    private String roleNumber;
    private String entryId;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int lineNum;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }
}
