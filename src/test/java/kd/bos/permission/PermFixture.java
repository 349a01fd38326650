package kd.bos.permission;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The tests' host: request context, org views (1 "01" administrative, 15 "15" business units) with
 * the root org, users, orgs, the test app PFTESTAPP01 of the entities of metadata/test.json and the
 * system-cloud app PFSYSAPP01 (of perm_testsys, which is also assigned to the test app), common
 * roles with function permissions, role assignments, super users and admins of the enabled admin
 * scheme. Every row gets a fresh id or number.
 */
public final class PermFixture {
    public static final String APP = "PFTESTAPP01", SYSAPP = "PFSYSAPP01";
    /** Entities of the test app: org-controlled (main org "org"), no dimension, no bound items; SYS: of the system app. */
    public static final String BILL = "perm_testbill", NODIM = "perm_testnodim", FREE = "perm_testfree", SYS = "perm_testsys";
    public static final String VIEW = "47150e89000000ac", ADDNEW = "47156aff000000ac", MODIFY = "4715a0df000000ac",
            DELETE = "4715e1f1000000ac", PRINT = "4730fc9e000000ac";
    /** The enabled admin scheme and its admin types "10" (all function permissions) and "20". */
    public static final long SCHEME = 1L, SUPER_TYPE = 10L, ORG_TYPE = 20L;
    public static final long BIZ_VIEW = 15L;
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 100000 * 1000);
    public static long root;

    private PermFixture() {
    }

    /** The registered permission service, as the host reaches it. */
    public static PermissionService ps() {
        return ServiceFactory.getService(PermissionService.class);
    }

    public static IUserService users() {
        return ServiceFactory.getService(IUserService.class);
    }

    /** A request of user 1; the views, root org, test app and admin scheme, made once. */
    public static synchronized void host() {
        ctx(1L);
        if (root != 0) {
            return;
        }
        System.setProperty("user.defaultPassword.default", "Init#2024");
        exec("MERGE INTO t_org_viewschema (fid, fnumber, fisdefault) KEY (fid) VALUES (1, '01', '1'), (15, '15', '1')");
        exec("MERGE INTO t_org_viewschema_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('VS15', 15, 'zh_CN', '业务单元')");
        exec("MERGE INTO t_org_pattern (fid, fnumber, fpatterntype) KEY (fid) VALUES (1, 'company', '1')");
        root = OrgUnitServiceHelper.getRootOrgId();
        if (root == 0) {
            root = org(0, 0);
        }
        if (value("SELECT fid FROM t_org_structure WHERE fviewid = 15 AND forgid = ?", root) == null) {
            place(BIZ_VIEW, root, 0);
        }
        exec("MERGE INTO t_meta_bizcloud (fid, fnumber) KEY (fid) VALUES ('PFTESTCLOUD', 'PFTEST'), ('SYS', 'SYS')");
        exec("MERGE INTO t_meta_bizapp (fid, fnumber, fbizcloudid) KEY (fid) VALUES (?, 'perm_testapp', 'PFTESTCLOUD'), (?, 'perm_testsysapp', 'SYS')", APP, SYSAPP);
        exec("MERGE INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) KEY (fid) VALUES (1, ?, ?)", SYS, APP);
        exec("MERGE INTO t_meta_mainentityinfo (fid, fnumber, fbizappid) KEY (fid) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                SYS, SYS, SYSAPP, BILL, BILL, APP, NODIM, NODIM, APP, FREE, FREE, APP);
        exec("MERGE INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) KEY (fpkid) VALUES ('PFTESTAPP01L', ?, 'zh_CN', '权限测试应用')", APP);
        exec("MERGE INTO t_perm_adminscheme (fid, fnumber, fenable) KEY (fid) VALUES (?, 'default', '1')", SCHEME);
        exec("MERGE INTO t_perm_admintype (fid, fnumber, fadminschemeid, fallfunperm) KEY (fid) VALUES (?, '10', ?, '1'), (?, '20', ?, '0')",
                SUPER_TYPE, SCHEME, ORG_TYPE, SCHEME);
        CacheMrg.clearAllCache();
    }

    /** Starts a request of the user. */
    public static void ctx(long userId) {
        RequestContext.create("default", "default", userId, 0L);
    }

    public static void exec(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    public static Object value(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** The number the query yields (a count). */
    public static long count(String sql, Object... params) {
        return ((Number) value(sql, params)).longValue();
    }

    public static String next(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** An org (pattern 1: a company) under parent in the administrative view; its number is its long-number segment. */
    public static long org(long parent, long pattern, String... number) {
        long id = DB.genLongId("t_org_org");
        String num = number.length > 0 ? number[0] : next("o");
        exec("INSERT INTO t_org_org (fid, fnumber, fmasterid, forgpatternid) VALUES (?, ?, ?, ?)", id, num, id, pattern);
        place(1L, id, parent);
        return id;
    }

    /** Puts the org under parent (0: a root) in the tree of the view. */
    public static void place(long viewId, long orgId, long parent) {
        Object ln = value("SELECT flongnumber FROM t_org_structure WHERE fviewid = ? AND forgid = ?", viewId, parent);
        exec("UPDATE t_org_structure SET fisleaf = '0' WHERE fviewid = ? AND forgid = ?", viewId, parent);
        exec("INSERT INTO t_org_structure (fid, fviewid, forgid, fparentid, flongnumber) VALUES (?, ?, ?, ?, ?)",
                DB.genLongId("t_org_structure"), viewId, orgId, parent,
                ln == null ? value("SELECT fnumber FROM t_org_org WHERE fid = ?", orgId) : ln + "!" + value("SELECT fnumber FROM t_org_org WHERE fid = ?", orgId));
    }

    /** A business unit under parent, in both the administrative and the business-unit view. */
    public static long bizOrg(long parent) {
        long id = org(parent, 1);
        place(BIZ_VIEW, id, parent);
        return id;
    }

    public static Map<String, Object> pos(long dpt, boolean inCharge, boolean partJob) {
        return map("dpt", dpt, "isincharge", inCharge, "ispartjob", partJob);
    }

    /** A new internal user with the given positions, added through the user service. */
    @SafeVarargs
    public static long user(Map<String, Object>... positions) {
        String number = next("u");
        UserParam p = new UserParam();
        p.setDataMap(map("number", number, "name", "用户" + number, "phone", number, "entryentity", List.of(positions)));
        users().add(List.of(p));
        assertTrue(p.isSuccess(), p.getMsg());
        return p.getId();
    }

    /** An enabled common role holding the items on the entity in the test app. */
    public static String role(String entityNum, String... permItemIds) {
        return appRole(APP, entityNum, permItemIds);
    }

    public static String appRole(String appId, String entityNum, String... permItemIds) {
        String id = DB.genStringId("t_perm_role"), perm = DB.genStringId("t_perm_roleperm");
        exec("INSERT INTO t_perm_role (fid, fnumber) VALUES (?, ?)", id, next("r"));
        exec("INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', ?)", DB.genStringId("t_perm_role_l"), id, "角色" + id);
        exec("INSERT INTO t_perm_roleperm (fid, fcomroleid) VALUES (?, ?)", perm, id);
        for (String item : permItemIds) {
            exec("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fitemid, fentitynum, fappid, froleid) VALUES (?, ?, ?, ?, ?, ?)",
                    DB.genStringId("t_perm_rolepermdetial"), perm, item, entityNum, appId, id);
        }
        CacheMrg.clearAllCache();
        return id;
    }

    /** Assigns the role to the user on the org (with its sub-orgs when sub; start and end when given) through the permission service. */
    public static void assign(long userId, long orgId, String roleId, boolean sub, Date... period) {
        Object[] roleInfo = period.length == 0 ? new Object[]{roleId} : new Object[]{roleId, period[0], period[1]};
        assertTrue(ps().userAssignRole(userId, Map.of(orgId, List.<Object[]>of(roleInfo)), "DIM_ORG", Map.of(orgId, sub), true));
    }

    public static void superUser(long userId) {
        exec("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (?, ?)", DB.genLongId("t_perm_superuser"), userId);
        CacheMrg.clearAllCache();
    }

    /** A new super user who is also a member of a new top-level admin group of type "10". */
    public static long superAdmin() {
        long u = user();
        superUser(u);
        admin(u, adminGroup(0, SUPER_TYPE));
        return u;
    }

    /** An admin group of the enabled scheme under parent (0: a top-level one) with the admin type. */
    public static long adminGroup(long parent, long adminType) {
        long id = DB.genLongId("t_perm_admingroup");
        String number = next("g");
        Object ln = value("SELECT flongnumber FROM t_perm_admingroup WHERE fid = ?", parent);
        Object level = value("SELECT flevel FROM t_perm_admingroup WHERE fid = ?", parent);
        exec("UPDATE t_perm_admingroup SET fisleaf = '0' WHERE fid = ?", parent);
        exec("INSERT INTO t_perm_admingroup (fid, fmasterid, fnumber, fparentid, flongnumber, flevel, fadminschemeid, fadmintypeid)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, id, number, parent, ln == null ? number : ln + "." + number,
                level == null ? 1 : (Integer) level + 1, SCHEME, adminType);
        exec("INSERT INTO t_perm_admingroup_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', ?)", DB.genStringId("t_perm_admingroup_l"), id, number);
        return id;
    }

    /** Range rows of the admin group: kind org or bizunit (org ids), orgadduser (user ids) or app (app ids). */
    public static void adminRange(long groupId, String kind, Object... values) {
        String table = "t_perm_admingroup" + kind, column = "app".equals(kind) ? "fappid" : "orgadduser".equals(kind) ? "fuserid" : "forgid";
        for (Object v : values) {
            exec("INSERT INTO " + table + " (fid, fusergroupid, " + column + ") VALUES (?, ?, ?)", DB.genLongId(table), groupId, v);
        }
        CacheMrg.clearAllCache();
    }

    /** Makes the user a member of the admin group. */
    public static void admin(long userId, long groupId) {
        exec("INSERT INTO t_perm_useradmingroup (fid, fuserid, fusergroupid) VALUES (?, ?, ?)", DB.genLongId("t_perm_useradmingroup"), userId, groupId);
        CacheMrg.clearAllCache();
    }

    /** The request of the operation on the rows of the entity, with the permission log request in its option. */
    public static PermOperationReq opReq(String entity, String key, DynamicObject[] rows, PermLogReq log) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("permLogReq", SerializationUtils.toJsonString(log));
        PermOperationReq req = new PermOperationReq();
        req.setOperationKey(key);
        req.setCurFormNum(entity);
        req.setDataEntities(rows);
        req.setOption(option);
        return req;
    }

    /** A row of the test bill (table of BILL, NODIM, FREE, SYS) on the org. */
    public static long bill(long orgId, String number) {
        long id = DB.genLongId("t_perm_testbill");
        exec("INSERT INTO t_perm_testbill (fid, fnumber, forgid) VALUES (?, ?, ?)", id, number, orgId);
        return id;
    }

    /** Which of the rows of the entity the filter lets through (all of them for null). */
    public static Set<Object> seen(String entityNum, QFilter filter, Object... ids) {
        QFilter rows = new QFilter("id", "in", List.of(ids));
        return QueryServiceHelper.query(entityNum, "id", null == filter ? rows.toArray() : new QFilter[]{rows, filter}).stream()
                .map(r -> r.get("id")).collect(Collectors.toSet());
    }
}
