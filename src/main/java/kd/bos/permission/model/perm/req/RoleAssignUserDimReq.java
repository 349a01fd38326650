/*
 * Mutable carrier for one role's user-dimension changes. A caller sets the role id and the two
 * lists. Each entry pairs a user with a dimension object and an optional time window.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;

/** Users with dimension objects added to or removed from a role. */
public class RoleAssignUserDimReq {
    /**
     * The role id is a String here, while the user and group ids in the sibling requests are Long.
     */
    private String roleId;
    /**
     * The setters store the caller's list reference and the getters return it as is, so later
     * edits to that list show through.
     */
    private List<UserDimReq> addList;
    private List<UserDimReq> delList;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<UserDimReq> getAddList() {
        return addList;
    }

    public void setAddList(List<UserDimReq> addList) {
        this.addList = addList;
    }

    public List<UserDimReq> getDelList() {
        return delList;
    }

    public void setDelList(List<UserDimReq> delList) {
        this.delList = delList;
    }
}
