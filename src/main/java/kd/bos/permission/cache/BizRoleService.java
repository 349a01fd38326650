/*
 * Reads business roles from the permission database through SQL and ORM queries, and writes the
 * roles and their user assignments. Every public write hands a lambda to write, which runs it in a
 * required transaction. On a RuntimeException, write marks rollback, appends the message to
 * processInfo and answers false; otherwise it clears all module caches through
 * CacheMrg.clearAllCache and answers true. The checks checkExists and checkBase throw
 * IllegalArgumentException, so a failed check inside a write body becomes a false result with its
 * message. Reads go through load, which builds BizRoleInfo objects from three queries keyed by
 * role id.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The business-role API of the permission service: business roles (t_perm_bizrole and its entry
 * tables) and their assignment to users (perm_userbizrole). A write that fails appends the reason
 * to processInfo and answers false; nothing of it is kept.
 */
public class BizRoleService {

    private static final Log log = LogFactory.getLog(BizRoleService.class);

    /**
     * Body of a write; an unchecked exception it throws is what write turns into rollback and a
     * false answer.
     */
    @FunctionalInterface
    private interface Work {
        void run();
    }

    /**
     * A null filter becomes an empty filter array, so every business role is read; the
     * LinkedHashSet keeps number order and drops duplicate ids before load re-reads and sorts
     * them.
     */
    public static BizRoleInfo[] queryBizRoles(QFilter q) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_busirole", "id", null == q ? new QFilter[0] : new QFilter[] {q}, "number")) {
            ids.add(row.getLong("id"));
        }
        return load(ids).toArray(new BizRoleInfo[0]);
    }

    /** The business role, or null when there is none with that id. */
    public static BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
        // load drops ids with no row, so an unknown id gives an empty list here.
        List<BizRoleInfo> list = load(Collections.singleton(bizRoleId));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Rows come from perms in fseq, fentryid order as {app, entity, item}, copied into the three
     * setters by index.
     */
    public static List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
        List<BizRoleInfo.BizRolePerm> list = new ArrayList<>(8);
        for (String[] row : perms("t_perm_bizroleperm", bizRoleId)) {
            BizRoleInfo.BizRolePerm perm = new BizRoleInfo.BizRolePerm();
            perm.setAppId(row[0]);
            perm.setEntityNum(row[1]);
            perm.setPermItemId(row[2]);
            list.add(perm);
        }
        return list;
    }

    /**
     * Same as getBizRolePermByBizRoleId but over the table of shielded permissions.
     */
    public static List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
        List<BizRoleInfo.BizRoleDisPerm> list = new ArrayList<>(8);
        for (String[] row : perms("t_perm_bizroledisperm", bizRoleId)) {
            BizRoleInfo.BizRoleDisPerm perm = new BizRoleInfo.BizRoleDisPerm();
            perm.setAppId(row[0]);
            perm.setEntityNum(row[1]);
            perm.setPermItemId(row[2]);
            list.add(perm);
        }
        return list;
    }

    /** Users holding the business role directly or through a user group. */
    public static List<Long> getUsersByBizRoleID(Long bizRoleId) {
        // The union removes a user who holds the role both directly and through a group, and
        // "order by 1" sorts by user id.
        return longs(new SqlBuilder().append("select fuserid from t_perm_userbizrole where fbizroleid = ?", bizRoleId)
                .append(" union select s.fuserid from t_perm_usrgrpbizrole g join t_sec_usergroupstaff s on s.fusergroupid = g.fusrgrpid where g.fbizroleid = ?", bizRoleId)
                .append(" order by 1"));
    }

    /**
     * An unknown number gives an empty list rather than null.
     */
    public static List<Long> getUsersByBizRoleNum(String bizRoleNum) {
        Long id = idOfNumber(bizRoleNum);
        return null == id ? new ArrayList<>(0) : getUsersByBizRoleID(id);
    }

    /** Business roles of the user, directly or through the user's groups. */
    public static List<Long> getBizRolesByUserID(Long userID) {
        // A role held both directly and through a group appears once; the result is sorted by role
        // id.
        return longs(new SqlBuilder().append("select fbizroleid from t_perm_userbizrole where fuserid = ?", userID)
                .append(" union select g.fbizroleid from t_perm_usrgrpbizrole g join t_sec_usergroupstaff s on s.fusergroupid = g.fusrgrpid where s.fuserid = ?", userID)
                .append(" order by 1"));
    }

    public static boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        // checkBase gets a null id, so any existing role with this number counts as a conflict.
        return write(processInfo, () -> {
            checkBase(bizRoleInfo, null);
            // One generated id serves as both fid and fmasterid of the new row.
            long id = DB.genLongId("t_perm_bizrole");
            long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            // A null user type is stored as a single space; status is always "C", and name and
            // remark also go into the main row.
            DB.execute(DBRoute.permission, "insert into t_perm_bizrole (fid, fmasterid, fnumber, fusertype, fstatus, fenable, fcreatetime, fcreatorid,"
                    + " fmodifytime, fmodifierid, fname, fdescription) values (?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {id, id, bizRoleInfo.getNumber(),
                    null == bizRoleInfo.getUserType() ? " " : bizRoleInfo.getUserType(), "C",
                    bizRoleInfo.isEnable() ? "1" : "0", now, userId, now, userId, bizRoleInfo.getName(), bizRoleInfo.getRemark()});
            // The locale row is written in the caller's current language only.
            DB.execute(DBRoute.permission, "insert into t_perm_bizrole_l (fpkid, fid, flocaleid, fname, fdescription) values (?,?,?,?,?)",
                    new Object[] {DB.genStringId("t_perm_bizrole_l"), id, RequestContext.get().getLang().name(), bizRoleInfo.getName(), bizRoleInfo.getRemark()});
            saveCommRoles(id, bizRoleInfo.getCommonRoles());
            saveOrgs(id, bizRoleInfo.getBizRoleOrgs());
            // The id is set on the caller's object only after every insert succeeded; on failure
            // it stays unset.
            bizRoleInfo.setId(id);
        });
    }

    /** Changes number, name, remark and enable; the common roles and orgs too when given (not null). */
    public static boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        // checkExists runs first, so a missing role is reported before a number problem; checkBase
        // then gets the role's own id, so keeping the same number is allowed.
        return write(processInfo, () -> {
            Long id = bizRoleInfo.getId();
            checkExists(id);
            checkBase(bizRoleInfo, id);
            String lang = RequestContext.get().getLang().name();
            // User type and status are not touched by a modify.
            DB.execute(DBRoute.permission, "update t_perm_bizrole set fnumber = ?, fenable = ?, fname = ?, fdescription = ?, fmodifytime = ?, fmodifierid = ? where fid = ?",
                    new Object[] {bizRoleInfo.getNumber(), bizRoleInfo.isEnable() ? "1" : "0", bizRoleInfo.getName(), bizRoleInfo.getRemark(), new Date(),
                            RequestContext.get().getCurrUserId(), id});
            // An update count of 0 means there is no locale row for the current language yet, so
            // one is inserted.
            if (0 == DB.execute(DBRoute.permission, "update t_perm_bizrole_l set fname = ?, fdescription = ? where fid = ? and flocaleid = ?",
                    new Object[] {bizRoleInfo.getName(), bizRoleInfo.getRemark(), id, lang})) {
                DB.execute(DBRoute.permission, "insert into t_perm_bizrole_l (fpkid, fid, flocaleid, fname, fdescription) values (?,?,?,?,?)",
                        new Object[] {DB.genStringId("t_perm_bizrole_l"), id, lang, bizRoleInfo.getName(), bizRoleInfo.getRemark()});
            }
            // Null leaves the common roles as they are, while an empty list deletes them all,
            // since saveCommRoles then inserts nothing.
            if (null != bizRoleInfo.getCommonRoles()) {
                DB.execute(DBRoute.permission, "delete from t_perm_bizrolecomrole where fid = ?", new Object[] {id});
                saveCommRoles(id, bizRoleInfo.getCommonRoles());
            }
            if (null != bizRoleInfo.getBizRoleOrgs()) {
                // Only bos_org dimension rows are replaced; rows of other dimension types stay.
                DB.execute(DBRoute.permission, "delete from t_perm_bizroleorg where fid = ? and fdimtype = 'bos_org'", new Object[] {id});
                saveOrgs(id, bizRoleInfo.getBizRoleOrgs());
            }
        });
    }

    /** Replaces the common roles of the business role. */
    public static boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo) {
        // The delete runs before the existence check on the new role ids in saveCommRoles, so an
        // unknown role id rolls the delete back as well.
        return write(processInfo, () -> {
            checkExists(bizRoleId);
            DB.execute(DBRoute.permission, "delete from t_perm_bizrolecomrole where fid = ?", new Object[] {bizRoleId});
            saveCommRoles(bizRoleId, commonRoleList);
        });
    }

    /** Replaces the orgs of the business role. */
    public static boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo) {
        // A null or empty list leaves the role with no bos_org rows.
        return write(processInfo, () -> {
            checkExists(bizRoleId);
            DB.execute(DBRoute.permission, "delete from t_perm_bizroleorg where fid = ? and fdimtype = 'bos_org'", new Object[] {bizRoleId});
            saveOrgs(bizRoleId, bizRoleOrgList);
        });
    }

    /** Adds (addOrRemove true, existing ones kept once) or removes function permissions the business role grants. */
    public static boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo) {
        // The rows are built before write, so a null list throws here and escapes to the caller
        // instead of answering false.
        List<String[]> rows = bizRolePermList.stream().map(x -> new String[] {x.getAppId(), x.getEntityNum(), x.getPermItemId()}).collect(Collectors.toList());
        // Each row is {app, entity, item}, the order assignPerms and perms use.
        return write(processInfo, () -> assignPerms("t_perm_bizroleperm", bizRoleId, rows, addOrRemove));
    }

    /** Adds or removes function permissions the business role shields. */
    public static boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {
        List<String[]> rows = bizRoleDisPermList.stream().map(x -> new String[] {x.getAppId(), x.getEntityNum(), x.getPermItemId()}).collect(Collectors.toList());
        return write(processInfo, () -> assignPerms("t_perm_bizroledisperm", bizRoleId, rows, addOrRemove));
    }

    /** Assigns business roles to the user; assignInfo: business role id -> {start time, end time} (either may be absent). */
    public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        // Long[] keys hash by identity, so no two entries merge; the LinkedHashMap only keeps the
        // order of assignInfo.
        Map<Long[], Object[]> rows = new LinkedHashMap<>(assignInfo.size());
        assignInfo.forEach((bizRoleId, times) -> rows.put(new Long[] {userId, bizRoleId}, times));
        return write(processInfo, () -> bundle(rows));
    }

    /**
     * No existence check is made on the user or the roles.
     */
    public static boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
        return write(processInfo, () -> DeleteServiceHelper.delete("perm_userbizrole",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("bizrole", "in", bizRoleIds)}));
    }

    /** Assigns the business role to users; assignInfo: user id -> {start time, end time} (either may be absent). */
    public static boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        Map<Long[], Object[]> rows = new LinkedHashMap<>(assignInfo.size());
        assignInfo.forEach((userId, times) -> rows.put(new Long[] {userId, bizRoleId}, times));
        return write(processInfo, () -> bundle(rows));
    }

    public static boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
        return write(processInfo, () -> DeleteServiceHelper.delete("perm_userbizrole",
                new QFilter[] {new QFilter("bizrole", "=", bizRoleId), new QFilter("user", "in", userIds)}));
    }

    public static boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
        // Removes every user assignment of the role held in perm_userbizrole.
        return write(processInfo, () -> DeleteServiceHelper.delete("perm_userbizrole", new QFilter[] {new QFilter("bizrole", "=", bizRoleId)}));
    }

    public static boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
        return write(processInfo, () -> DeleteServiceHelper.delete("perm_userbizrole", new QFilter[] {new QFilter("user", "=", userId)}));
    }

    /** Deletes the business role; refused while users or user groups hold it. */
    public static boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
        // The whole delete is one transaction, so a failure on any table leaves all of them as
        // they were.
        return write(processInfo, () -> {
            checkExists(bizRoleId);
            QFilter[] filters = new QFilter[] {new QFilter("bizrole", "=", bizRoleId)};
            // Both the direct assignment entity and the user-group entity are checked with the
            // same "bizrole" filter.
            if (QueryServiceHelper.exists("perm_userbizrole", filters) || QueryServiceHelper.exists("perm_usrgrpbusirole", filters)) {
                throw new IllegalStateException(ResManager.loadKDString("业务角色已分配给用户或用户组，无法删除。", "BizRoleService_0", "bos-mservice-permission"));
            }
            // Entry tables go first and the head row t_perm_bizrole last; unlike modify, the org
            // delete here removes every dimension type.
            for (String table : new String[] {"t_perm_bizrolecomrole", "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizroleorg", "t_perm_bizrole_l", "t_perm_bizrole"}) {
                DB.execute(DBRoute.permission, "delete from " + table + " where fid = ?", new Object[] {bizRoleId});
            }
        });
    }

    public static boolean delBizRoleByNum(String number, StringBuilder processInfo) {
        Long id = idOfNumber(number);
        // An unknown number answers false without opening a transaction or clearing caches.
        if (null == id) {
            processInfo.append(String.format(ResManager.loadKDString("业务角色编码“%s”不存在。", "BizRoleService_1", "bos-mservice-permission"), number));
            return false;
        }
        return delBizRoleById(id, processInfo);
    }

    private static List<BizRoleInfo> load(Collection<Long> ids) {
        // LinkedHashMap keeps the fnumber order of the first query, which is the order of the
        // returned list.
        Map<Long, BizRoleInfo> map = new LinkedHashMap<>(ids.size());
        // The left join on the current language lets coalesce fall back to the main-table name and
        // description when no locale row exists.
        DB.query(DBRoute.permission, new SqlBuilder().append("select b.fid, b.fnumber, coalesce(l.fname, b.fname) fname, coalesce(l.fdescription, b.fdescription) fdescription,"
                + " b.fenable from t_perm_bizrole b left join t_perm_bizrole_l l on (l.fid = b.fid and l.flocaleid = ?) where", RequestContext.get().getLang().name())
                .appendIn("b.fid", ids).append(" order by b.fnumber"), rs -> {
                    while (rs.next()) {
                        BizRoleInfo info = new BizRoleInfo();
                        info.setId(rs.getLong("fid"));
                        info.setNumber(rs.getString("fnumber"));
                        info.setName(rs.getString("fname"));
                        info.setRemark(rs.getString("fdescription"));
                        // Enable is true only for the stored value "1".
                        info.setEnable("1".equals(rs.getString("fenable")));
                        // Empty lists are set here so that the entry queries below can append, and
                        // roles without entries still return empty lists rather than null.
                        info.setCommonRoles(new ArrayList<>(4));
                        info.setBizRoleOrgs(new ArrayList<>(4));
                        map.put(info.getId(), info);
                    }
                    return null;
                });
        // The fid filter is the map's key set, so map.get never misses; fseq order matches the 0,
        // 1, 2… that saveCommRoles writes.
        DB.query(DBRoute.permission, new SqlBuilder().append("select fid, froleid from t_perm_bizrolecomrole where").appendIn("fid", map.keySet()).append(" order by fseq, fentryid"), rs -> {
            while (rs.next()) {
                BizRoleInfo.CommonRole role = new BizRoleInfo.CommonRole();
                role.setRoleId(rs.getString("froleid"));
                map.get(rs.getLong("fid")).getCommonRoles().add(role);
            }
            return null;
        });
        // Only bos_org dimension rows are read; include-sub is true only for "1".
        DB.query(DBRoute.permission, new SqlBuilder().append("select fid, forgid, fisincludesuborg from t_perm_bizroleorg where fdimtype = 'bos_org' and")
                .appendIn("fid", map.keySet()).append(" order by fseq, fentryid"), rs -> {
                    while (rs.next()) {
                        BizRoleInfo.BizRoleOrg org = new BizRoleInfo.BizRoleOrg();
                        org.setOrgId(rs.getLong("forgid"));
                        org.setIncludeSub("1".equals(rs.getString("fisincludesuborg")));
                        map.get(rs.getLong("fid")).getBizRoleOrgs().add(org);
                    }
                    return null;
                });
        return new ArrayList<>(map.values());
    }

    /** app id, entity number, permission item id of each row. */
    private static List<String[]> perms(String table, Long bizRoleId) {
        // The table name is concatenated into the SQL; the callers in this class pass
        // t_perm_bizroleperm or t_perm_bizroledisperm.
        return DB.query(DBRoute.permission, "select fbizappid, fentitytypeid, fpermitemid from " + table + " where fid = ? order by fseq, fentryid",
                new Object[] {bizRoleId}, rs -> {
                    List<String[]> list = new ArrayList<>(8);
                    while (rs.next()) {
                        list.add(new String[] {rs.getString("fbizappid"), rs.getString("fentitytypeid"), rs.getString("fpermitemid")});
                    }
                    return list;
                });
    }

    /**
     * Unknown role ids fail before any row is read or written.
     */
    private static void assignPerms(String table, Long bizRoleId, List<String[]> rows, boolean add) {
        checkExists(bizRoleId);
        // Rows become List<String> because arrays compare by identity; lists compare by value, so
        // contains matches equal rows.
        Set<List<String>> existing = perms(table, bizRoleId).stream().map(Arrays::asList).collect(Collectors.toSet());
        for (String[] row : rows) {
            boolean exists = existing.contains(Arrays.asList(row));
            // Example: existing {A,E,I} and rows [{A,E,I},{A,E,J},{A,E,J}] with add insert only
            // {A,E,J}, once, because it is added to existing at once.
            if (add && !exists) {
                // Values go in as item, entity, app to match the column list; fseq is always 0, so
                // new rows sort among themselves by fentryid.
                DB.execute(DBRoute.permission, "insert into " + table + " (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid) values (?,?,?,?,?,?)",
                        new Object[] {DB.genLongId(table), bizRoleId, 0, row[2], row[1], row[0]});
                existing.add(Arrays.asList(row));
            } else if (!add && exists) {
                DB.execute(DBRoute.permission, "delete from " + table + " where fid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?",
                        new Object[] {bizRoleId, row[0], row[1], row[2]});
            }
        }
    }

    /** rows: {user id, business role id} -> {start time, end time}; an existing assignment gets the new times. */
    private static void bundle(Map<Long[], Object[]> rows) {
        // All rows are checked and loaded first, then saved in one call, so an unknown role id
        // anywhere fails the batch before anything is saved.
        List<DynamicObject> list = new ArrayList<>(rows.size());
        for (Map.Entry<Long[], Object[]> row : rows.entrySet()) {
            Long userId = row.getKey()[0];
            Long bizRoleId = row.getKey()[1];
            checkExists(bizRoleId);
            // An existing assignment of the same user and role is reused, so its times are
            // overwritten rather than a second row added.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle("perm_userbizrole", "id, user, bizrole, starttime, endtime",
                    new QFilter[] {new QFilter("user", "=", userId), new QFilter("bizrole", "=", bizRoleId)});
            if (null == dyn) {
                dyn = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                dyn.set("user", userId);
                dyn.set("bizrole", bizRoleId);
            }
            // A null value clears both times; {t1} sets start t1 and end null, and an existing
            // assignment loses its old end time.
            Object[] times = null == row.getValue() ? new Object[0] : row.getValue();
            dyn.set("starttime", times.length > 0 ? times[0] : null);
            dyn.set("endtime", times.length > 1 ? times[1] : null);
            list.add(dyn);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * Null or empty does nothing, not even the role query.
     */
    private static void saveCommRoles(long bizRoleId, List<BizRoleInfo.CommonRole> roles) {
        if (null == roles || roles.isEmpty()) {
            return;
        }
        // Ids are de-duplicated only for the existence check; duplicate entries are still each
        // inserted below.
        Set<String> roleIds = roles.stream().map(BizRoleInfo.CommonRole::getRoleId).collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> existing = QueryServiceHelper.query("perm_role", "id", new QFilter[] {new QFilter("id", "in", roleIds)}).stream()
                .map(x -> x.getString("id")).collect(Collectors.toSet());
        // What remains after removeAll are the ids with no perm_role row, and all of them are
        // listed in the message.
        roleIds.removeAll(existing);
        if (!roleIds.isEmpty()) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("通用角色“%s”不存在。", "BizRoleService_2", "bos-mservice-permission"), roleIds));
        }
        List<Object[]> params = new ArrayList<>(existing.size());
        int seq = 0;
        for (BizRoleInfo.CommonRole role : roles) {
            // fseq follows list order from 0 and every entry is stored enabled ("1").
            params.add(new Object[] {DB.genLongId("t_perm_bizrolecomrole"), bizRoleId, seq++, role.getRoleId(), "1"});
        }
        DB.executeBatch(DBRoute.permission, "insert into t_perm_bizrolecomrole (fentryid, fid, fseq, froleid, fenable) values (?,?,?,?,?)", params);
    }

    private static void saveOrgs(long bizRoleId, List<BizRoleInfo.BizRoleOrg> orgs) {
        // Null or empty inserts nothing; the org ids are not checked to exist.
        if (null == orgs || orgs.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(orgs.size());
        int seq = 0;
        for (BizRoleInfo.BizRoleOrg org : orgs) {
            // Include-sub is stored as "1" or "0", and every row gets dimension type bos_org, the
            // only type load and modify handle.
            params.add(new Object[] {DB.genLongId("t_perm_bizroleorg"), bizRoleId, seq++, org.getOrgId(), org.isIncludeSub() ? "1" : "0", "bos_org"});
        }
        DB.executeBatch(DBRoute.permission, "insert into t_perm_bizroleorg (fentryid, fid, fseq, forgid, fisincludesuborg, fdimtype) values (?,?,?,?,?,?)", params);
    }

    /** Number and name are required; the number must not belong to another business role. */
    private static void checkBase(BizRoleInfo info, Long id) {
        // Each of number and name must be non-empty.
        if (StringUtils.isEmpty(info.getNumber()) || StringUtils.isEmpty(info.getName())) {
            throw new IllegalArgumentException(ResManager.loadKDString("业务角色的编码和名称不能为空。", "BizRoleService_3", "bos-mservice-permission"));
        }
        Long owner = idOfNumber(info.getNumber());
        // With id null, any owner is a conflict; with an id, only a different role owning the
        // number is.
        if (null != owner && !owner.equals(id)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("业务角色编码“%s”已存在。", "BizRoleService_4", "bos-mservice-permission"), info.getNumber()));
        }
    }

    private static void checkExists(Long bizRoleId) {
        // A null id fails without a query, and the message then shows "null".
        if (null == bizRoleId || !QueryServiceHelper.exists("perm_busirole", bizRoleId)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("业务角色“%s”不存在。", "BizRoleService_5", "bos-mservice-permission"), bizRoleId));
        }
    }

    /**
     * Used by the number lookups and by checkBase; with several matches the first row returned
     * wins.
     */
    private static Long idOfNumber(String number) {
        List<Long> ids = longs(new SqlBuilder().append("select fid from t_perm_bizrole where fnumber = ?", number));
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Reads column 1 of each row as a long, in the order the SQL returns.
     */
    private static List<Long> longs(SqlBuilder sql) {
        return DB.query(DBRoute.permission, sql, rs -> {
            List<Long> list = new ArrayList<>(8);
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    private static boolean write(StringBuilder processInfo, Work work) {
        // try-with-resources closes the handle after markRollback, so the failed work is rolled
        // back rather than committed.
        try (TXHandle h = TX.required()) {
            try {
                work.run();
            } catch (RuntimeException e) {
                h.markRollback();
                log.warn("BizRoleService write error.", e);
                // A null message appends the text "null".
                processInfo.append(e.getMessage());
                // Returning inside the try skips the cache clear, so caches are cleared only after
                // a successful write.
                return false;
            }
        }
        CacheMrg.clearAllCache();
        return true;
    }
}
