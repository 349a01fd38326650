/*
 * Names, in one batch, the base data to load: admin groups, apps, entities, permission items, orgs
 * and users, each as a set. The response type GetBaseDataDynMapResp has one map for each of these
 * six kinds.
 */
package kd.bos.permission.model.perm.req.common;

import java.util.Set;

/** Ids of the base data objects to load. */
public class GetBaseDataDynMapReq {
    private Set<Long> admGrpIdSet;
    /**
     * App ids are strings here, unlike the Long ids of admin groups, orgs and users.
     */
    private Set<String> appIdSet;
    /**
     * Entity numbers, not numeric ids.
     */
    private Set<String> entNumSet;
    /**
     * Permission item ids are strings too, so they cannot share a set with the Long ids.
     */
    private Set<String> permItemIdSet;
    private Set<Long> orgIdSet;
    private Set<Long> userIdSet;

    public Set<Long> getAdmGrpIdSet() {
        return admGrpIdSet;
    }

    public void setAdmGrpIdSet(Set<Long> admGrpIdSet) {
        this.admGrpIdSet = admGrpIdSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }
}
