/*
 * Builds per-common-role snapshots for the permission log and lists the app/entity pairs that one
 * role's data rules cover. commRoleEventImage loads base info and, on request, permission sets,
 * field permission schemes and holders, in bulk for all ids. It then builds one map per id through
 * PermBusiRoleLogHelper.orEmpty. getNewDataRule reads the item-level and property-level data rules
 * of a single role into a LogNewDataRuleWrapper.
 */
package kd.bos.permission.log.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.servicehelper.QueryServiceHelper;

/** Images of common roles for the permission log and the save/delete diffs. */
public class PermRoleLogHelper {

    /**
     * Role id -> baseInfoDB (ComRole, absent once deleted) and, with includePerm, funcPermSetDB,
     * fieldPermSetDB, fpsSetDB, newDrPermSetDB, newDrPrPermSetDB, comRoleAdminGrpSetDB; with
     * includeUser, roleUserIdSet (user ids as strings). Every given id gets an entry.
     */
    public static Map<String, Object> commRoleEventImage(Set<String> roleIdSet, boolean includePerm, boolean includeUser) {
        Map<String, Object> result = new HashMap<>(roleIdSet.size());
        Map<String, ?> baseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
        // These maps stay null without includePerm and are read only inside the same condition.
        Map<String, ? extends Set<?>> funcMap = null;
        Map<String, ? extends Set<?>> fieldMap = null;
        Map<String, ? extends Set<?>> drMap = null;
        Map<String, ? extends Set<?>> drPrMap = null;
        Map<String, ? extends Set<?>> admGrpMap = null;
        // Scheme rows are grouped here rather than by PermRoleHelper; the map starts empty so that
        // orEmpty always has a map to read.
        Map<String, Set<FieldPermScheme>> fpsMap = new HashMap<>(8);
        if (includePerm) {
            funcMap = PermRoleHelper.getRolePermSetMap(roleIdSet, "id");
            fieldMap = PermRoleHelper.getFieldPermSetMap(roleIdSet, PermRoleHelper.queryRoleFieldPermMap(roleIdSet));
            drMap = PermRoleHelper.getNewDrPermSetMap(roleIdSet, PermRoleHelper.queryRoleDrMap(roleIdSet));
            drPrMap = PermRoleHelper.getNewDrPrPermSetMap(roleIdSet, PermRoleHelper.queryRoleDrPrMap(roleIdSet));
            admGrpMap = PermRoleHelper.getAdmGrpSetMap(roleIdSet, "id");
            // Each perm_rolefieldscheme row becomes a FieldPermScheme with its scheme id, app and
            // entity, grouped under its role id; two rows for role 7 are both added under "7".
            for (DynamicObject row : QueryServiceHelper.query("perm_rolefieldscheme", "role, fps, app, ent",
                    new QFilter[] {new QFilter("role", "in", roleIdSet)})) {
                FieldPermScheme fps = new FieldPermScheme();
                fps.setId(row.getLong("fps"));
                fps.setAppId(row.getString("app"));
                fps.setEntityNumber(row.getString("ent"));
                fpsMap.computeIfAbsent(row.getString("role"), k -> new HashSet<>(4)).add(fps);
            }
        }
        // Without includeUser an empty map stands in and is never read.
        Map<String, Set<Long>> userMap = includeUser ? PermRoleHelper.getRoleUserIdSetMap(roleIdSet) : new HashMap<>(0);
        for (String roleId : roleIdSet) {
            Map<String, Object> image = new HashMap<>(8);
            // A role with no entry, or a null one, gets no baseInfoDB.
            if (null != baseMap.get(roleId)) {
                image.put("baseInfoDB", baseMap.get(roleId));
            }
            if (includePerm) {
                image.put("funcPermSetDB", PermBusiRoleLogHelper.orEmpty(funcMap, roleId));
                image.put("fieldPermSetDB", PermBusiRoleLogHelper.orEmpty(fieldMap, roleId));
                image.put("fpsSetDB", PermBusiRoleLogHelper.orEmpty(fpsMap, roleId));
                image.put("newDrPermSetDB", PermBusiRoleLogHelper.orEmpty(drMap, roleId));
                image.put("newDrPrPermSetDB", PermBusiRoleLogHelper.orEmpty(drPrMap, roleId));
                image.put("comRoleAdminGrpSetDB", PermBusiRoleLogHelper.orEmpty(admGrpMap, roleId));
            }
            if (includeUser) {
                // User ids come back as Long but are stored as strings, the same form as
                // roleUserIdSet in the business-role image.
                image.put("roleUserIdSet", PermBusiRoleLogHelper.orEmpty(userMap, roleId).stream().map(String::valueOf).collect(Collectors.toSet()));
            }
            result.put(roleId, image);
        }
        return result;
    }

    /** The "appId|entityNumber" pairs the role's data rules (item and property level) cover. */
    public static LogNewDataRuleWrapper getNewDataRule(String comRoleId, String langStr) {
        // The PermRoleHelper methods take sets, so the single id is wrapped; the result is read
        // back for that id, and a role with no rules gives an empty set.
        Set<String> roleIdSet = Sets.newHashSet(comRoleId);
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
        // Item-level and property-level rules add to the same collection; app "a" with entity "e"
        // adds "a|e".
        PermRoleHelper.getNewDrPermSetMap(roleIdSet, PermRoleHelper.queryRoleDrMap(roleIdSet)).getOrDefault(comRoleId, new HashSet<>(0))
                .forEach(x -> wrapper.getNewDRAppEntitySet().add(x.getAppId() + "|" + x.getEntityNumber()));
        PermRoleHelper.getNewDrPrPermSetMap(roleIdSet, PermRoleHelper.queryRoleDrPrMap(roleIdSet)).getOrDefault(comRoleId, new HashSet<>(0))
                .forEach(x -> wrapper.getNewDRAppEntitySet().add(x.getAppId() + "|" + x.getEntityNumber()));
        return wrapper;
    }
}
