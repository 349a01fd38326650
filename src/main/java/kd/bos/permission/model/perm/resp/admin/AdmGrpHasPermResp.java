/*
 * Describes what an admin group may grant: a flag for all function permissions, plus sets of
 * function permissions, business units, orgs and apps. It is Serializable, so it can be
 * transferred as a whole.
 */
package kd.bos.permission.model.perm.resp.admin;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;

/** What an admin group may grant: all function permissions or the listed ones, and its units, orgs and apps. */
public class AdmGrpHasPermResp implements Serializable {
    /**
     * Read this first: when true, the group has every function permission and funpermSet is not
     * the answer; read the set only when this is false.
     */
    private boolean hasAllFunperm;
    /**
     * The listed function permissions, which apply when hasAllFunperm is false.
     */
    private Set<AdmGrpFunperm> funpermSet;
    /**
     * Business units of the group, held apart from orgSet.
     */
    private Set<AdmGrpBizUnit> bizUnitSet;
    private Set<AdmGrpOrg> orgSet;
    /**
     * Apps of the group.
     */
    private Set<AdmGrpApp> appSet;

    public boolean isHasAllFunperm() {
        return hasAllFunperm;
    }

    public void setHasAllFunperm(boolean hasAllFunperm) {
        this.hasAllFunperm = hasAllFunperm;
    }

    public Set<AdmGrpFunperm> getFunpermSet() {
        return funpermSet;
    }

    public void setFunpermSet(Set<AdmGrpFunperm> funpermSet) {
        this.funpermSet = funpermSet;
    }

    public Set<AdmGrpBizUnit> getBizUnitSet() {
        return bizUnitSet;
    }

    public void setBizUnitSet(Set<AdmGrpBizUnit> bizUnitSet) {
        this.bizUnitSet = bizUnitSet;
    }

    public Set<AdmGrpOrg> getOrgSet() {
        return orgSet;
    }

    public void setOrgSet(Set<AdmGrpOrg> orgSet) {
        this.orgSet = orgSet;
    }

    public Set<AdmGrpApp> getAppSet() {
        return appSet;
    }

    public void setAppSet(Set<AdmGrpApp> appSet) {
        this.appSet = appSet;
    }
}
