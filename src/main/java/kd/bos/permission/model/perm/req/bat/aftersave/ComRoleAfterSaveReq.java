/*
 * Mutable carrier for the after-save hook of common roles. For each kind of role content it holds
 * a paired delete map and add map keyed by a String role id. The pairs cover admin groups,
 * data-rule permissions, data-rule property permissions, data rules, field permissions,
 * field-permission schemes and function permissions. Every field is set by reference and is null
 * until its setter runs.
 */
package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermOperationReq;

/** After-save hook request of common roles: the role contents to delete and add, keyed by role id. */
public class ComRoleAfterSaveReq extends PermOperationReq {
    /**
     * The admin group deletes are a set of role ids, not a map. This records whole roles whose
     * admin-group rows go, unlike the add side, which lists rows per role.
     */
    private Set<String> willDelAdmGroupRoleIdSet;
    /**
     * This maps each role id to a Set of ComRoleAdminGrp, so an equal entry is held once.
     */
    private Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap;
    /**
     * The data-rule permission deletes and adds are held as Lists, so they keep order and may
     * repeat, unlike the Set-valued pairs below.
     */
    private Map<String, List<NewDrPerm>> willDelDrPermMap;
    private Map<String, List<NewDrPerm>> willAddDrPermMap;
    /**
     * The data-rule property permission pair also uses Lists of NewDrPrPerm per role id.
     */
    private Map<String, List<NewDrPrPerm>> willDelDrPrMap;
    private Map<String, List<NewDrPrPerm>> willAddDrPrMap;
    /**
     * Each role id maps to a single DataRulesInfo, not a collection. A second put for the same
     * role replaces the first.
     */
    private Map<String, DataRulesInfo> willDelDrMap;
    private Map<String, DataRulesInfo> willAddDrMap;
    /**
     * The field permission pair holds Sets of ComRoleFieldPerm per role id.
     */
    private Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap;
    private Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap;
    /**
     * The field-permission scheme pair holds Sets of ComRoleFieldPermScheme per role id.
     */
    private Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap;
    private Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap;
    /**
     * The function permission pair holds Sets of ComRoleFuncPerm per role id.
     */
    private Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap;
    private Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap;

    public Set<String> getWillDelAdmGroupRoleIdSet() {
        return willDelAdmGroupRoleIdSet;
    }

    /**
     * Stores the given set reference, and a null is allowed.
     */
    public void setWillDelAdmGroupRoleIdSet(Set<String> willDelAdmGroupRoleIdSet) {
        this.willDelAdmGroupRoleIdSet = willDelAdmGroupRoleIdSet;
    }

    public Map<String, Set<ComRoleAdminGrp>> getWillAddAdmGrpMap() {
        return willAddAdmGrpMap;
    }

    public void setWillAddAdmGrpMap(Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap) {
        this.willAddAdmGrpMap = willAddAdmGrpMap;
    }

    public Map<String, List<NewDrPerm>> getWillDelDrPermMap() {
        return willDelDrPermMap;
    }

    public void setWillDelDrPermMap(Map<String, List<NewDrPerm>> willDelDrPermMap) {
        this.willDelDrPermMap = willDelDrPermMap;
    }

    public Map<String, List<NewDrPerm>> getWillAddDrPermMap() {
        return willAddDrPermMap;
    }

    public void setWillAddDrPermMap(Map<String, List<NewDrPerm>> willAddDrPermMap) {
        this.willAddDrPermMap = willAddDrPermMap;
    }

    public Map<String, List<NewDrPrPerm>> getWillDelDrPrMap() {
        return willDelDrPrMap;
    }

    public void setWillDelDrPrMap(Map<String, List<NewDrPrPerm>> willDelDrPrMap) {
        this.willDelDrPrMap = willDelDrPrMap;
    }

    public Map<String, List<NewDrPrPerm>> getWillAddDrPrMap() {
        return willAddDrPrMap;
    }

    public void setWillAddDrPrMap(Map<String, List<NewDrPrPerm>> willAddDrPrMap) {
        this.willAddDrPrMap = willAddDrPrMap;
    }

    public Map<String, DataRulesInfo> getWillDelDrMap() {
        return willDelDrMap;
    }

    /**
     * The delete and add data-rule maps are independent, and nothing here requires both to have
     * the same keys.
     */
    public void setWillDelDrMap(Map<String, DataRulesInfo> willDelDrMap) {
        this.willDelDrMap = willDelDrMap;
    }

    public Map<String, DataRulesInfo> getWillAddDrMap() {
        return willAddDrMap;
    }

    public void setWillAddDrMap(Map<String, DataRulesInfo> willAddDrMap) {
        this.willAddDrMap = willAddDrMap;
    }

    public Map<String, Set<ComRoleFieldPerm>> getWillDelRoleFieldPermMap() {
        return willDelRoleFieldPermMap;
    }

    public void setWillDelRoleFieldPermMap(Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap) {
        this.willDelRoleFieldPermMap = willDelRoleFieldPermMap;
    }

    public Map<String, Set<ComRoleFieldPerm>> getWillAddRoleFieldPermMap() {
        return willAddRoleFieldPermMap;
    }

    public void setWillAddRoleFieldPermMap(Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap) {
        this.willAddRoleFieldPermMap = willAddRoleFieldPermMap;
    }

    public Map<String, Set<ComRoleFieldPermScheme>> getWillDelFpsMap() {
        return willDelFpsMap;
    }

    public void setWillDelFpsMap(Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap) {
        this.willDelFpsMap = willDelFpsMap;
    }

    public Map<String, Set<ComRoleFieldPermScheme>> getWillAddFpsMap() {
        return willAddFpsMap;
    }

    public void setWillAddFpsMap(Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap) {
        this.willAddFpsMap = willAddFpsMap;
    }

    public Map<String, Set<ComRoleFuncPerm>> getWillDelFuncPermMap() {
        return willDelFuncPermMap;
    }

    public void setWillDelFuncPermMap(Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap) {
        this.willDelFuncPermMap = willDelFuncPermMap;
    }

    public Map<String, Set<ComRoleFuncPerm>> getWillAddFuncPermMap() {
        return willAddFuncPermMap;
    }

    /**
     * Like every other setter here, this one stores the caller's map without copying it.
     */
    public void setWillAddFuncPermMap(Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap) {
        this.willAddFuncPermMap = willAddFuncPermMap;
    }
}
