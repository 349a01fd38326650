/*
 * Mutable carrier for the set of user ids whose admin groups are read. The set is stored by
 * reference.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Users whose admin groups are read. */
public class GetUserAdmGrpReq {
    private Set<Long> userIdSet;

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }
}
