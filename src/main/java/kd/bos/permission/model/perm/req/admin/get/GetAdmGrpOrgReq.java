/*
 * Filter carrier for reading admin group management-org rows. All six sets come through the
 * constructor, and afterwards only the group id set can change.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Filter of admin group management orgs; uniqueStrSet holds "groupId|orgId" pairs. */
public class GetAdmGrpOrgReq {
    private Set<String> mainIdSet;
    private Set<Long> adminGroupIdSet;
    private Set<String> adminGroupNumSet;
    /**
     * Org ids are Long, and org numbers are Strings.
     */
    private Set<Long> orgIdSet;
    private Set<String> orgNumSet;
    /**
     * This set holds the composite String keys, kept apart from the id and number sets.
     */
    private Set<String> uniqueStrSet;

    /**
     * Leaves all six sets null.
     */
    public GetAdmGrpOrgReq() {
    }

    /**
     * Each set is kept by reference and is not checked for null.
     */
    public GetAdmGrpOrgReq(Set<String> mainIdSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet,
            Set<Long> orgIdSet, Set<String> orgNumSet, Set<String> uniqueStrSet) {
        this.mainIdSet = mainIdSet;
        this.adminGroupIdSet = adminGroupIdSet;
        this.adminGroupNumSet = adminGroupNumSet;
        this.orgIdSet = orgIdSet;
        this.orgNumSet = orgNumSet;
        this.uniqueStrSet = uniqueStrSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public Set<Long> getAdminGroupIdSet() {
        return adminGroupIdSet;
    }

    public void setAdminGroupIdSet(Set<Long> adminGroupIdSet) {
        this.adminGroupIdSet = adminGroupIdSet;
    }

    public Set<String> getAdminGroupNumSet() {
        return adminGroupNumSet;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public Set<String> getOrgNumSet() {
        return orgNumSet;
    }

    public Set<String> getUniqueStrSet() {
        return uniqueStrSet;
    }
}
