/*
 * Extends PermItem with the import line number, entry id and owning business role number of one
 * extra-permission row; it declares no equals or hashCode, so both are inherited.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

import kd.bos.permission.model.perm.PermItem;

/** An import row of an extra (supplementary) permission of a business role. */
public class BusiRoleBcFuncPerm extends PermItem implements Serializable {
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int lineNum;
    private String entryId;
    private String busiRoleNum;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getBusiRoleNum() {
        return busiRoleNum;
    }

    public void setBusiRoleNum(String busiRoleNum) {
        this.busiRoleNum = busiRoleNum;
    }
}
