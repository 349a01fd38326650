/*
 * Mutable carrier for one user group's membership changes, with user ids to add and user ids to
 * remove.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/** Users added to or removed from a user group. */
public class UserGroupAssignUserReq {
    private Long userGroupId;
    /**
     * Because these are Sets, a repeated user id counts once. An id may still appear in both sets,
     * since nothing here checks for that.
     */
    private Set<Long> addUserIdSet;
    private Set<Long> delUserIdSet;

    /**
     * The id is a boxed Long and is null until it is set.
     */
    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public Set<Long> getAddUserIdSet() {
        return addUserIdSet;
    }

    public void setAddUserIdSet(Set<Long> addUserIdSet) {
        this.addUserIdSet = addUserIdSet;
    }

    public Set<Long> getDelUserIdSet() {
        return delUserIdSet;
    }

    public void setDelUserIdSet(Set<Long> delUserIdSet) {
        this.delUserIdSet = delUserIdSet;
    }
}
