/*
 * Exercises BusiRoleService and the business role methods of PermissionService against data
 * prepared once in data(): a user type, common roles rA and rB on BILL, org p with its child s, a
 * separate org q, and an app holding entities e1 and e2 with zh_CN names. Each test starts as the
 * super admin through asAdmin, builds requests with busiRole and req, and checks effects by
 * reading the perm tables directly with value and count. Tests cover add, update and delete with
 * their validation rules, reads of function, shielded and dimension permissions, import
 * pre-checks, the save and delete operation hooks with their logged diffs, and the
 * PermissionService API. Each test adds its own roles under fresh numbers from next, so tests do
 * not rely on each other's rows.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.imp.BusiRoleImportBean;
import kd.bos.permission.model.perm.req.BusiRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.BusiRoleDelReq;
import kd.bos.permission.model.perm.req.BusiRoleSearchReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.GetBusiRoleAllPermResp;
import kd.bos.permission.model.perm.resp.GetBusiRoleAssignedUserResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BusiRoleServiceTest {
    /**
     * Set once by data(); s is created under p, while q sits directly under root.
     */
    private static long admin, p, s, q;
    /**
     * rA grants VIEW and rB MODIFY on BILL; app, e1 and e2 are fresh numbers, and app is also used
     * as its own fid.
     */
    private static String userType, rA, rB, app, e1, e2;
    /**
     * A new service per test instance; the static data is shared by all tests.
     */
    private final BusiRoleService service = new BusiRoleService();

    @BeforeAll
    static void data() {
        host();
        admin = superAdmin();
        long ut = DB.genLongId("t_sec_usertype");
        exec("INSERT INTO t_sec_usertype (fid, fnumber, fcategory) VALUES (?, ?, '1')", ut, next("t"));
        // Its id as a string becomes the type of every role built by busiRole.
        userType = String.valueOf(ut);
        rA = role(BILL, VIEW);
        rB = role(BILL, MODIFY);
        p = bizOrg(root);
        s = bizOrg(p);
        q = bizOrg(root);
        app = next("app");
        e1 = next("e");
        e2 = next("e");
        // The names written here are the ones readBack expects for the app and its entities.
        exec("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES (?, ?, 'PFTESTCLOUD')", app, app);
        exec("INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', ?)", next("l"), app, "名" + app);
        for (String e : new String[] {e1, e2}) {
            String md = next("md");
            // Each entity gets a fresh md value used as both fid and fdentityid, linked to app.
            exec("INSERT INTO t_meta_mainentityinfo (fid, fnumber, fdentityid, fbizappid) VALUES (?, ?, ?, ?)", md, e, md, app);
            exec("INSERT INTO t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', ?)", next("l"), md, "名" + e);
        }
    }

    @BeforeEach
    void asAdmin() {
        // Reset before every test, because some tests switch the user or the language.
        ctx(admin);
    }

    private static PermItem item(String entity, String permItem) {
        PermItem i = new PermItem();
        i.setAppId(app);
        i.setEntityNumber(entity);
        i.setPermItemId(permItem);
        return i;
    }

    private static Dim dim(long org, String sub) {
        Dim d = new Dim();
        d.setDimType("bos_org");
        d.setDimId(org);
        // sub is the include-sub flag as a string: readBack shows dim(p, "1") expanding to p and
        // s.
        d.setIncludeSub(sub);
        return d;
    }

    /** A business role of rA with VIEW on e2 granted and DELETE on e1 shielded, on p with its sub-orgs and q alone. */
    private static BusiRole busiRole(String number, String... comRoles) {
        BusiRole r = new BusiRole();
        r.setNumber(number);
        r.setName("名" + number);
        r.setType(userType);
        // When no common roles are passed, rA alone is used.
        r.setComRoleSet(new HashSet<>(List.of(comRoles.length == 0 ? new String[] {rA} : comRoles)));
        // Mutable HashSets, because tests later replace or clear these sets.
        r.setBizrolePermSet(new HashSet<>(Set.of(item(e2, VIEW))));
        r.setDisPermSet(new HashSet<>(Set.of(item(e1, DELETE))));
        r.setDimSet(new HashSet<>(Set.of(dim(p, "1"), dim(q, "0"))));
        return r;
    }

    private static BusiRoleAddOrUpdateReq req(BusiRole... roles) {
        BusiRoleAddOrUpdateReq req = new BusiRoleAddOrUpdateReq();
        req.setBusiRoleList(List.of(roles));
        return req;
    }

    private long add(BusiRole role) {
        PermResult result = service.add(req(role));
        assertTrue(result.isOk(), result.getMsg());
        // The id is read back by number, since add returns only a PermResult; the service message
        // becomes the assertion message on failure.
        return ((Number) value("SELECT fid FROM t_perm_bizrole WHERE fnumber = ?", role.getNumber())).longValue();
    }

    private static BusiRoleSearchReq search(long id) {
        BusiRoleSearchReq req = new BusiRoleSearchReq();
        req.setBusiRoleId(id);
        return req;
    }

    private static long count(String table, long id) {
        // table is concatenated into the SQL, so only the fixed table names used in this class are
        // passed; each of those is keyed by fid equal to the role id.
        return ((Number) value("SELECT COUNT(*) FROM " + table + " WHERE fid = ?", id)).longValue();
    }

    private static BusiRoleDelReq delReq(long id) {
        BusiRoleDelReq req = new BusiRoleDelReq();
        req.setBusiRoleIdSet(new HashSet<>(Set.of(id)));
        return req;
    }

    @Test
    void addUpdateDelete() {
        String number = next("br");
        long id = add(busiRole(number));
        assertEquals("名" + number, value("SELECT fname FROM t_perm_bizrole_l WHERE fid = ? AND flocaleid = 'zh_CN'", id));
        // One org row for each Dim of busiRole, p and q.
        assertEquals(2L, count("t_perm_bizroleorg", id));

        // The update replaces the common roles with rA and rB and changes the name.
        BusiRole changed = busiRole(number, rA, rB);
        changed.setId(id);
        changed.setName("新" + number);
        PermResult result = service.update(req(changed));
        assertTrue(result.isOk(), result.getMsg());
        assertEquals(Set.of(rA, rB), QueryServiceHelper.query("perm_busirole", "comroleentry.role", new QFilter[] {new QFilter("id", "=", id)})
                .stream().map(x -> x.getString("comroleentry.role")).collect(Collectors.toSet()));
        // Still a single perm row: the same e2 VIEW item.
        assertEquals(1L, count("t_perm_bizroleperm", id));
        assertEquals("新" + number, value("SELECT fname FROM t_perm_bizrole_l WHERE fid = ? AND flocaleid = 'zh_CN'", id));

        long u = user();
        exec("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_userbizrole"), u, id);
        // A direct user link blocks the delete.
        assertThrows(RuntimeException.class, () -> service.del(delReq(id)));
        exec("DELETE FROM t_perm_userbizrole WHERE fbizroleid = ?", id);
        exec("INSERT INTO t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_usrgrpbizrole"), DB.genLongId("t_sec_usergroup"), id);
        // A user group link blocks it too.
        assertThrows(RuntimeException.class, () -> service.del(delReq(id)));
        exec("DELETE FROM t_perm_usrgrpbizrole WHERE fbizroleid = ?", id);
        // With both links gone, the delete succeeds and clears all six tables.
        assertTrue(service.del(delReq(id)).isOk());
        for (String t : new String[] {"t_perm_bizrole", "t_perm_bizrole_l", "t_perm_bizrolecomrole", "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizroleorg"}) {
            assertEquals(0L, count(t, id), t);
        }
    }

    @Test
    void readBack() {
        long id = add(busiRole(next("br")));
        // direct is linked to the role itself, inGroup only through group.
        long direct = user(), inGroup = user(), group = DB.genLongId("t_sec_usergroup");
        exec("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_userbizrole"), direct, id);
        exec("INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (?, ?, ?)", DB.genLongId("t_sec_usergroupstaff"), group, inGroup);
        exec("INSERT INTO t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_usrgrpbizrole"), group, id);

        GetBusiRoleAssignedUserResp assigned = service.getAssignedUser(search(id));
        assertEquals(Set.of(direct), assigned.getDirectAssignedUsers());
        assertEquals(Set.of(inGroup), assigned.getAssignedByUserGroupUsers());

        Set<PermItem> func = (Set<PermItem>) service.getFuncPerm(search(id)).getData();
        // The function permissions merge rA's BILL VIEW with the role's own e2 VIEW.
        assertEquals(Set.of(BILL + "/" + VIEW, e2 + "/" + VIEW), func.stream().map(x -> x.getEntityNumber() + "/" + x.getPermItemId()).collect(Collectors.toSet()));
        PermItem own = func.stream().filter(x -> e2.equals(x.getEntityNumber())).findFirst().get();
        assertEquals("名" + e2, own.getEntityName());
        // Names resolve from the meta rows written in data() and from the perm item.
        assertEquals("查看", own.getPermItemName());
        // rC is a common role in app on e1, so its item resolves its app, entity and item names.
        String rC = appRole(app, e1, VIEW);
        PermItem common = ((Set<PermItem>) service.getFuncPerm(search(add(busiRole(next("br"), rC)))).getData()).stream()
                .filter(x -> e1.equals(x.getEntityNumber())).findFirst().get();
        assertEquals("名" + app + "/名" + e1 + "/查看", common.getAppName() + "/" + common.getEntityName() + "/" + common.getPermItemName());
        Set<PermItem> dis = (Set<PermItem>) service.getDisPerm(search(id)).getData();
        assertEquals(List.of("名" + e1), dis.stream().map(PermItem::getEntityName).collect(Collectors.toList()));
        // p with sub-orgs expands to p and s, while q stays alone.
        assertEquals(Set.of(p, s, q), service.getDimObjs(search(id)).getData());

        GetBusiRoleAllPermResp all = service.getAllPerm(search(id));
        assertEquals(func, all.getFuncPermSet());
        assertEquals(dis, all.getDisPermSet());
        // Empty because busiRole sets neither field nor new data rule permissions.
        assertTrue(all.getFieldPermSet().isEmpty() && all.getNewDrPermSet().isEmpty());
        // An unknown id gives a result that is not ok, not an exception.
        assertFalse(service.getFuncPerm(search(-1L)).isOk());
    }

    @Test
    void updateInAnotherLanguageKeepsItsName() {
        String number = next("br");
        long id = add(busiRole(number));
        BusiRole changed = busiRole(number);
        changed.setId(id);
        changed.setName("Role " + number);
        // Under en_US, the name query returns the new name while the zh_CN row keeps the original.
        RequestContext.get().setLang(Lang.en_US);
        assertTrue(service.update(req(changed)).isOk());
        assertEquals("Role " + number, QueryServiceHelper.queryOne("perm_busirole", "name", new QFilter[] {new QFilter("id", "=", id)}).getString("name"));
        // Restores the context before the zh_CN row is read.
        ctx(admin);
        assertEquals("名" + number, value("SELECT fname FROM t_perm_bizrole_l WHERE fid = ? AND flocaleid = 'zh_CN'", id));
    }

    @Test
    void failedDeleteIsReported() throws Exception {
        String number = next("br");
        long id = add(busiRole(number));
        BusiRole changed = busiRole(number, rA, rB);
        changed.setId(id);
        // A second connection updates the role's org rows in an open transaction and holds them,
        // so update and delete through the service cannot finish and must report failure.
        try (Connection other = DB.newConnection()) {
            other.setAutoCommit(false);
            other.createStatement().execute("UPDATE t_perm_bizroleorg SET fseq = 1 WHERE fid = " + id);
            assertFalse(service.update(req(changed)).isOk());
            assertFalse(service.del(delReq(id)).isOk());
            other.rollback();
        }
        // After the rollback the role still exists with one common role, so the failed update left
        // nothing half written.
        assertEquals(1L, count("t_perm_bizrolecomrole", id));
        assertEquals(1L, count("t_perm_bizrole", id));
    }

    @Test
    void addAndUpdateRules() {
        String taken = next("br");
        long id = add(busiRole(taken));
        BusiRole withId = busiRole(next("br"));
        withId.setId(id);
        // add refuses a role that already has an id, and update refuses one without an id.
        assertThrows(RuntimeException.class, () -> service.add(req(withId)));
        assertThrows(RuntimeException.class, () -> service.update(req(busiRole(next("br")))));
        assertTrue(assertThrows(RuntimeException.class, () -> service.add(req(busiRole(taken)))).getMessage().contains("已存在"));
        String twice = next("br");
        // Two roles with one number in one request are refused together, and neither is stored.
        assertTrue(assertThrows(RuntimeException.class, () -> service.add(req(busiRole(twice), busiRole(twice)))).getMessage().contains("已存在"));
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM t_perm_bizrole WHERE fnumber = ?", twice)).longValue());
        BusiRole other = busiRole(next("br"));
        other.setId(add(busiRole(other.getNumber())));
        // other takes the number of an existing role and is refused on update.
        other.setNumber(taken);
        assertTrue(assertThrows(RuntimeException.class, () -> service.update(req(other))).getMessage().contains("已存在"));
        BusiRole badType = busiRole(next("br"));
        // A type list holding an unknown id is refused.
        badType.setType(userType + ",-1");
        assertThrows(RuntimeException.class, () -> service.add(req(badType)));
        assertTrue(assertThrows(RuntimeException.class, () -> service.add(req(busiRole(next("br"), "nosuchrole")))).getMessage().contains("不存在"));
        BusiRole noDim = busiRole(next("br"));
        noDim.setDimSet(new HashSet<>());
        // An empty dimension set is refused.
        assertThrows(RuntimeException.class, () -> service.add(req(noDim)));
        BusiRole noPerms = busiRole(next("br"));
        noPerms.setBizrolePermSet(null);
        // A null perm set fails with KDBizException.
        assertThrows(KDBizException.class, () -> service.add(req(noPerms)));
        // An unknown common role next to a valid one is dropped, so only rA is stored.
        assertEquals(1L, count("t_perm_bizrolecomrole", add(busiRole(next("br"), rA, "nosuchrole"))));
        ctx(user());
        // Under a fresh user context instead of admin, add fails with KDBizException.
        assertThrows(KDBizException.class, () -> service.add(req(busiRole(next("br")))));
    }

    /**
     * A null comRoleNum or orgNum leaves that list unset; an org dimension always includes its
     * sub-orgs.
     */
    private static BusiRoleImportBean bean(int line, String number, String groupNum, String comRoleNum, String orgNum) {
        BusiRoleImportBean b = new BusiRoleImportBean();
        b.setLineNum(line);
        b.setNumber(number);
        b.setName("名" + number);
        b.setUserType(userType);
        b.setGroupNum(groupNum);
        if (null != comRoleNum) {
            BusiRoleComRole c = new BusiRoleComRole();
            c.setLineNum(line);
            c.setBusiRoleNum(number);
            c.setComRoleNumber(comRoleNum);
            b.setComRoleList(List.of(c));
        }
        if (null != orgNum) {
            BusiRoleDimObj d = new BusiRoleDimObj();
            d.setLineNum(line);
            d.setBusiRoleNum(number);
            d.setDimTypeSmall("bos_org");
            d.setDimNum(orgNum);
            d.setIncludeSub(true);
            b.setDimObjList(List.of(d));
        }
        return b;
    }

    /** The view item of the test bill in the app of the number. */
    private static BusiRoleBcFuncPerm bcPerm(int line, String appNum) {
        BusiRoleBcFuncPerm b = new BusiRoleBcFuncPerm();
        b.setLineNum(line);
        b.setAppNumber(appNum);
        b.setEntityNumber(BILL);
        b.setPermItemNumber("view");
        return b;
    }

    /**
     * Beans are keyed by their line number as a string, in argument order; the passed and failed
     * maps come back keyed by that line as an Integer.
     */
    private PermCheckResp check(EnumsImportType type, BusiRoleImportBean... beans) {
        PermBeforeSaveCheckReq<BusiRoleImportBean> req = new PermBeforeSaveCheckReq<>();
        req.setEnumsImportType(type);
        req.setKeyFieldList(List.of("number"));
        req.setNeedCheckBeanMap(new LinkedHashMap<>());
        for (BusiRoleImportBean b : beans) {
            req.getNeedCheckBeanMap().put(String.valueOf(b.getLineNum()), b);
        }
        return service.beforeSaveCheck(req);
    }

    @Test
    void importCheck() {
        String existing = next("br");
        add(busiRole(existing));
        long group = DB.genLongId("t_perm_bizrolegroup");
        String groupNum = next("grp");
        exec("INSERT INTO t_perm_bizrolegroup (fid, fnumber) VALUES (?, ?)", group, groupNum);
        String rANum = (String) value("SELECT fnumber FROM t_perm_role WHERE fid = ?", rA);
        String pNum = (String) value("SELECT fnumber FROM t_org_org WHERE fid = ?", p);

        BusiRoleImportBean ok = bean(1, next("br"), groupNum, rANum, pNum);
        ok.setBcFuncPermList(List.of(bcPerm(1, "perm_testapp")));
        BusiRoleImportBean badApp = bean(9, next("br"), null, null, null);
        badApp.setBcFuncPermList(List.of(bcPerm(9, "nosuchapp")));
        PermCheckResp resp = check(EnumsImportType.NEW, ok, bean(2, existing, null, rANum, null), bean(3, next("br"), null, "nosuchrole", null),
                bean(4, next("br"), next("grp"), null, null), badApp);
        assertFalse(resp.isPass());
        assertEquals(Set.of(1), resp.getPassedMap().keySet(), String.valueOf(resp.getFailedErrorMap()));
        // A passing bean gets its group id filled in from the group number.
        assertEquals(group, ok.getGroupId());
        assertTrue(resp.getFailedErrorMap().get(2).get(0).contains("已存在"));
        assertTrue(resp.getFailedErrorMap().get(3).get(0).contains("不存在"));
        assertTrue(resp.getFailedErrorMap().get(4).get(0).contains("不存在"));
        assertTrue(resp.getFailedErrorMap().get(9).get(0).contains("nosuchapp"));

        // Under OVERRIDE, the existing role given its own common role fails, and a new number
        // fails because there is nothing to override.
        resp = check(EnumsImportType.OVERRIDE, bean(5, existing, null, rANum, null), bean(6, next("br"), null, null, null));
        assertTrue(resp.getFailedErrorMap().get(5).get(0).contains("已存在相同通用角色"));
        assertTrue(resp.getFailedErrorMap().get(6).get(0).contains("不存在"));
        resp = check(EnumsImportType.OVERRIDE, bean(7, existing, null, null, pNum), bean(8, existing, null, null, value("SELECT fnumber FROM t_org_org WHERE fid = ?", s).toString()));
        assertEquals(Set.of(8), resp.getPassedMap().keySet(), String.valueOf(resp.getFailedErrorMap()));
        assertTrue(resp.getFailedErrorMap().get(7).get(0).contains("已存在相同权限控制对象"));
    }

    private static OperateOption logOption(String busiType) {
        PermLogReq log = new PermLogReq();
        log.setBusiType(busiType);
        OperateOption option = OperateOption.create();
        // The log request travels as JSON in the permLogReq option variable; the tests below find
        // the log rows by the busiType set here.
        option.setVariableValue("permLogReq", SerializationUtils.toJsonString(log));
        return option;
    }

    private static Map<String, Object> loggedDiff(long id, String busiType) throws Exception {
        String diff = (String) value("SELECT fdiff_content FROM t_perm_log WHERE fop_item_id = ? AND fbusi_type = ?", String.valueOf(id), busiType);
        // fdiff_content is stored compressed; StrUtil.uncompress restores the JSON, which is then
        // read into a map.
        return new ObjectMapper().readValue(StrUtil.uncompress(diff), Map.class);
    }

    @Test
    void saveAndDeleteHooks() throws Exception {
        String number = next("br");
        long id = add(busiRole(number));
        long u = user();
        exec("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_userbizrole"), u, id);
        DynamicObject role = BusinessDataServiceHelper.loadSingle(id, "perm_busirole");
        // Adding rB as a second common role on the loaded entity makes the save diff list rB under
        // addComRole.
        role.getDynamicObjectCollection("comroleentry").addNew().set("role", rB);
        assertTrue(OperationServiceHelper.executeOperate("save", "perm_busirole", new DynamicObject[] {role}, logOption("busirole_save")).isSuccess());
        Map<String, Object> diff = loggedDiff(id, "busirole_save");
        assertEquals(List.of(rB), ((List<Map<String, Object>>) diff.get("addComRole")).stream().map(x -> x.get("comRoleId")).collect(Collectors.toList()));
        // The user linked to the role is listed as influenced, with the id as a string.
        assertEquals(List.of(String.valueOf(u)), diff.get("influenUserIdSet"));

        // Delete takes pk values; the log keeps the number and both common roles, and the delete
        // also drops the user link and the child rows.
        assertTrue(OperationServiceHelper.executeOperate("delete", "perm_busirole", new Object[] {id}, logOption("busirole_del")).isSuccess());
        assertEquals(number, value("SELECT fop_item_number FROM t_perm_log WHERE fop_item_id = ? AND fbusi_type = 'busirole_del'", String.valueOf(id)));
        assertEquals(2, ((List<?>) loggedDiff(id, "busirole_del").get("delComRole")).size());
        assertNull(value("SELECT fid FROM t_perm_userbizrole WHERE fbizroleid = ?", id));
        for (String t : new String[] {"t_perm_bizrolecomrole", "t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizroleorg"}) {
            assertEquals(0L, count(t, id), t);
        }
    }

    private static List<String> perms(List<?> perms) {
        // Each element must be a BizRolePerm or a BizRoleDisPerm, since anything else throws
        // ClassCastException; the output keeps list order as entity/item strings.
        return perms.stream().map(x -> x instanceof BizRoleInfo.BizRolePerm ? ((BizRoleInfo.BizRolePerm) x).getEntityNum() + "/" + ((BizRoleInfo.BizRolePerm) x).getPermItemId()
                : ((BizRoleInfo.BizRoleDisPerm) x).getEntityNum() + "/" + ((BizRoleInfo.BizRoleDisPerm) x).getPermItemId()).collect(Collectors.toList());
    }

    @Test
    void permissionServiceApi() {
        PermissionService ps = ps();
        StringBuilder info = new StringBuilder();
        String number = next("br");
        long id = add(busiRole(number));
        BizRoleInfo role = ps.queryBizRoles(new QFilter("number", "=", number))[0];
        assertEquals(List.of(id, "名" + number, rA), List.of(role.getId(), role.getName(), role.getCommonRoles().get(0).getRoleId()));
        // Each org maps to its include-sub flag, as set by busiRole.
        assertEquals(Map.of(p, true, q, false), role.getBizRoleOrgs().stream().collect(Collectors.toMap(BizRoleInfo.BizRoleOrg::getOrgId, BizRoleInfo.BizRoleOrg::isIncludeSub)));
        assertEquals(List.of(e2 + "/" + VIEW), perms(ps.getBizRolePermByBizRoleId(id)));
        assertEquals(List.of(e1 + "/" + DELETE), perms(ps.getBizRoleDisPermByBizRoleId(id)));

        long direct = user(), inGroup = user(), group = DB.genLongId("t_sec_usergroup");
        exec("INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (?, ?, ?)", DB.genLongId("t_sec_usergroupstaff"), group, inGroup);
        exec("INSERT INTO t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_usrgrpbizrole"), group, id);
        // Binds direct with an empty Object array as the value for the role id.
        assertTrue(ps.userBundleBizRole(direct, Map.of(id, new Object[0]), info), info.toString());
        assertEquals(List.of(id), ps.getBizRolesByUserID(direct));
        assertEquals(List.of(id), ps.getUserBizRoles(inGroup));
        assertEquals(List.of(direct, inGroup), ps.getUsersByBizRoleNum(number));
        // Delete by id fails while users are still linked.
        assertFalse(ps.delBizRoleById(id, info));
        // Unbinding direct leaves only the group member.
        assertTrue(ps.bizRoleUnBundleUser(id, Set.of(direct), info));
        assertEquals(List.of(inGroup), ps.getUsersByBizRoleID(id));

        role.setName("新" + number);
        BizRoleInfo.CommonRole cr = new BizRoleInfo.CommonRole();
        cr.setRoleId(rB);
        role.setCommonRoles(List.of(cr));
        // Keeps one of the two orgs; the read below expects a single org.
        role.setBizRoleOrgs(List.of(role.getBizRoleOrgs().get(0)));
        assertTrue(ps.modifyBizRole(role, info), info.toString());
        BizRoleInfo changed = ps.getBizRoleInfoById(id);
        assertEquals(List.of("新" + number, rB, 1), List.of(changed.getName(), changed.getCommonRoles().get(0).getRoleId(), changed.getBizRoleOrgs().size()));
        BizRoleInfo.BizRolePerm perm = new BizRoleInfo.BizRolePerm();
        perm.setAppId(app);
        perm.setEntityNum(e1);
        perm.setPermItemId(VIEW);
        // Passing the same perm twice still yields e1 VIEW next to the existing e2 VIEW.
        assertTrue(ps.bizRoleAssignFuncPerm(id, List.of(perm, perm), true, info));
        assertEquals(Set.of(e2 + "/" + VIEW, e1 + "/" + VIEW), Set.copyOf(perms(ps.getBizRolePermByBizRoleId(id))));
        BizRoleInfo.BizRoleDisPerm dis = new BizRoleInfo.BizRoleDisPerm();
        dis.setAppId(app);
        dis.setEntityNum(e1);
        dis.setPermItemId(DELETE);
        // With false, the given e1 DELETE shielding is removed, leaving none.
        assertTrue(ps.bizRoleDisFuncPerm(id, List.of(dis), false, info));
        assertTrue(ps.getBizRoleDisPermByBizRoleId(id).isEmpty());

        BizRoleInfo copy = new BizRoleInfo();
        copy.setNumber(number);
        copy.setName("名" + next("br"));
        // A number that is already taken is refused.
        assertFalse(ps.newBizRole(copy, info));
        copy.setNumber(next("br"));
        copy.setCommonRoles(List.of(cr));
        copy.setUserType(userType);
        assertTrue(ps.newBizRole(copy, info), info.toString());
        BusiRole again = busiRole(copy.getNumber());
        // newBizRole has filled in copy's id, which the service update then targets.
        again.setId(copy.getId());
        // The type is copied from the stored row so that the update matches the role as created.
        again.setType(QueryServiceHelper.queryOne("perm_busirole", "usertype", new QFilter[] {new QFilter("id", "=", copy.getId())}).getString("usertype"));
        assertTrue(service.update(req(again)).isOk());
        // The group link is removed so that delete by number can succeed.
        exec("DELETE FROM t_perm_usrgrpbizrole WHERE fbizroleid = ?", id);
        assertTrue(ps.delBizRoleByNum(number, info), info.toString());
        assertNull(ps.getBizRoleInfoById(id));
        // A second delete of the same number fails.
        assertFalse(ps.delBizRoleByNum(number, info));
    }
}
