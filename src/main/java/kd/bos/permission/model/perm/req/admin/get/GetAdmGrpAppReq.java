/*
 * Filter carrier for reading admin group app rows. The six-argument constructor fills all six
 * sets. After construction, only the group id set can be replaced, because it alone has a setter.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Filter of admin group apps; uniqueStrSet holds "groupId|appId" pairs. */
public class GetAdmGrpAppReq {
    private Set<String> mainIdSet;
    /**
     * Group ids are Long here, while app ids are Strings.
     */
    private Set<Long> adminGroupIdSet;
    private Set<String> adminGroupNumSet;
    private Set<String> appIdSet;
    private Set<String> appNumSet;
    /**
     * These are composite String keys, kept apart from the separate id and number sets.
     */
    private Set<String> uniqueStrSet;

    /**
     * Leaves every set null.
     */
    public GetAdmGrpAppReq() {
    }

    public GetAdmGrpAppReq(Set<String> mainIdSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet,
            Set<String> appIdSet, Set<String> appNumSet, Set<String> uniqueStrSet) {
        this.mainIdSet = mainIdSet;
        this.adminGroupIdSet = adminGroupIdSet;
        this.adminGroupNumSet = adminGroupNumSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.uniqueStrSet = uniqueStrSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public Set<Long> getAdminGroupIdSet() {
        return adminGroupIdSet;
    }

    /**
     * This is the only setter, so a filter built with the no-argument constructor can only gain
     * group ids.
     */
    public void setAdminGroupIdSet(Set<Long> adminGroupIdSet) {
        this.adminGroupIdSet = adminGroupIdSet;
    }

    public Set<String> getAdminGroupNumSet() {
        return adminGroupNumSet;
    }

    public Set<String> getUniqueStrSet() {
        return uniqueStrSet;
    }
}
