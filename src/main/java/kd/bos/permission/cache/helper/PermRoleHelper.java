/*
 * Reads and writes common-role data in the permission database. Role rows go through the ORM
 * services; assigned users, function and field permissions, data rules and admin groups go through
 * SQL run by the private each, batch and delete helpers. Each query*Map method returns named inner
 * maps, and the matching get*SetMap picks its set map back out and narrows it to the given roles
 * through ofRoles, so it must receive that query method's result. getList reuses these readers to
 * fill ComRole objects with only the contents the request's range names.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Common roles (perm_role) and what is assigned to them. The readers give the stored rows the way
 * ComRoleService diffs them; the *2DB writers take the positional rows ComRoleService builds, in
 * its column order:
 * t_perm_roleperm (fid, fcomroleid, fcreatetime, fcreator, fmodifytime, fmodifier),
 * t_perm_rolepermdetial (fid, fentryid, fseq, fcontrolmode, fitemid, fsource, fentitynum, fappid, froleid),
 * t_perm_fieldperm (fid, fmasterid), t_perm_rolefieldperm (fid, froleid, ffieldpermid),
 * t_perm_fieldpermdetail (fentryid, fid, fseq, fentitynum, ffieldname, fcontrolmode, fappid),
 * the data rules of the old model (t_perm_datarule*, t_perm_datarules*, t_perm_roledatarules) and of
 * the new one (t_perm_roledatarule, t_perm_roledatarule_prop), t_perm_admingrouprole.
 */
public class PermRoleHelper {

    /**
     * Per-row callback for each: it returns nothing, so callers fill maps captured by the lambda,
     * and it may throw SQLException.
     */
    @FunctionalInterface
    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    /**
     * The properties loadRoles reads; any new property read there must also be listed here.
     */
    private static final String ROLE_FIELDS = "id, number, name, roletype, bizdomain, creator, createtime, modifier, modifytime, status, enable, group, issystem, remark, dimtypeid, createadmingrp, usescope";

    // region roles

