/*
 * Filter carrier for reading admin group function-permission rows. It is built from nine sets that
 * cover ids, numbers, entity numbers, permission items and composite keys. All nine can be read
 * back, but only the group id set can be replaced after construction.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Filter of admin group function permissions; uniqueStrSet holds "groupId|appId|entNum|permItemId" keys. */
public class GetAdmGrpFunpermReq {
    private Set<String> mainIdSet;
    /**
     * Only the group ids are Long. The app, entity and permission-item ids are all Strings.
     */
    private Set<Long> adminGroupIdSet;
    private Set<String> adminGroupNumSet;
    private Set<String> appIdSet;
    private Set<String> appNumSet;
    /**
     * Entity numbers are kept as a third way to filter, alongside the app id and number sets.
     */
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;
    private Set<String> permItemNumSet;
    /**
     * This set holds four-part composite String keys. They are built elsewhere, not here.
     */
    private Set<String> uniqueStrSet;

    /**
     * Leaves all nine sets null.
     */
    public GetAdmGrpFunpermReq() {
    }

    /**
     * Every argument may be null, because the constructor does not check any of them.
     */
    public GetAdmGrpFunpermReq(Set<String> mainIdSet, Set<Long> adminGroupIdSet, Set<String> adminGroupNumSet,
            Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet,
            Set<String> permItemNumSet, Set<String> uniqueStrSet) {
        this.mainIdSet = mainIdSet;
        this.adminGroupIdSet = adminGroupIdSet;
        this.adminGroupNumSet = adminGroupNumSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.entNumSet = entNumSet;
        this.permItemIdSet = permItemIdSet;
        this.permItemNumSet = permItemNumSet;
        this.uniqueStrSet = uniqueStrSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public Set<Long> getAdminGroupIdSet() {
        return adminGroupIdSet;
    }

    /**
     * This is the only setter, so it is the only way to narrow a filter after construction.
     */
    public void setAdminGroupIdSet(Set<Long> adminGroupIdSet) {
        this.adminGroupIdSet = adminGroupIdSet;
    }

    public Set<String> getAdminGroupNumSet() {
        return adminGroupNumSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public Set<String> getAppNumSet() {
        return appNumSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public Set<String> getPermItemNumSet() {
        return permItemNumSet;
    }

    public Set<String> getUniqueStrSet() {
        return uniqueStrSet;
    }
}
