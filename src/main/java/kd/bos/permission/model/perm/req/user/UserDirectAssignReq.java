/*
 * Wraps a batch of per-user assignment requests with two switches that turn checks off.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.List;

/** Direct function permission assignments and the checks to skip. */
public class UserDirectAssignReq {
    /**
     * One entry per UserDirectAssignPermReq; the two switches below apply to every entry.
     */
    private List<UserDirectAssignPermReq> reqList;
    /**
     * A primitive boolean, so it defaults to false and no skip is asked for unless it is set.
     */
    private boolean skipCheckFunPermission;
    /**
     * Also false by default; independent of skipCheckFunPermission.
     */
    private boolean skipCheckAdminDataRange;

    public List<UserDirectAssignPermReq> getReqList() {
        return reqList;
    }

    public void setReqList(List<UserDirectAssignPermReq> reqList) {
        this.reqList = reqList;
    }

    public boolean isSkipCheckFunPermission() {
        return skipCheckFunPermission;
    }

    public void setSkipCheckFunPermission(boolean skipCheckFunPermission) {
        this.skipCheckFunPermission = skipCheckFunPermission;
    }

    public boolean isSkipCheckAdminDataRange() {
        return skipCheckAdminDataRange;
    }

    public void setSkipCheckAdminDataRange(boolean skipCheckAdminDataRange) {
        this.skipCheckAdminDataRange = skipCheckAdminDataRange;
    }
}
