/*
 * Mutable query carrier for the users an admin is in charge of. It holds the admin's id, a flag,
 * and an optional set of user ids.
 */
package kd.bos.permission.model.perm.req.admin;

import java.util.Set;

/** Users an admin is in charge of; inUserIdSet adds users to the result. */
public class GetAdminChargeUserReq {
    private Long adminUserId;
    /**
     * This is a primitive flag, so it is false when the no-argument constructor is used.
     */
    private boolean mustQueryAll;
    private Set<Long> inUserIdSet;

    /**
     * Leaves the admin id and the set null and the flag false, so the setters must fill them.
     */
    public GetAdminChargeUserReq() {
    }

    /**
     * Stores the given set reference as is, without copying it.
     */
    public GetAdminChargeUserReq(Long adminUserId, boolean mustQueryAll, Set<Long> inUserIdSet) {
        this.adminUserId = adminUserId;
        this.mustQueryAll = mustQueryAll;
        this.inUserIdSet = inUserIdSet;
    }

    public Long getAdminUserId() {
        return adminUserId;
    }

    public void setAdminUserId(Long adminUserId) {
        this.adminUserId = adminUserId;
    }

    public boolean isMustQueryAll() {
        return mustQueryAll;
    }

    public void setMustQueryAll(boolean mustQueryAll) {
        this.mustQueryAll = mustQueryAll;
    }

    public Set<Long> getInUserIdSet() {
        return inUserIdSet;
    }

    public void setInUserIdSet(Set<Long> inUserIdSet) {
        this.inUserIdSet = inUserIdSet;
    }
}
