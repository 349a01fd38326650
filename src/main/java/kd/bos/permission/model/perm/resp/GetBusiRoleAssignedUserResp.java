/*
 * Returns two sets of user ids, one for each way a role reaches a user.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.Set;

/** Users a business role is assigned to, directly and through user groups. */
public class GetBusiRoleAssignedUserResp implements Serializable {
    /**
     * Users assigned the role directly.
     */
    private Set<Long> directAssignedUsers;
    /**
     * Kept apart from directAssignedUsers; nothing in this class merges them or removes repeats
     * across them.
     */
    private Set<Long> assignedByUserGroupUsers;

    public Set<Long> getDirectAssignedUsers() {
        return directAssignedUsers;
    }

    public void setDirectAssignedUsers(Set<Long> directAssignedUsers) {
        this.directAssignedUsers = directAssignedUsers;
    }

    public Set<Long> getAssignedByUserGroupUsers() {
        return assignedByUserGroupUsers;
    }

    public void setAssignedByUserGroupUsers(Set<Long> assignedByUserGroupUsers) {
        this.assignedByUserGroupUsers = assignedByUserGroupUsers;
    }
}
