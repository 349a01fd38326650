/*
 * Holds a Set of Long ids, so duplicate ids collapse to one.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;
import javax.validation.constraints.NotEmpty;

/** Business roles to delete. */
public class BusiRoleDelReq {
    /**
     * No groups are given, so this check runs in the Default group only; a null or empty set
     * fails.
     */
    @NotEmpty(message = "busiRoleIdSet is required")
    private Set<Long> busiRoleIdSet;

    public Set<Long> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public void setBusiRoleIdSet(Set<Long> busiRoleIdSet) {
        this.busiRoleIdSet = busiRoleIdSet;
    }
}
