/*
 * Mutable bean for one common-role row of an imported business role. It holds the line number,
 * entry id and business role number, plus the common role's id, number and enable flag. Equality
 * and hash use busiRoleNum and comRoleNumber only.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;
import java.util.Objects;

/** A common role of a business role; comRoleEnable is "1" or "0". */
public class BusiRoleComRole implements Serializable {
    private int lineNum;
    private String entryId;
    private String busiRoleNum;
    private String comRoleId;
    private String comRoleNumber;
    private String comRoleEnable;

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

    public String getComRoleId() {
        return comRoleId;
    }

    public void setComRoleId(String comRoleId) {
        this.comRoleId = comRoleId;
    }

    public String getComRoleNumber() {
        return comRoleNumber;
    }

    public void setComRoleNumber(String comRoleNumber) {
        this.comRoleNumber = comRoleNumber;
    }

    public String getComRoleEnable() {
        return comRoleEnable;
    }

    public void setComRoleEnable(String comRoleEnable) {
        this.comRoleEnable = comRoleEnable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BusiRoleComRole)) {
            return false;
        }
        BusiRoleComRole that = (BusiRoleComRole) o;
        return Objects.equals(busiRoleNum, that.busiRoleNum) &&
                Objects.equals(comRoleNumber, that.comRoleNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping hash-based lookups consistent.
        return Objects.hash(busiRoleNum, comRoleNumber);
    }
}
