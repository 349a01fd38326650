/*
 * Mutable carrier for one user's role changes, split into an add list and a delete list of
 * DimRoleReq entries. Nothing here checks whether an entry appears in both lists.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;

/** Roles with dimension objects added to or removed from a user. */
public class UserAssignDimRoleReq {
    /**
     * The id is a boxed Long, so an unset request yields null rather than zero.
     */
    private Long userId;
    /**
     * The setter stores the given list reference, so no copy is taken.
     */
    private List<DimRoleReq> addList;
    private List<DimRoleReq> delList;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public List<DimRoleReq> getAddList() {
        return addList;
    }

    public void setAddList(List<DimRoleReq> addList) {
        this.addList = addList;
    }

    public List<DimRoleReq> getDelList() {
        return delList;
    }

    public void setDelList(List<DimRoleReq> delList) {
        this.delList = delList;
    }
}
