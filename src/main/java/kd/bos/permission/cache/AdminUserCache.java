/*
 * Works out whether a user is an admin and of which type, and moves orgs into or out of admins'
 * ranges. The is-admin overloads and getAdminType all go through the private getAdminType. It
 * picks old-admin or new mode, caches the tag string per user and mode under
 * CacheMrg.getType4User(), and in new mode also loads the user's group entry.
 * updateAdminChargeOrgs writes either the perm_admin entries or the group org tables. It then
 * clears every cache, so cached types and ranges are computed again.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The admin type of users: the admin tag of their admin groups in the enabled scheme, or in
 * old-admin mode their perm_admin record ("10" for a top-level one, "20" below). Cached per user;
 * in the new mode the admin's group entry that AdminPermService reads is kept loaded too.
 */
public class AdminUserCache {
    /**
     * Used only to log failures of updateAdminChargeOrgs, which are caught and turned into false.
     */
    private static final Log logger = LogFactory.getLog(AdminUserCache.class);

    public static boolean isAdminUserWithParaMap(String userId, Map<String, Object> paraMap) {
        return null != getAdminType(userId, paraMap);
    }

    /**
     * Compares the tag's value string, so a user who is no admin never matches, whatever type is
     * passed.
     */
    public static boolean isAdminUserWithParaMap(String userId, String type, Map<String, Object> paraMap) {
        AdminType adminType = getAdminType(userId, paraMap);
        return null != adminType && adminType.getValue().equals(type);
    }

    /**
     * Identity comparison with the enum constant: passing a null type returns true for every user
     * who is no admin.
     */
    public static boolean isAdminUserWithParaMap(String userId, AdminType type, Map<String, Object> paraMap) {
        return type == getAdminType(userId, paraMap);
    }

    /** The user's admin type, null for one who is no admin. */
    public static AdminType getAdminType(String userId) {
        return getAdminType(userId, null);
    }

    /**
     * Puts the orgs under (ifAdd) or takes them out of the ranges of the admins in charge of the
     * parent org: view "01" the org ranges, another view the business-unit ranges.
     */
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        // Any view other than "01", null included, is treated as the business-unit view.
        boolean bizUnit = !"01".equals(orgViewType);
        try {
            if (PermCommonUtil.hasEnableOldAdmin()) {
                String entry = bizUnit ? "bizlist" : "entry_adminorg";
                String prop = bizUnit ? "biznumber" : "adminorg";
                // Adding loads the admins that already hold the parent org; removing loads those
                // that hold any of the orgs to take out. Only the chosen entry is loaded.
                DynamicObject[] admins = BusinessDataServiceHelper.load("perm_admin", entry, new QFilter[]{
                        new QFilter(entry + "." + prop, ifAdd ? "=" : "in", ifAdd ? parentOrgId : forUpdateOrgIds)});
                for (DynamicObject admin : admins) {
                    DynamicObjectCollection rows = admin.getDynamicObjectCollection(entry);
                    Set<Long> held = new HashSet<>();
                    // Only a removal drops rows; when adding, the predicate is false for every
                    // row.
                    rows.removeIf(row -> !ifAdd && forUpdateOrgIds.contains(row.getLong(prop)));
                    rows.forEach(row -> held.add(row.getLong(prop)));
                    // held.add returns false for an org already held or listed twice, so each org
                    // is added once. Example: held {5}, orgs [5, 7, 7] gives a single new row for
                    // 7.
                    forUpdateOrgIds.stream().filter(orgId -> ifAdd && held.add(orgId)).forEach(orgId -> rows.addNew().set(prop, orgId));
                }
                SaveServiceHelper.save(admins);
            } else {
                String entity = bizUnit ? "perm_admingroupbizunit" : "perm_admingrouporg";
                if (ifAdd) {
                    Set<String> held = new HashSet<>();
                    Set<Long> groupIds = new HashSet<>();
                    // Existing group|org pairs are gathered as strings so the loop below skips
                    // them.
                    QueryServiceHelper.query(entity, "usergroup, org", new QFilter[]{new QFilter("org", "in", forUpdateOrgIds)})
                            .forEach(row -> held.add(row.getLong("usergroup") + "|" + row.getLong("org")));
                    // Only groups that have the parent org in their range receive the new orgs.
                    QueryServiceHelper.query(entity, "usergroup", new QFilter[]{new QFilter("org", "=", parentOrgId)})
                            .forEach(row -> groupIds.add(row.getLong("usergroup")));
                    List<DynamicObject> rows = new ArrayList<>();
                    for (Long groupId : groupIds) {
                        for (Long orgId : forUpdateOrgIds) {
                            // Example: groups {1, 2}, orgs [7], held {"1|7"}; only the pair 2|7 is
                            // new, so one row is saved.
                            if (held.add(groupId + "|" + orgId)) {
                                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                                row.set("usergroup", groupId);
                                row.set("org", orgId);
                                rows.add(row);
                            }
                        }
                    }
                    SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                } else {
                    // Removal deletes these orgs' rows from every group's range.
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("org", "in", forUpdateOrgIds)});
                }
            }
            // Reached only after the writes succeed, so cached types and group ranges are rebuilt
            // from the new data.
            CacheMrg.clearAllCache();
            return true;
        } catch (Exception e) {
            logger.warn("AdminUserCache.updateAdminChargeOrgs error", e);
            return false;
        }
    }

    private static AdminType getAdminType(String userId, Map<String, Object> paraMap) {
        // A paraMap value for "enableOldAdmin" overrides the platform setting and must be a
        // Boolean for the cast.
        boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin")
                ? (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();
        // Separate keys per mode keep a tag from one mode from being read in the other.
        String key = (enableOldAdmin ? "admintype_old_" : "admintype_") + userId;
        String tag = CacheMrg.getCache(CacheMrg.getType4User(), key);
        // An empty tag is cached for a known non-admin, so only a missing entry (null) causes a
        // query; userId must parse as a long.
        if (null == tag) {
            if (enableOldAdmin) {
                DynamicObject admin = QueryServiceHelper.queryOne("perm_admin", "parent",
                        new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))});
                // A parent id of 0 marks a top-level admin (SUPER_ADMIN); any other parent gives
                // ORG_ADMIN.
                tag = null == admin ? "" : 0L == admin.getLong("parent") ? AdminType.SUPER_ADMIN.getValue() : AdminType.ORG_ADMIN.getValue();
            } else {
                // A user without a tag in the enabled scheme gets "" and is cached as no admin.
                tag = AdminSchemeHelper.getUserAdminTagMap(Collections.singleton(userId)).getOrDefault(Long.valueOf(userId), "");
            }
            CacheMrg.putCache(CacheMrg.getType4User(), key, tag);
        }
        // Loads the group entry AdminPermCache reads whenever it is missing, for non-admins too.
        if (!enableOldAdmin && null == CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), userId)) {
            AdminPermCache.loadAdminGroupUser(Long.parseLong(userId));
        }
        return tag.isEmpty() ? null : AdminType.getAdminType(tag);
    }
}
