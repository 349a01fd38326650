/*
 * Filter carrier for reading admin group org auto-added user rows. It has no no-argument
 * constructor and no setter, so every set is fixed at construction. The sets themselves are still
 * the caller's objects, and the caller can still change them.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Filter of admin group auto-added users; uniqueStrSet holds "groupId|userId" pairs. */
public class GetAdmGrpOrgAddUserReq {
    private Set<String> mainIdSet;
    private Set<Long> adminGroupIdSet;
    private Set<String> adminGroupNumSet;
    /**
     * User ids are Long, while user numbers are Strings.
     */
    private Set<Long> userIdSet;
    private Set<String> userNumSet;
    /**
     * This set holds the composite String keys. Nothing here ties them to the id sets.
     */
    private Set<String> uniqueStrSet;

    /**
     * Stores each set by reference, and any of them may be null.
     */
    public GetAdmGrpOrgAddUserReq(Set<String> mainIdSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet,
            Set<Long> userIdSet, Set<String> userNumSet, Set<String> uniqueStrSet) {
        this.mainIdSet = mainIdSet;
        this.adminGroupIdSet = adminGroupIdSet;
        this.adminGroupNumSet = adminGroupNumSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
        this.uniqueStrSet = uniqueStrSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public Set<Long> getAdminGroupIdSet() {
        return adminGroupIdSet;
    }

    public Set<String> getAdminGroupNumSet() {
        return adminGroupNumSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }

    public Set<String> getUniqueStrSet() {
        return uniqueStrSet;
    }
}
