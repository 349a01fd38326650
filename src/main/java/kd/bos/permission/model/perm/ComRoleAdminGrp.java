/*
 * Holds one admin group entry of a common role as a mutable serializable bean. Equality and
 * hashing use only adminGroupId and the modifiable flag, so the role fields, entry id and line
 * number do not tell two instances apart in a hash set or map.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** An admin group in the public range of a common role; identified within the role by group and modifiable flag. */
public class ComRoleAdminGrp implements Serializable {
    private String roleId;
    private String roleNumber;
    private String adminGroupId;
    private String adminGroupNumber;
    private boolean modifiable;
    private String entryId;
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

    public String getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(String adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleAdminGrp)) {
            return false;
        }
        ComRoleAdminGrp that = (ComRoleAdminGrp) o;
        // Two entries with the same group id but different modifiable flags are unequal; group "A"
        // modifiable and group "A" not modifiable both stay in a HashSet. Two null ids count as
        // equal through Objects.equals.
        return Objects.equals(adminGroupId, that.adminGroupId) && modifiable == that.modifiable;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects land in the same
        // bucket; change both methods together.
        return Objects.hash(adminGroupId, modifiable);
    }
}
