/*
 * Mutable carrier for one user's group membership changes, with group ids to add and group ids to
 * remove.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/** User groups added to or removed from a user. */
public class UserAssignUserGroupReq {
    private Long userId;
    /**
     * Because this is a Set, an id given twice counts once. Nothing here stops the same id from
     * being in both the add set and the delete set.
     */
    private Set<Long> addUserGroupIdSet;
    private Set<Long> delUserGroupIdSet;

    /**
     * The id is a boxed Long and is null until it is set.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Set<Long> getAddUserGroupIdSet() {
        return addUserGroupIdSet;
    }

    public void setAddUserGroupIdSet(Set<Long> addUserGroupIdSet) {
        this.addUserGroupIdSet = addUserGroupIdSet;
    }

    public Set<Long> getDelUserGroupIdSet() {
        return delUserGroupIdSet;
    }

    public void setDelUserGroupIdSet(Set<Long> delUserGroupIdSet) {
        this.delUserGroupIdSet = delUserGroupIdSet;
    }
}