    public static List<ComRole> getList(GetComRoleListReq req) {
        // A null id set adds no id filter, and a null enable flag adds no enable filter; enable is
        // stored as the text "1" or "0".
        List<QFilter> filters = new ArrayList<>(2);
        if (null != req.getComRoleIdSet()) {
            filters.add(new QFilter("id", "in", req.getComRoleIdSet()));
        }
        if (null != req.getEnable()) {
            filters.add(new QFilter("enable", "=", req.getEnable() ? "1" : "0"));
        }
        List<ComRole> list = loadRoles(filters.toArray(new QFilter[0]));
        // Returning here skips every content query when no role matched.
        if (list.isEmpty()) {
            return list;
        }
        Set<String> range = req.getQueryRangeSet();
        Set<String> roleIdSet = list.stream().map(ComRole::getId).collect(Collectors.toSet());
        Map<String, Set<PermItem>> funcMap = null;
        // The app, entity and item name lookups are loaded once and shared by every converted
        // permission.
        if (inRange(range, ComRoleContentEnum.FUNC)) {
            // the items come named, as a business role's own and a user's direct items do
            Map<String, String> appNames = AppHelper.getAllAppIdNameMap(), entityNames = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            Map<String, Map<String, String>> itemInfo = PermItemHelper.getAllPermItemInfoMap();
            // Function permissions are read by role id and then converted by toPermItem into named
            // PermItems, one set per role.
            funcMap = getRolePermSetMap(roleIdSet, "id").entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                    e -> e.getValue().stream().map(x -> toPermItem(x, appNames, entityNames, itemInfo)).collect(Collectors.toSet())));
        }
        Map<String, Set<FieldPerm>> fieldMap = inRange(range, ComRoleContentEnum.FIELD) ? getFieldPermSetMap(roleIdSet, queryRoleFieldPermMap(roleIdSet)) : null;
        // NEWDR loads both the rule-level and the property-level sets, so drPrMap is non-null
        // exactly when drMap is; the loop below relies on that.
        Map<String, Set<NewDrPerm>> drMap = inRange(range, ComRoleContentEnum.NEWDR) ? getNewDrPermSetMap(roleIdSet, queryRoleDrMap(roleIdSet)) : null;
        Map<String, Set<NewDrPrPerm>> drPrMap = inRange(range, ComRoleContentEnum.NEWDR) ? getNewDrPrPermSetMap(roleIdSet, queryRoleDrPrMap(roleIdSet)) : null;
        Map<String, Set<ComRoleAdminGrp>> admGrpMap = inRange(range, ComRoleContentEnum.ADMINGROUP) ? getAdmGrpSetMap(roleIdSet, "id") : null;
        for (ComRole role : list) {
            String id = role.getId();
            if (null != funcMap) {
                // A role with no stored content of a requested kind gets an empty set. Kinds
                // outside the range are left as the ComRole already holds them.
                role.setFuncPermSet(funcMap.getOrDefault(id, new HashSet<>(0)));
            }
            if (null != fieldMap) {
                role.setFieldPermSet(fieldMap.getOrDefault(id, new HashSet<>(0)));
            }
            if (null != drMap) {
                role.setNewDrPermSet(drMap.getOrDefault(id, new HashSet<>(0)));
                role.setNewDrPrPermSet(drPrMap.getOrDefault(id, new HashSet<>(0)));
            }
            if (null != admGrpMap) {
                role.setComRoleAdminGrpSet(admGrpMap.getOrDefault(id, new HashSet<>(0)));
            }
        }
        return list;
    }

    /** Roles by id; the number set, when given, narrows them further. */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIdSet, Set<String> numberSet) {
        // The id filter is always applied, with null ids removed by nonNull.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", nonNull(roleIdSet)));
        if (null != numberSet) {
            filters.add(new QFilter("number", "in", numberSet));
        }
        Map<String, ComRole> map = new HashMap<>(8);
        loadRoles(filters.toArray(new QFilter[0])).forEach(x -> map.put(x.getId(), x));
        return map;
    }

    /** Roles grouped by id, number or name (keyType); a null set reads every role. */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> keySet, String keyType) {
        Map<String, Set<ComRole>> map = new HashMap<>(8);
        // keyType is used as the perm_role property in the filter, so it must name a queried
        // property. A null key set passes no filter and reads every role.
        QFilter[] filters = null == keySet ? new QFilter[0] : new QFilter[] {new QFilter(keyType, "in", keySet)};
        for (ComRole role : loadRoles(filters)) {
            // "id" groups by id, "number" by number and any other keyType by name, so keyType and
            // the grouping key stay in step.
            String key = "id".equals(keyType) ? role.getId() : "number".equals(keyType) ? role.getNumber() : role.getName();
            map.computeIfAbsent(key, k -> new HashSet<>(1)).add(role);
        }
        return map;
    }

    /** roleNumberIdSetMap and roleNameIdSetMap (current language) over every role. */
    public static Map<String, Object> getAllRoleNumOrNameIdSetMap() {
        Map<String, Set<String>> numMap = new HashMap<>(64);
        Map<String, Set<String>> nameMap = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("perm_role", "id, number, name", new QFilter[0])) {
            // Both maps hold id sets because several roles may share a number or a name. The
            // result's values are typed Object, so callers must cast them.
            numMap.computeIfAbsent(row.getString("number"), k -> new HashSet<>(1)).add(row.getString("id"));
            nameMap.computeIfAbsent(row.getString("name"), k -> new HashSet<>(1)).add(row.getString("id"));
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("roleNumberIdSetMap", numMap);
        map.put("roleNameIdSetMap", nameMap);
        return map;
    }

    public static Map<String, String> getRoleNumIdMap(Set<String> numberSet) {
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_role", "id, number", new QFilter[] {new QFilter("number", "in", numberSet)})) {
            // If two roles share a number, the id read later replaces the earlier one.
            map.put(row.getString("number"), row.getString("id"));
        }
        return map;
    }

    public static void enableChange(ComRoleEnableChangeReq req) {
        // The roles are loaded as full business objects, holding only the four properties set
        // below, so SaveServiceHelper can write all of them in one call.
        DynamicObject[] roles = BusinessDataServiceHelper.load("perm_role", "id, enable, modifier, modifytime",
                new QFilter[] {new QFilter("id", "in", req.getRoleIdSet())});
        for (DynamicObject role : roles) {
            // Each role gets the same enable text, the current user as modifier and the current
            // time as modify time.
            role.set("enable", req.isEnable() ? "1" : "0");
            role.set("modifier", RequestContext.get().getCurrUserId());
            role.set("modifytime", new Date());
        }
        SaveServiceHelper.save(roles);
    }

    private static List<ComRole> loadRoles(QFilter[] filters) {
        List<ComRole> list = new ArrayList<>(16);
        // Roles come back ordered by number; enable and system are true only for the text "1".
        for (DynamicObject row : QueryServiceHelper.query("perm_role", ROLE_FIELDS, filters, "number")) {
            ComRole role = new ComRole();
            role.setId(row.getString("id"));
            role.setNumber(row.getString("number"));
            role.setName(row.getString("name"));
            role.setType(row.getString("roletype"));
            role.setBizDomainId(row.getString("bizdomain"));
            role.setCreatorId(row.getString("creator"));
            role.setCreateTime(row.getDate("createtime"));
            role.setModifierId(row.getString("modifier"));
            role.setModifyTime(row.getDate("modifytime"));
            role.setStatus(row.getString("status"));
            role.setEnable("1".equals(row.getString("enable")));
            role.setGroupId(row.getString("group"));
            role.setSystem("1".equals(row.getString("issystem")));
            role.setRemark(row.getString("remark"));
            role.setDimTypeId(row.getString("dimtypeid"));
            role.setCreateAdminGrp(row.getString("createadmingrp"));
            role.setUseScope(row.getString("usescope"));
            list.add(role);
        }
        return list;
    }

    // endregion

    // region users of roles

    /** Users holding each role directly, through a user group or through a business role. */
    public static Map<String, Set<Long>> getRoleUserIdSetMap(Set<String> roleIdSet) {
        return roleUsers(roleIdSet, false);
    }

    /** As getRoleUserIdSetMap, enabled users only. */
    public static Map<String, Set<Long>> getEnableUserIdMap(Set<String> roleIdSet) {
        return roleUsers(roleIdSet, true);
    }

    private static Map<String, Set<Long>> roleUsers(Set<String> roleIdSet, boolean enableOnly) {
        List<String> ids = nonNull(roleIdSet);
        // A role's users come from direct assignment, from user group membership and from business
        // roles that contain the role. The id list is inlined three times, once per branch, and
        // union removes duplicate role-user pairs, so a user holding a role both directly and
        // through a group is listed once.
        SqlBuilder sql = new SqlBuilder().append("select x.froleid, x.fuserid from (select froleid, fuserid from t_perm_userrole where")
                .appendIn("froleid", ids)
                .append(" union select a.froleid, s.fuserid from t_perm_usrgrprole a join t_sec_usergroupstaff s on s.fusergroupid = a.fusrgrpid where")
                .appendIn("a.froleid", ids)
                .append(" union select c.froleid, ub.fuserid from t_perm_bizrolecomrole c join t_perm_userbizrole ub on ub.fbizroleid = c.fid where")
                .appendIn("c.froleid", ids).append(") x");
        if (enableOnly) {
            // The join keeps only users whose fenable is '1'.
            sql.append(" join t_sec_user u on (u.fid = x.fuserid and u.fenable = '1')");
        }
        Map<String, Set<Long>> map = new HashMap<>(8);
        each(sql, rs -> map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(rs.getLong("fuserid")));
        return map;
    }

    /** True names of the users a role is directly assigned to, at most top of them per role, in the given order. */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(Set<String> roleIdSet, int top, String orderBy) {
        // The language fills the translation join's placeholder, and the true name falls back to
        // the user number. orderBy is placed into the SQL text as given, so it must be an
        // expression over this query's columns, such as u.fnumber.
        SqlBuilder sql = new SqlBuilder().append("select ur.froleid, u.fid, coalesce(ul.ftruename, u.fnumber) ftruename from t_perm_userrole ur join t_sec_user u on u.fid = ur.fuserid"
                + " left join t_sec_user_l ul on (ul.fid = u.fid and ul.flocaleid = ?) where", RequestContext.get().getLang().name())
                .appendIn("ur.froleid", nonNull(roleIdSet)).append(" order by " + orderBy);
        Map<String, Map<Long, String>> roleUsers = new HashMap<>(8);
        each(sql, rs -> {
            Map<Long, String> users = roleUsers.computeIfAbsent(rs.getString("froleid"), k -> new LinkedHashMap<>());
            // At most top users are kept per role, in row order, and putIfAbsent keeps the first
            // name of a user who appears twice. For example, with top 2, rows u1, u1, u2, u3 give
            // the names of u1 and u2. With top 0, the role still appears, with an empty list.
            if (users.size() < top) {
                users.putIfAbsent(rs.getLong("fid"), rs.getString("ftruename"));
            }
        });
        Map<String, List<String>> map = new HashMap<>(roleUsers.size());
        roleUsers.forEach((k, v) -> map.put(k, new ArrayList<>(v.values())));
        return map;
    }

    /** Names of the user groups each role is assigned to. */
    public static Map<String, List<String>> getComRoleIdAssignedUgNameListMap(Set<String> roleIdSet) {
        Map<String, Set<Long>> roleGroups = new HashMap<>(8);
        each(new SqlBuilder().append("select froleid, fusrgrpid from t_perm_usrgrprole where").appendIn("froleid", nonNull(roleIdSet)),
                rs -> roleGroups.computeIfAbsent(rs.getString("froleid"), k -> new LinkedHashSet<>()).add(rs.getLong("fusrgrpid")));
        // Group names are fetched in one query for all roles. Group ids without a bos_usergroup
        // row are dropped from the lists below.
        Set<Long> groupIds = roleGroups.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
        Map<Long, String> groupNames = new HashMap<>(groupIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroup", "id, name", new QFilter[] {new QFilter("id", "in", groupIds)})) {
            groupNames.put(row.getLong("id"), row.getString("name"));
        }
        Map<String, List<String>> map = new HashMap<>(roleGroups.size());
        roleGroups.forEach((k, v) -> map.put(k, v.stream().map(groupNames::get).filter(Objects::nonNull).collect(Collectors.toList())));
        return map;
    }

    // endregion

    // region function permissions

    /**
     * roleRolePermFidMap (role -> roleperm fids), roleRolePermDetailFentryidMap (role|app|entity|item ->
     * detail entry ids), roleIdFentryIdMap (role -> detail entry ids) and roleFuncPermSetMap.
     */
    public static Map<String, Object> queryRolePermMap(Set<String> roleIdSet) {
        // Two queries fill four maps: role to roleperm header ids, and from each detail row a
        // role|app|entity|item key such as R1|A1|E1|I1, the role's entry ids and a PermItem
        // holding only app, entity and item id.
        List<String> ids = nonNull(roleIdSet);
        Map<String, Set<String>> roleRolePermFidMap = new HashMap<>(8);
        Map<String, Set<String>> detailMap = new HashMap<>(8);
        Map<String, Set<String>> roleIdFentryIdMap = new HashMap<>(8);
        Map<String, Set<PermItem>> permSetMap = new HashMap<>(8);
        each(new SqlBuilder().append("select fid, fcomroleid from t_perm_roleperm where").appendIn("fcomroleid", ids),
                rs -> roleRolePermFidMap.computeIfAbsent(rs.getString("fcomroleid"), k -> new HashSet<>(1)).add(rs.getString("fid")));
        each(new SqlBuilder().append("select fentryid, froleid, fappid, fentitynum, fitemid from t_perm_rolepermdetial where").appendIn("froleid", ids), rs -> {
            String roleId = rs.getString("froleid");
            PermItem item = new PermItem();
            item.setAppId(rs.getString("fappid"));
            item.setEntityNumber(rs.getString("fentitynum"));
            item.setPermItemId(rs.getString("fitemid"));
            // String.join writes a null part as "null", so a detail with a missing app gives a key
            // like R1|null|E1|I1.
            detailMap.computeIfAbsent(String.join("|", roleId, item.getAppId(), item.getEntityNumber(), item.getPermItemId()), k -> new HashSet<>(1))
                    .add(rs.getString("fentryid"));
            roleIdFentryIdMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(rs.getString("fentryid"));
            permSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(item);
        });
        Map<String, Object> map = new HashMap<>(4);
        map.put("roleRolePermFidMap", roleRolePermFidMap);
        map.put("roleRolePermDetailFentryidMap", detailMap);
        map.put("roleIdFentryIdMap", roleIdFentryIdMap);
        map.put("roleFuncPermSetMap", permSetMap);
        return map;
    }

    /** The stored function permissions (app id, entity, item id) of each role, from queryRolePermMap. */
    public static Map<String, Set<PermItem>> getFuncPermSetMap(Set<String> roleIdSet, Map<String, Object> rolePermMap) {
        // The unchecked cast expects the map built by queryRolePermMap; roles in the set that have
        // no permissions are left out.
        return ofRoles(roleIdSet, (Map<String, Set<PermItem>>) rolePermMap.get("roleFuncPermSetMap"));
    }

    /** The function permissions of roles by role id or number, with numbers and detail entry ids. */
    public static Map<String, Set<ComRoleFuncPerm>> getRolePermSetMap(Set<String> keySet, String keyType) {
        // keyType "id" matches the role id and any other value matches the role number. The inner
        // join drops details whose role row is gone, and the left joins give null item or app
        // numbers when those rows are missing.
        SqlBuilder sql = new SqlBuilder().append("select d.fentryid, d.froleid, r.fnumber rnumber, d.fappid, app.fnumber appnumber, d.fentitynum, d.fitemid, p.fnumber pnumber"
                + " from t_perm_rolepermdetial d join t_perm_role r on r.fid = d.froleid left join t_perm_permitem p on p.fid = d.fitemid"
                + " left join t_meta_bizapp app on app.fid = d.fappid where").appendIn("id".equals(keyType) ? "d.froleid" : "r.fnumber", nonNull(keySet));
        Map<String, Set<ComRoleFuncPerm>> map = new HashMap<>(8);
        each(sql, rs -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setEntryId(rs.getString("fentryid"));
            one.setRoleId(rs.getString("froleid"));
            one.setRoleNumber(rs.getString("rnumber"));
            one.setAppId(rs.getString("fappid"));
            one.setAppNumber(rs.getString("appnumber"));
            one.setEntityNumber(rs.getString("fentitynum"));
            one.setPermItemId(rs.getString("fitemid"));
            one.setPermItemNumber(rs.getString("pnumber"));
            // The grouping key follows the same keyType choice as the filter.
            map.computeIfAbsent("id".equals(keyType) ? one.getRoleId() : one.getRoleNumber(), k -> new HashSet<>(8)).add(one);
        });
        return map;
    }

    /** Entity numbers of the function permissions of the roles, by app id. */
    public static Map<String, Set<String>> getCommRoleAppEntSetMap(Set<String> roleIdSet) {
        // Permissions of all the given roles are merged, so an app maps to the entities of every
        // role together.
        Map<String, Set<String>> map = new HashMap<>(8);
        each(new SqlBuilder().append("select fappid, fentitynum from t_perm_rolepermdetial where").appendIn("froleid", nonNull(roleIdSet)),
                rs -> map.computeIfAbsent(rs.getString("fappid"), k -> new HashSet<>(8)).add(rs.getString("fentitynum")));
        return map;
    }

    public static void funcPerm2DB(List<Object[]> rolePermInsert, List<Object[]> detailInsert, List<Object[]> detailUpdate,
            Set<String> detailDelEntryIdSet, Set<String> rolePermDelFidSet) {
        // Each list's array elements must follow the column order of its statement. The update's
        // elements are app, entity, item, role and then the entry id of the row to change.
        batch("insert into t_perm_roleperm (fid, fcomroleid, fcreatetime, fcreator, fmodifytime, fmodifier) values (?,?,?,?,?,?)", rolePermInsert);
        batch("insert into t_perm_rolepermdetial (fid, fentryid, fseq, fcontrolmode, fitemid, fsource, fentitynum, fappid, froleid) values (?,?,?,?,?,?,?,?,?)", detailInsert);
        batch("update t_perm_rolepermdetial set fappid = ?, fentitynum = ?, fitemid = ?, froleid = ? where fentryid = ?", detailUpdate);
        // Details are deleted before their roleperm headers; an empty or null id set skips its
        // statement.
        delete("t_perm_rolepermdetial", "fentryid", detailDelEntryIdSet);
        delete("t_perm_roleperm", "fid", rolePermDelFidSet);
    }

    // endregion

    // region field permissions

    /**
     * roleFieldPermFidMap (role -> rolefieldperm fids), fieldPermFidMap (role -> fieldperm fids),
     * roleIdFieldPermDetailEntryIdMap (role -> detail entry ids), fieldPermDetailEntryIdMap
     * (role|app|entity|field -> detail entry ids) and roleFieldPermSetMap.
     */
    public static Map<String, Object> queryRoleFieldPermMap(Set<String> roleIdSet) {
        Map<String, Set<String>> roleFieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> fieldPermFidMap = new HashMap<>(8);
        Map<String, Set<String>> roleDetailMap = new HashMap<>(8);
        Map<String, Set<String>> detailMap = new HashMap<>(8);
        Map<String, Set<FieldPerm>> permSetMap = new HashMap<>(8);
        // The left join keeps role links whose field permission has no detail rows, so those links
        // still reach the two id maps.
        SqlBuilder sql = new SqlBuilder().append("select rf.fid rfid, rf.froleid, rf.ffieldpermid, d.fentryid, d.fentitynum, d.ffieldname, d.fcontrolmode, d.fappid"
                + " from t_perm_rolefieldperm rf left join t_perm_fieldpermdetail d on d.fid = rf.ffieldpermid where").appendIn("rf.froleid", nonNull(roleIdSet));
        each(sql, rs -> {
            String roleId = rs.getString("froleid");
            roleFieldPermFidMap.computeIfAbsent(roleId, k -> new HashSet<>(1)).add(rs.getString("rfid"));
            fieldPermFidMap.computeIfAbsent(roleId, k -> new HashSet<>(1)).add(rs.getString("ffieldpermid"));
            String entryId = rs.getString("fentryid");
            // A link without detail rows stops here, after both id maps have been filled.
            if (null == entryId) {
                return;
            }
            FieldPerm perm = new FieldPerm();
            perm.setAppId(rs.getString("fappid"));
            perm.setEntityNumber(rs.getString("fentitynum"));
            perm.setFieldName(rs.getString("ffieldname"));
            perm.setControlMode(rs.getString("fcontrolmode"));
            roleDetailMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(entryId);
            // The key is role|app|entity|field, for example R1|A1|E1|amount.
            detailMap.computeIfAbsent(String.join("|", roleId, perm.getAppId(), perm.getEntityNumber(), perm.getFieldName()), k -> new HashSet<>(1)).add(entryId);
            permSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(perm);
        });
        Map<String, Object> map = new HashMap<>(5);
        map.put("roleFieldPermFidMap", roleFieldPermFidMap);
        map.put("fieldPermFidMap", fieldPermFidMap);
        map.put("roleIdFieldPermDetailEntryIdMap", roleDetailMap);
        map.put("fieldPermDetailEntryIdMap", detailMap);
        map.put("roleFieldPermSetMap", permSetMap);
        return map;
    }

    public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleIdSet, Map<String, Object> roleFieldPermMap) {
        // The unchecked cast expects the map built by queryRoleFieldPermMap.
        return ofRoles(roleIdSet, (Map<String, Set<FieldPerm>>) roleFieldPermMap.get("roleFieldPermSetMap"));
    }

    public static void fieldPerm2DB(List<Object[]> fieldPermInsert, List<Object[]> roleFieldPermInsert, List<Object[]> detailInsert,
            Set<String> fieldPermDelFIdSet, Set<String> roleFieldPermDelFIdSet, Set<String> detailDelEntryIdSet) {
        // Field permission headers are inserted first, then the role links and then the details.
        // Deletes run the other way round: details, then links, then headers.
        batch("insert into t_perm_fieldperm (fid, fmasterid) values (?,?)", fieldPermInsert);
        batch("insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid) values (?,?,?)", roleFieldPermInsert);
        batch("insert into t_perm_fieldpermdetail (fentryid, fid, fseq, fentitynum, ffieldname, fcontrolmode, fappid) values (?,?,?,?,?,?,?)", detailInsert);
        delete("t_perm_fieldpermdetail", "fentryid", detailDelEntryIdSet);
        delete("t_perm_rolefieldperm", "fid", roleFieldPermDelFIdSet);
        delete("t_perm_fieldperm", "fid", fieldPermDelFIdSet);
    }

    // endregion

    // region data rules

    /** The stored data rules of the roles (roleNewDrPermSetMap) and, in the old model, the row ids ComRoleService reuses. */
    public static Map<String, Object> queryRoleDrMap(Set<String> roleIdSet) {
        return queryDr(roleIdSet, false);
    }

    /** As queryRoleDrMap for the property-level rules (roleNewDrPrPermSetMap, dataRulePropFentryIdMap). */
    public static Map<String, Object> queryRoleDrPrMap(Set<String> roleIdSet) {
        return queryDr(roleIdSet, true);
    }

    public static Map<String, Set<NewDrPerm>> getNewDrPermSetMap(Set<String> roleIdSet, Map<String, Object> roleDrMap) {
        // The unchecked cast expects the map built by queryRoleDrMap.
        return ofRoles(roleIdSet, (Map<String, Set<NewDrPerm>>) roleDrMap.get("roleNewDrPermSetMap"));
    }

    public static Map<String, Set<NewDrPrPerm>> getNewDrPrPermSetMap(Set<String> roleIdSet, Map<String, Object> roleDrPrMap) {
        // The unchecked cast expects the map built by queryRoleDrPrMap.
        return ofRoles(roleIdSet, (Map<String, Set<NewDrPrPerm>>) roleDrPrMap.get("roleNewDrPrPermSetMap"));
    }

    private static Map<String, Object> queryDr(Set<String> roleIdSet, boolean prop) {
        List<String> ids = nonNull(roleIdSet);
        Map<String, Object> map = new HashMap<>(10);
        Map<String, Set<NewDrPerm>> drSetMap = new HashMap<>(8);
        Map<String, Set<NewDrPrPerm>> drPrSetMap = new HashMap<>(8);
        // Only one set map is published, under the key of the chosen mode; the other set map stays
        // unused.
        map.put(prop ? "roleNewDrPrPermSetMap" : "roleNewDrPermSetMap", prop ? drPrSetMap : drSetMap);
        // In the new model the rules are read straight from the role rule tables, and the result
        // holds only the set map, with none of the row-id maps below.
        if (PermCommonUtil.hasEnableRoleDataRuleNewModel()) {
            String cols = prop ? "fpropkey, fpropentnum" : "fpermitemid";
            each(new SqlBuilder().append("select froleid, fappid, fentitynum, fdataruleid, " + cols + " from " + (prop ? "t_perm_roledatarule_prop" : "t_perm_roledatarule")
                    + " where").appendIn("froleid", ids), rs -> {
                        if (prop) {
                            drPrSetMap.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(newDrPrPerm(rs, rs.getString("fappid"), rs.getString("fentitynum")));
                        } else {
                            drSetMap.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(8)).add(newDrPerm(rs, rs.getString("fappid"), rs.getString("fentitynum")));
                        }
                    });
            return map;
        }
        // put creates each id map and registers it in the result in one step.
        Map<String, Set<String>> roleDataRulesFidMap = put(map, "roleDataRulesFidMap");
        Map<String, Set<String>> dataRulesFidMap = put(map, "dataRulesFidMap");
        Map<String, Set<String>> dataRulesLPkidMap = put(map, "dataRulesLPkidMap");
        Map<String, Set<String>> dataRulesEntryEntryidMap = put(map, "dataRulesEntryEntryidMap");
        Map<String, Set<String>> dataRule0FidMap = put(map, "dataRule0FidMap");
        Map<String, Set<String>> dataRuleL0FpkidMap = put(map, "dataRuleL0FpkidMap");
        Map<String, Set<String>> entryMap = put(map, prop ? "dataRulePropFentryIdMap" : "dataRuleEntryFentryIdMap");
        // datarules id -> role, datarule id -> role|app|entity
        Map<String, String> rulesRole = new HashMap<>(8);
        Map<String, String> ruleKey = new HashMap<>(8);
        each(new SqlBuilder().append("select fid, froleid, fdatarulesid from t_perm_roledatarules where").appendIn("froleid", ids), rs -> {
            roleDataRulesFidMap.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(1)).add(rs.getString("fid"));
            dataRulesFidMap.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(1)).add(rs.getString("fdatarulesid"));
            rulesRole.put(rs.getString("fdatarulesid"), rs.getString("froleid"));
        });
        List<Long> rulesIds = rulesRole.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
        each(new SqlBuilder().append("select fid, flocaleid, fpkid from t_perm_datarules_l where").appendIn("fid", rulesIds),
                rs -> dataRulesLPkidMap.computeIfAbsent(rulesRole.get(rs.getString("fid")) + "|" + rs.getString("flocaleid"), k -> new HashSet<>(1)).add(rs.getString("fpkid")));
        each(new SqlBuilder().append("select fentryid, fid, fbizappid, fentitynum, fdataruleid from t_perm_datarules_entry where").appendIn("fid", rulesIds), rs -> {
            // The entry key is role|app|entity, for example R1|A1|E1; it is kept per rule id so
            // later rows can recover their role, app and entity.
            String key = String.join("|", rulesRole.get(rs.getString("fid")), rs.getString("fbizappid"), rs.getString("fentitynum"));
            dataRulesEntryEntryidMap.computeIfAbsent(key + "|" + rs.getString("fdataruleid"), k -> new HashSet<>(1)).add(rs.getString("fentryid"));
            dataRule0FidMap.computeIfAbsent(key, k -> new HashSet<>(1)).add(rs.getString("fdataruleid"));
            ruleKey.put(rs.getString("fdataruleid"), key);
        });
        List<Long> ruleIds = ruleKey.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
        each(new SqlBuilder().append("select fid, flocaleid, fpkid from t_perm_datarule_l where").appendIn("fid", ruleIds),
                rs -> dataRuleL0FpkidMap.computeIfAbsent(ruleKey.get(rs.getString("fid")) + "|" + rs.getString("flocaleid"), k -> new HashSet<>(1)).add(rs.getString("fpkid")));
        String sql = prop ? "select fentryid, fid, fpropkey, fpropentnum, fdataruleid from t_perm_datarule_prop where"
                : "select fentryid, fid, fpermitemid, fdataruleid from t_perm_datarule_entry where";
        each(new SqlBuilder().append(sql).appendIn("fid", ruleIds), rs -> {
            // Every fid here was queried from ruleKey's own keys, so the lookup finds a key, and
            // splitting R1|A1|E1 gives role, app and entity.
            String[] key = ruleKey.get(rs.getString("fid")).split("\\|", 3);
            String roleId = key[0];
            if (prop) {
                NewDrPrPerm one = newDrPrPerm(rs, key[1], key[2]);
                // The property entry key is role|app|entity|property|property entity|rule id.
                entryMap.computeIfAbsent(String.join("|", roleId, one.getAppId(), one.getEntityNumber(), one.getPropKey(), one.getPropEntNum(),
                        String.valueOf(one.getDataRuleId())), k -> new HashSet<>(1)).add(rs.getString("fentryid"));
                drPrSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
            } else {
                NewDrPerm one = newDrPerm(rs, key[1], key[2]);
                // The rule entry key is role|app|entity|item|rule id.
                entryMap.computeIfAbsent(String.join("|", roleId, one.getAppId(), one.getEntityNumber(), one.getPermItemId(),
                        String.valueOf(one.getDataRuleId())), k -> new HashSet<>(1)).add(rs.getString("fentryid"));
                drSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
            }
        });
        return map;
    }

    /**
     * App and entity come from the caller because, in the old model, they sit on the rule-set
     * entry rather than on the detail row.
     */
    private static NewDrPerm newDrPerm(ResultSet rs, String appId, String entityNumber) throws SQLException {
        NewDrPerm one = new NewDrPerm();
        one.setAppId(appId);
        one.setEntityNumber(entityNumber);
        one.setPermItemId(rs.getString("fpermitemid"));
        one.setDataRuleId(rs.getLong("fdataruleid"));
        return one;
    }

    private static NewDrPrPerm newDrPrPerm(ResultSet rs, String appId, String entityNumber) throws SQLException {
        NewDrPrPerm one = new NewDrPrPerm();
        one.setAppId(appId);
        one.setEntityNumber(entityNumber);
        one.setPropKey(rs.getString("fpropkey"));
        one.setPropEntNum(rs.getString("fpropentnum"));
        one.setDataRuleId(rs.getLong("fdataruleid"));
        return one;
    }

    public static void DR_NewModel2DB(List<Object[]> ruleInsert, List<Object[]> propInsert, List<Object[]> ruleDel, List<Object[]> propDel) {
        // deletions match on role, app, entity and item (or property) only, so they run before the inserts
        batch("delete from t_perm_roledatarule where froleid = ? and fappid = ? and fentitynum = ? and fpermitemid = ?", ruleDel);
        // Each delete row gives role, app, entity and item, or property key for the property
        // table, in that order.
        batch("delete from t_perm_roledatarule_prop where froleid = ? and fappid = ? and fentitynum = ? and fpropkey = ?", propDel);
        // Insert rows must follow the listed column order of each statement.
        batch("insert into t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid, fcreatorid, fcreatetime) values (?,?,?,?,?,?,?,?)", ruleInsert);
        batch("insert into t_perm_roledatarule_prop (fid, froleid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fcreatorid, fcreatetime)"
                + " values (?,?,?,?,?,?,?,?,?)", propInsert);
    }

    public static void DR2DB(List<Object[]> ruleInsert, List<Object[]> ruleLInsert, List<Object[]> ruleEntryInsert, List<Object[]> rulePropInsert,
            List<Object[]> rulesInsert, List<Object[]> rulesLInsert, List<Object[]> rulesEntryInsert, List<Object[]> roleRulesInsert,
            Set<String> ruleEntryDelEntryIdSet, Set<String> rulePropDelEntryIdSet) {
        // All inserts run before the two deletes, and each list's array elements must follow its
        // statement's column order.
        batch("insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, fdescription, fissystem, fcreatetime, fcreatorid, fmodifytime,"
                + " fmodifierid, fstatus, fenable, fdisablerid, fdisabledate, fname, fcondition, fremark) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", ruleInsert);
        batch("insert into t_perm_datarule_l (fid, flocaleid, fname, fdescription, fpkid) values (?,?,?,?,?)", ruleLInsert);
        batch("insert into t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fbizappid, fentitynum, fdataruleid) values (?,?,?,?,?,?,?)", ruleEntryInsert);
        batch("insert into t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq) values (?,?,?,?,?,?)", rulePropInsert);
        batch("insert into t_perm_datarules (fid, fmasterid, fnumber, fstatus, fenable, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fname, fcreateorgid)"
                + " values (?,?,?,?,?,?,?,?,?,?,?)", rulesInsert);
        batch("insert into t_perm_datarules_l (fid, flocaleid, fname, fpkid) values (?,?,?,?)", rulesLInsert);
        batch("insert into t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) values (?,?,?,?,?,?)", rulesEntryInsert);
        batch("insert into t_perm_roledatarules (fid, fdatarulesid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values (?,?,?,?,?,?,?)", roleRulesInsert);
        // Entry ids are turned into Longs before deleting, so each must be numeric text.
        delete("t_perm_datarule_entry", "fentryid", ruleEntryDelEntryIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()));
        delete("t_perm_datarule_prop", "fentryid", rulePropDelEntryIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()));
    }

    // endregion

    // region admin groups

    /**
     * roleAdminGrpFidMap (role|admin group|modifiable "1"/"0" -> row ids), roleIdAdminGrpMap (role ->
     * admin group ids) and roleComRoleAdminGrpSetMap.
     */
    public static Map<String, Object> queryAdmGrpMap(Set<String> roleIdSet) {
        // All three maps are built from a single getAdmGrpSetMap read by role id. The row-id key
        // is role|admin group|"1" or "0", for example R1|G7|1 for a modifiable link.
        Map<String, Set<String>> fidMap = new HashMap<>(8);
        Map<String, Set<String>> roleAdmGrpMap = new HashMap<>(8);
        Map<String, Set<ComRoleAdminGrp>> setMap = getAdmGrpSetMap(roleIdSet, "id");
        setMap.forEach((roleId, set) -> set.forEach(x -> {
            fidMap.computeIfAbsent(String.join("|", roleId, x.getAdminGroupId(), x.isModifiable() ? "1" : "0"), k -> new HashSet<>(1)).add(x.getEntryId());
            roleAdmGrpMap.computeIfAbsent(roleId, k -> new HashSet<>(4)).add(x.getAdminGroupId());
        }));
        Map<String, Object> map = new HashMap<>(3);
        map.put("roleAdminGrpFidMap", fidMap);
        map.put("roleIdAdminGrpMap", roleAdmGrpMap);
        map.put("roleComRoleAdminGrpSetMap", setMap);
        return map;
    }

    public static Map<String, Set<ComRoleAdminGrp>> getComRoleAdminGrpSetMap(Set<String> roleIdSet, Map<String, Object> adminGrpMap) {
        // The unchecked cast expects the map built by queryAdmGrpMap.
        return ofRoles(roleIdSet, (Map<String, Set<ComRoleAdminGrp>>) adminGrpMap.get("roleComRoleAdminGrpSetMap"));
    }

    /** The admin groups each role is public to, by role id or number; entryId is the row id. */
    public static Map<String, Set<ComRoleAdminGrp>> getAdmGrpSetMap(Set<String> keySet, String keyType) {
        // keyType "id" matches the role id and any other value matches the role number. The left
        // joins leave the role or group number null when those rows are missing.
        SqlBuilder sql = new SqlBuilder().append("select a.fid, a.froleid, r.fnumber rnumber, a.fusergroupid, g.fnumber gnumber, a.fmodifiable from t_perm_admingrouprole a"
                + " left join t_perm_role r on r.fid = a.froleid left join t_perm_admingroup g on g.fid = a.fusergroupid where")
                .appendIn("id".equals(keyType) ? "a.froleid" : "r.fnumber", nonNull(keySet));
        Map<String, Set<ComRoleAdminGrp>> map = new HashMap<>(8);
        each(sql, rs -> {
            ComRoleAdminGrp one = new ComRoleAdminGrp();
            one.setEntryId(rs.getString("fid"));
            one.setRoleId(rs.getString("froleid"));
            one.setRoleNumber(rs.getString("rnumber"));
            one.setAdminGroupId(rs.getString("fusergroupid"));
            one.setAdminGroupNumber(rs.getString("gnumber"));
            // Modifiable is true only for the text "1".
            one.setModifiable("1".equals(rs.getString("fmodifiable")));
            map.computeIfAbsent("id".equals(keyType) ? one.getRoleId() : one.getRoleNumber(), k -> new HashSet<>(4)).add(one);
        });
        return map;
    }

    public static void adminGrp2DB(List<Object[]> insertList, Set<String> delFIdSet) {
        // Old links are deleted before the new ones are inserted, and each row id to delete must
        // be numeric text.
        delete("t_perm_admingrouprole", "fid", delFIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()));
        batch("insert into t_perm_admingrouprole (fid, fusergroupid, froleid, fmodifiable) values (?,?,?,?)", insertList);
    }

    // endregion

    private static boolean inRange(Set<String> range, ComRoleContentEnum content) {
        // A null or empty range counts as asking for every content kind.
        return null == range || range.isEmpty() || range.contains(content.getType());
    }

    private static PermItem toPermItem(ComRoleFuncPerm perm, Map<String, String> appNames, Map<String, String> entityNames,
            Map<String, Map<String, String>> itemInfo) {
        PermItem item = new PermItem();
        item.setAppId(perm.getAppId());
        item.setAppNumber(perm.getAppNumber());
        item.setAppName(appNames.get(perm.getAppId()));
        item.setEntityNumber(perm.getEntityNumber());
        item.setEntityName(entityNames.get(perm.getEntityNumber()));
        item.setPermItemId(perm.getPermItemId());
        item.setPermItemNumber(perm.getPermItemNumber());
        // An item id missing from the info map gives a null name instead of an exception.
        item.setPermItemName(itemInfo.getOrDefault(perm.getPermItemId(), Map.of()).get("name"));
        return item;
    }

    /**
     * The result holds the very sets of all, not copies, and only for roles present in it; a null
     * all gives an empty map.
     */
    private static <T> Map<String, Set<T>> ofRoles(Set<String> roleIdSet, Map<String, Set<T>> all) {
        Map<String, Set<T>> map = new HashMap<>(8);
        for (String roleId : nonNull(roleIdSet)) {
            if (null != all && all.containsKey(roleId)) {
                map.put(roleId, all.get(roleId));
            }
        }
        return map;
    }

    private static Map<String, Set<String>> put(Map<String, Object> map, String key) {
        Map<String, Set<String>> value = new HashMap<>(8);
        map.put(key, value);
        return value;
    }

    private static List<String> nonNull(Collection<String> values) {
        // A null collection becomes an empty list, and null elements are dropped.
        return null == values ? new ArrayList<>(0) : values.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static void each(SqlBuilder sql, RowReader reader) {
        // Every row is handed to the reader in turn; the query itself returns nothing.
        DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                reader.read(rs);
            }
            return null;
        });
    }

    private static void batch(String sql, List<Object[]> rows) {
        // A null or empty list sends no statement.
        if (null != rows && !rows.isEmpty()) {
            DB.executeBatch(DBRoute.permission, sql, rows);
        }
    }

    /**
     * table and keyCol are put into the SQL text as given; a null or empty key collection skips
     * the delete.
     */
    static void delete(String table, String keyCol, Collection<?> keys) {
        if (null != keys && !keys.isEmpty()) {
            DB.execute(DBRoute.permission, new SqlBuilder().append("delete from " + table + " where").appendIn(keyCol, keys));
        }
    }
}
