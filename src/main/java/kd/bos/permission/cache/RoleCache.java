/*
 * Reads and edits roles and their function permission items, reporting failures as localized text
 * appended to processInfo with a false return. New and modified roles are validated by check,
 * which requires a number and a name and rejects a number another role already has, then written
 * by save. Deletion delegates to ComRoleService for the role and the rows that refer to it.
 * Granting or revoking items edits the entry rows of the role's single perm_roleperm record. Saves
 * and permission edits clear every permission cache through CacheMrg.
 */
package kd.bos.permission.cache;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.service.ComRoleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/** Common roles (perm_role) and their function permissions (perm_roleperm) as the permission service edits them. */
public class RoleCache {
    private static final Log logger = LogFactory.getLog(RoleCache.class);
    /**
     * Resource project passed to ResManager for the localized messages.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String ROLE = "perm_role";

    public static RoleInfo getRoleInfoById(String roleId) {
        DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, ROLE);
        // Null when no role has that id.
        return null == role ? null : toRoleInfo(role);
    }

    /** Adds the role (a number not yet used and a name needed); its new id is set on roleInfo. */
    public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        // No id is excepted, so any existing role with the number rejects the new one.
        if (!check(roleInfo, null, processInfo)) {
            return false;
        }
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject(ROLE);
        role.set("creator", RequestContext.get().getCurrUserId());
        role.set("createtime", new Date());
        // New roles get status "C"; modifyRole leaves the stored status unchanged.
        role.set("status", "C");
        save(role, roleInfo);
        // Read only after save has stored the role.
        roleInfo.setId(role.getString("id"));
        return true;
    }

    public static boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
        // An empty id counts as a missing role without querying.
        DynamicObject role = StringUtils.isEmpty(roleInfo.getId()) ? null : BusinessDataServiceHelper.loadSingle(roleInfo.getId(), ROLE);
        if (null == role) {
            processInfo.append(ResManager.loadKDString("角色不存在。", "RoleCache_0", SYSTEM_TYPE));
            return false;
        }
        // The role's own id is excepted, so keeping its number is not a clash.
        if (!check(roleInfo, roleInfo.getId(), processInfo)) {
            return false;
        }
        // Overwrites number, name, remark and enable; creator and creation time stay as stored.
        save(role, roleInfo);
        return true;
    }

    /** Deletes the role (by id, else by number) with the rows that refer to it, as a common role's delete does (ComRoleService). */
    public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        // The id wins when both id and number are given.
        QFilter filter = StringUtils.isNotEmpty(roleInfo.getId()) ? new QFilter("id", "=", roleInfo.getId())
                : new QFilter("number", "=", roleInfo.getNumber());
        DynamicObject role = QueryServiceHelper.queryOne(ROLE, "id", new QFilter[]{filter});
        if (null == role) {
            processInfo.append(ResManager.loadKDString("角色不存在。", "RoleCache_0", SYSTEM_TYPE));
            return false;
        }
        try {
            // Any RuntimeException from the delete is logged, its message is appended to
            // processInfo, and false is returned.
            ComRoleService.delRoleRelationData(Set.of(role.getString("id")), null);
        } catch (RuntimeException e) {
            logger.warn("RoleCache.deleteRole error", e);
            processInfo.append(e.getMessage());
            return false;
        }
        return true;
    }

    public static RoleInfo[] queryRoles(QFilter q) {
        // A null q passes no filter array.
        return BusinessDataServiceHelper.loadFromCache(ROLE, null == q ? null : new QFilter[]{q}).values().stream()
                .map(RoleCache::toRoleInfo).toArray(RoleInfo[]::new);
    }

    /** Grants (addOrRemove) or takes back the permission items {app id: {entity: [item ids]}} of the role. */
    public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap,
            boolean addOrRemove, StringBuilder processInfo) {
        if (!QueryServiceHelper.exists(ROLE, roleId)) {
            processInfo.append(ResManager.loadKDString("角色不存在。", "RoleCache_0", SYSTEM_TYPE));
            return false;
        }
        DynamicObject rolePerm = BusinessDataServiceHelper.loadSingle("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
        if (null == rolePerm) {
            // Revoking from a role without a permission record has nothing to remove, so it
            // succeeds without writing or clearing caches.
            if (!addOrRemove) {
                return true;
            }
            rolePerm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
            rolePerm.set("roleid", roleId);
            rolePerm.set("creator", RequestContext.get().getCurrUserId());
            rolePerm.set("createtime", new Date());
        }
        rolePerm.set("modifier", RequestContext.get().getCurrUserId());
        rolePerm.set("modifytime", new Date());
        DynamicObjectCollection rows = rolePerm.getDynamicObjectCollection("entryentity");
        // Each app, entity and item triple is matched against every entry row, e.g. {"app1":
        // {"ent1": ["i1", "i2"]}} granted on an empty record adds two rows.
        appEntityPermItemMap.forEach((appId, entityItems) -> entityItems.forEach((entityNum, itemIds) -> itemIds.forEach(itemId -> {
            boolean found = false;
            // An explicit Iterator is used so matching rows can be removed during the scan.
            for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext(); ) {
                DynamicObject row = it.next();
                if (appId.equals(row.getString("bizapp")) && entityNum.equals(row.getString("entitytype"))
                        && itemId.equals(row.getString("permitem"))) {
                    found = true;
                    if (!addOrRemove) {
                        // Every matching row is removed, duplicates included.
                        it.remove();
                    }
                }
            }
            // A grant adds a row only when none matched, so granting the same item twice leaves
            // one row.
            if (addOrRemove && !found) {
                DynamicObject row = rows.addNew();
                row.set("bizapp", appId);
                row.set("entitytype", entityNum);
                row.set("permitem", itemId);
                row.set("role", roleId);
            }
        })));
        // A record left with no rows is deleted instead of being saved empty.
        if (rows.isEmpty()) {
            DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
        } else {
            SaveServiceHelper.save(new DynamicObject[]{rolePerm});
        }
        CacheMrg.clearAllCache();
        return true;
    }

    /** A number and a name are given and no other role than exceptId has the number. */
    private static boolean check(RoleInfo roleInfo, String exceptId, StringBuilder processInfo) {
        if (StringUtils.isEmpty(roleInfo.getNumber()) || StringUtils.isEmpty(roleInfo.getName())) {
            processInfo.append(ResManager.loadKDString("角色编码和名称不能为空。", "RoleCache_1", SYSTEM_TYPE));
            return false;
        }
        QFilter filter = new QFilter("number", "=", roleInfo.getNumber());
        // exceptId is the edited role's id from modifyRole and null from newRole.
        if (null != exceptId) {
            filter.and(new QFilter("id", "!=", exceptId));
        }
        if (QueryServiceHelper.exists(ROLE, new QFilter[]{filter})) {
            processInfo.append(String.format(ResManager.loadKDString("角色编码“%s”已存在。", "RoleCache_2", SYSTEM_TYPE), roleInfo.getNumber()));
            return false;
        }
        return true;
    }

    private static void save(DynamicObject role, RoleInfo roleInfo) {
        role.set("number", roleInfo.getNumber());
        role.set("name", roleInfo.getName());
        // A missing remark is stored as a single space instead of null.
        role.set("remark", null == roleInfo.getRemark() ? " " : roleInfo.getRemark());
        // Stored as "1" or "0"; toRoleInfo reads it back with getBoolean.
        role.set("enable", roleInfo.isEnable() ? "1" : "0");
        role.set("modifier", RequestContext.get().getCurrUserId());
        role.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{role});
        // Every role save clears all permission caches, not just role data.
        CacheMrg.clearAllCache();
    }

    private static RoleInfo toRoleInfo(DynamicObject role) {
        RoleInfo info = new RoleInfo();
        info.setId(role.getString("id"));
        info.setNumber(role.getString("number"));
        // Name and remark are multilingual fields, read through getLocaleValue.
        info.setName(role.getLocaleString("name").getLocaleValue());
        info.setRemark(role.getLocaleString("remark").getLocaleValue());
        info.setEnable(role.getBoolean("enable"));
        return info;
    }
}
