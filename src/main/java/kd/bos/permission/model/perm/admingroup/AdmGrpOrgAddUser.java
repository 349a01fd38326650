/*
 * Mutable bean for a user added to an admin group's org range, carrying the group's id, number and
 * name and the user's id, number and name. Equality and hash rest on userId alone, so a Set keeps
 * one row per user. Jackson can build it through the no-argument constructor and setters while
 * ignoring unknown properties.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A user added to the org range of an admin group; identified within the group by the user. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdmGrpOrgAddUser implements Serializable {
    /**
     * The row's own id is not part of equality, so rows with different ids but the same user are
     * equal.
     */
    private Long id;
    private Long adminGroupId;
    private String adminGroupNumber;
    private String adminGroupName;
    private Long userId;
    private String userNumber;
    private String userName;

    public AdmGrpOrgAddUser() {
    }

    /**
     * Sets every field; unlike the other range row types, this one has no adminScheme field.
     */
    public AdmGrpOrgAddUser(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, Long userId, String userNumber, String userName) {
        this.id = id;
        this.adminGroupId = adminGroupId;
        this.adminGroupNumber = adminGroupNumber;
        this.adminGroupName = adminGroupName;
        this.userId = userId;
        this.userNumber = userNumber;
        this.userName = userName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdmGrpOrgAddUser)) {
            return false;
        }
        AdmGrpOrgAddUser that = (AdmGrpOrgAddUser) o;
        // Only userId counts, so the same user listed under two groups, or with a changed name, is
        // one entry; two null userIds are also equal.
        return Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Hashes just userId, matching equals.
        return Objects.hash(userId);
    }
}
