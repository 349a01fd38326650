/*
 * Mutable carrier for an admin group save or delete. For each range kind it holds a paired delete
 * map and add map of rows, keyed by a String group id. It also holds the group and user state
 * captured before the change. Every map is stored by reference, and each map is null until its
 * setter runs.
 */
package kd.bos.permission.model.perm.req.admin;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermOperationReq;

/** Admin group save/delete: range rows to delete and add, keyed by group id, and the pre-images for the log. */
public class AdmGrpOperationReq extends PermOperationReq {
    /**
     * The function-permission rows to remove, grouped per group id. Each group maps to a Set, so
     * an equal row is held once.
     */
    private Map<String, Set<AdmGrpFunperm>> willDelFunpermMap;
    /**
     * The function-permission rows to insert, in the same String-keyed form as the delete map
     * above.
     */
    private Map<String, Set<AdmGrpFunperm>> willAddFunpermMap;
    /**
     * The business-unit rows to remove and to insert form a separate pair with the same key shape.
     */
    private Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap;
    private Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap;
    /**
     * The org rows to remove and to insert use the same per-group grouping as the other range
     * pairs.
     */
    private Map<String, Set<AdmGrpOrg>> willDelOrgMap;
    private Map<String, Set<AdmGrpOrg>> willAddOrgMap;
    /**
     * These pairs hold the org auto-added user rows, as AdmGrpOrgAddUser values grouped per group.
     */
    private Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap;
    private Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap;
    /**
     * The app rows to remove and to insert form the last range pair.
     */
    private Map<String, Set<AdmGrpApp>> willDelAppMap;
    private Map<String, Set<AdmGrpApp>> willAddAppMap;
    /**
     * Holds one AdmGroup per String key, taken before the change, unlike the range maps, which
     * hold sets of rows.
     */
    private Map<String, AdmGroup> preAdmGroupMap;
    /**
     * Unlike every other map here, this one is keyed by a Long. Each key maps to a set of user ids
     * taken before the change.
     */
    private Map<Long, Set<Long>> preAdmUserIdSetMap;

    public Map<String, Set<AdmGrpFunperm>> getWillDelFunpermMap() {
        return willDelFunpermMap;
    }

    public void setWillDelFunpermMap(Map<String, Set<AdmGrpFunperm>> willDelFunpermMap) {
        this.willDelFunpermMap = willDelFunpermMap;
    }

    public Map<String, Set<AdmGrpFunperm>> getWillAddFunpermMap() {
        return willAddFunpermMap;
    }

    public void setWillAddFunpermMap(Map<String, Set<AdmGrpFunperm>> willAddFunpermMap) {
        this.willAddFunpermMap = willAddFunpermMap;
    }

    public Map<String, Set<AdmGrpBizUnit>> getWillDelBizUnitMap() {
        return willDelBizUnitMap;
    }

    public void setWillDelBizUnitMap(Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap) {
        this.willDelBizUnitMap = willDelBizUnitMap;
    }

    public Map<String, Set<AdmGrpBizUnit>> getWillAddBizUnitMap() {
        return willAddBizUnitMap;
    }

    public void setWillAddBizUnitMap(Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap) {
        this.willAddBizUnitMap = willAddBizUnitMap;
    }

    public Map<String, Set<AdmGrpOrg>> getWillDelOrgMap() {
        return willDelOrgMap;
    }

    public void setWillDelOrgMap(Map<String, Set<AdmGrpOrg>> willDelOrgMap) {
        this.willDelOrgMap = willDelOrgMap;
    }

    public Map<String, Set<AdmGrpOrg>> getWillAddOrgMap() {
        return willAddOrgMap;
    }

    public void setWillAddOrgMap(Map<String, Set<AdmGrpOrg>> willAddOrgMap) {
        this.willAddOrgMap = willAddOrgMap;
    }

    public Map<String, Set<AdmGrpOrgAddUser>> getWillDelOrgAddUserMap() {
        return willDelOrgAddUserMap;
    }

    public void setWillDelOrgAddUserMap(Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap) {
        this.willDelOrgAddUserMap = willDelOrgAddUserMap;
    }

    public Map<String, Set<AdmGrpOrgAddUser>> getWillAddOrgAddUserMap() {
        return willAddOrgAddUserMap;
    }

    public void setWillAddOrgAddUserMap(Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap) {
        this.willAddOrgAddUserMap = willAddOrgAddUserMap;
    }

    public Map<String, Set<AdmGrpApp>> getWillDelAppMap() {
        return willDelAppMap;
    }

    public void setWillDelAppMap(Map<String, Set<AdmGrpApp>> willDelAppMap) {
        this.willDelAppMap = willDelAppMap;
    }

    public Map<String, Set<AdmGrpApp>> getWillAddAppMap() {
        return willAddAppMap;
    }

    public void setWillAddAppMap(Map<String, Set<AdmGrpApp>> willAddAppMap) {
        this.willAddAppMap = willAddAppMap;
    }

    public Map<String, AdmGroup> getPreAdmGroupMap() {
        return preAdmGroupMap;
    }

    public void setPreAdmGroupMap(Map<String, AdmGroup> preAdmGroupMap) {
        this.preAdmGroupMap = preAdmGroupMap;
    }

    public Map<Long, Set<Long>> getPreAdmUserIdSetMap() {
        return preAdmUserIdSetMap;
    }

    public void setPreAdmUserIdSetMap(Map<Long, Set<Long>> preAdmUserIdSetMap) {
        this.preAdmUserIdSetMap = preAdmUserIdSetMap;
    }
}
