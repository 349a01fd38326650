/*
 * Exercises ComRoleService against the fixture host. It covers adding, updating, listing and
 * paging common roles, deleting them once nothing uses them, checking imported rows before save,
 * and the same life cycle through PermissionServiceHelper. The static helpers build requests,
 * roles, function items, data rules and admin-group entries. ComRoleHookTest and DataRuleTest
 * import them too, so changing their shape affects all three classes. host() must run first: it
 * starts the host, makes admin a super user and an administrator of group, and puts admin in the
 * context every call runs as. Tests that change the context or a parameter row restore it in a
 * finally block.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.ADDNEW;
import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.count;
import static kd.bos.permission.PermFixture.exec;
import static kd.bos.permission.PermFixture.next;
import static kd.bos.permission.PermFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.PermFixture;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.PermPageReq;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.ComRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.ComRoleDelReq;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleAssignedDimUserReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.GetComRolePageListResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Jobs F1-F8 and D7: common roles through ComRoleService and the permission service. */
class ComRoleServiceTest {
    static final ComRoleService SERVICE = new ComRoleService();
    /**
     * Set once by host(). group is the admin group new roles are placed in, and the import check
     * expects its id as the creator group.
     */
    static long admin, group;

    @BeforeAll
    static void host() {
        PermFixture.host();
        admin = PermFixture.user();
        PermFixture.superUser(admin);
        group = PermFixture.adminGroup(0, PermFixture.SUPER_TYPE);
        PermFixture.admin(admin, group);
        // Every service call in these tests runs as admin unless a test switches the context
        // itself.
        PermFixture.ctx(admin);
    }

    /**
     * All logs go under the perm_role form with the save op and button, whatever the business
     * type; tests that look a log row up later set a fresh business type.
     */
    static PermLogReq log(String busiType) {
        PermLogReq log = new PermLogReq();
        log.setBusiType(busiType);
        log.setFormIdentity("perm_role");
        log.setOp("save");
        log.setOpbtn("save");
        log.setInterfaceMethod("ComRoleServiceTest");
        return log;
    }

    static ComRoleAddOrUpdateReq req(ComRole... roles) {
        ComRoleAddOrUpdateReq req = new ComRoleAddOrUpdateReq();
        req.setComRoleList(new ArrayList<>(List.of(roles)));
        // Each add or update request logs as comrole_save; the tests that use it check only the
        // result, not that log row.
        req.setPermLogReq(log("comrole_save"));
        return req;
    }

    /**
     * The change range names which parts of the role the request carries. A part named in the
     * range but left null is cleared, as the update in addsUpdatesAndListsRoles shows for rule
     * properties and admin groups.
     */
    static ComRole role(String id, String... range) {
        ComRole role = new ComRole();
        role.setId(id);
        role.setChangeRangeSet(Set.of(range));
        return role;
    }

    /**
     * A function item on the fixture app and bill; only the item id varies between callers.
     */
    static PermItem item(String itemId) {
        PermItem item = new PermItem();
        item.setAppId(APP);
        item.setEntityNumber(BILL);
        item.setPermItemId(itemId);
        return item;
    }

    /**
     * Inserts a type '1' data rule on the test app and bill straight into the table, numbered with
     * next("dr"), and returns its generated id.
     */
    static long rule() {
        long id = DB.genLongId("t_perm_datarule");
        exec("INSERT INTO t_perm_datarule (fid, fnumber, fbizappid, fentitynum, ftype) VALUES (?, ?, ?, ?, '1')", id, next("dr"), APP, BILL);
        return id;
    }

    /**
     * A new-model data rule entry tying the rule to VIEW of the test bill.
     */
    static NewDrPerm dr(long ruleId) {
        NewDrPerm dr = new NewDrPerm();
        dr.setAppId(APP);
        dr.setEntityNumber(BILL);
        dr.setPermItemId(VIEW);
        dr.setDataRuleId(ruleId);
        return dr;
    }

    /**
     * A property data rule entry: the rule applies to the org property, whose values are bos_org
     * records.
     */
    static NewDrPrPerm drPr(long ruleId) {
        NewDrPrPerm dr = new NewDrPrPerm();
        dr.setAppId(APP);
        dr.setEntityNumber(BILL);
        dr.setPropKey("org");
        dr.setPropEntNum("bos_org");
        dr.setDataRuleId(ruleId);
        return dr;
    }

    /**
     * Fills in number and name, adds the role as the context user, and returns the single id found
     * in the result data. A failed add stops the test with the service's message. The number is
     * set on the passed object, so callers can read it back afterwards.
     */
    static String newRole(ComRole role) {
        role.setNumber(next("cr"));
        role.setName("角色" + role.getNumber());
        PermResult result = SERVICE.add(req(role));
        assertTrue(result.isOk(), result.getMsg());
        return ((Set<String>) result.getData()).iterator().next();
    }

    /**
     * A field permission on the bill's number field, with the given string stored as the detail's
     * control mode.
     */
    static FieldPerm field(String mode) {
        FieldPerm field = new FieldPerm();
        field.setAppId(APP);
        field.setEntityNumber(BILL);
        field.setFieldName("number");
        field.setControlMode(mode);
        return field;
    }

    /**
     * Only the admin group id is set, as a string; no entry id is given.
     */
    static ComRoleAdminGrp grp(long groupId) {
        ComRoleAdminGrp grp = new ComRoleAdminGrp();
        grp.setAdminGroupId(String.valueOf(groupId));
        return grp;
    }

    @Test
    void addsUpdatesAndListsRoles() {
        // Two rules, so the update can swap r1 for r2.
        long r1 = rule(), r2 = rule();
        // All five ranges in one add; the two function items must yield two detail rows.
        ComRole role = role(null, "base", "func", "field", "newdr", "admingroup");
        role.setUseScope("1");
        role.setFuncPermSet(Set.of(item(VIEW), item(ADDNEW)));
        role.setFieldPermSet(Set.of(field("1")));
        role.setNewDrPermSet(Set.of(dr(r1)));
        role.setNewDrPrPermSet(Set.of(drPr(r1)));
        role.setComRoleAdminGrpSet(Set.of(grp(group)));
        String id = newRole(role);
        assertEquals(2, count("SELECT COUNT(*) FROM t_perm_rolepermdetial WHERE froleid = ?", id));
        assertEquals("1", value("SELECT d.fcontrolmode FROM t_perm_rolefieldperm r JOIN t_perm_fieldpermdetail d ON d.fid = r.ffieldpermid WHERE r.froleid = ?", id));
        assertEquals(r1, value("SELECT fdataruleid FROM t_perm_roledatarule WHERE froleid = ?", id));
        assertEquals(r1, value("SELECT fdataruleid FROM t_perm_roledatarule_prop WHERE froleid = ?", id));
        assertEquals(group, value("SELECT fusergroupid FROM t_perm_admingrouprole WHERE froleid = ?", id));

        // The update names newdr and admingroup but sets neither rule properties nor admin groups,
        // so both are cleared, as the zero counts below show. Meanwhile the items shrink to VIEW
        // and the field mode becomes 2.
        ComRole change = role(id, "func", "field", "newdr", "admingroup");
        change.setFuncPermSet(Set.of(item(VIEW)));
        change.setFieldPermSet(Set.of(field("2")));
        change.setNewDrPermSet(Set.of(dr(r2)));
        PermResult result = SERVICE.update(req(change));
        assertTrue(result.isOk(), result.getMsg());
        assertEquals(VIEW, value("SELECT fitemid FROM t_perm_rolepermdetial WHERE froleid = ?", id));
        assertEquals("2", value("SELECT d.fcontrolmode FROM t_perm_rolefieldperm r JOIN t_perm_fieldpermdetail d ON d.fid = r.ffieldpermid WHERE r.froleid = ?", id));
        assertEquals(r2, value("SELECT fdataruleid FROM t_perm_roledatarule WHERE froleid = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM t_perm_roledatarule_prop WHERE froleid = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM t_perm_admingrouprole WHERE froleid = ?", id));

        GetComRoleListReq listReq = new GetComRoleListReq();
        listReq.setComRoleIdSet(Set.of(id));
        listReq.setQueryRangeSet(Set.of("func"));
        // Only the func range is asked for, so the listed role has its items with their numbers
        // filled in while its data rules stay null.
        ComRole listed = SERVICE.getList(listReq).getList().get(0);
        assertEquals("view", listed.getFuncPermSet().iterator().next().getPermItemNumber());
        assertNull(listed.getNewDrPermSet(), "only the asked range is read");
        // Page 2 of size 1 over two roles: the total count is 2 and the page holds one row.
        PermPageReq page = new PermPageReq();
        page.setPageNo(2);
        page.setPageSize(1);
        listReq.setComRoleIdSet(Set.of(id, newRole(role(null, "base"))));
        GetComRolePageListResp resp = SERVICE.getPageList(listReq, page);
        assertEquals(2, resp.getTotalCount());
        assertEquals(1, resp.getRows().size());

        // Looking the range up by number returns the role that carries that number.
        assertEquals(id, ComRoleService.getAdminGroupRoleRangeMap(Set.of(listed.getNumber()), "number").get(listed.getNumber()).iterator().next().getId());
        ComRole dup = role(null, "base");
        dup.setNumber(listed.getNumber());
        // A second role with an existing number is refused by an exception rather than a failed
        // result.
        assertTrue(assertThrows(RuntimeException.class, () -> SERVICE.add(req(dup))).getMessage().contains("编码"));
        // Marking the role as preset makes even a base-info update throw.
        exec("UPDATE t_perm_role SET fissystem = '1' WHERE fid = ?", id);
        ComRole preset = role(id, "base");
        preset.setName(next("n"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> SERVICE.update(req(preset)));
        assertTrue(e.getMessage().contains("预置"), e.getMessage());
    }

    /** The old data-rule model: one rule set per role and one header per app and entity, shared by both rule kinds. */
    @Test
    void keepsOldModelRulesUnderOneHeader() {
        // Switches to the old model by setting the new-model parameter to 0; the finally block
        // deletes the row so the default applies to later tests.
        exec("MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enableRoleDataRuleNewModel', '0')");
        try {
            long r1 = rule();
            // The second property rule differs only in entity, so it needs a header of its own.
            NewDrPrPerm other = drPr(r1);
            other.setEntityNumber(PermFixture.NODIM);
            ComRole role = role(null, "base", "newdr");
            role.setNewDrPermSet(Set.of(dr(r1)));
            role.setNewDrPrPermSet(Set.of(drPr(r1), other));
            String id = newRole(role);
            // The checks count through nested sub-selects. The role has one rule set, and that set
            // has two headers, one per entity. The plain rule sits in a single entry, and the two
            // property rules are split between the headers.
            assertEquals(1, count("SELECT COUNT(*) FROM t_perm_roledatarules WHERE froleid = ?", id));
            String sets = "(SELECT fdatarulesid FROM t_perm_roledatarules WHERE froleid = ?)";
            assertEquals(2, count("SELECT COUNT(*) FROM t_perm_datarules_entry WHERE fid IN " + sets, id), "a header per app and entity");
            String headers = "(SELECT fdataruleid FROM t_perm_datarules_entry WHERE fid IN " + sets + ")";
            assertEquals(1, count("SELECT COUNT(*) FROM t_perm_datarule_entry WHERE fid IN " + headers, id));
            assertEquals(2, count("SELECT COUNT(*) FROM t_perm_datarule_prop WHERE fid IN " + headers, id));

            // The update keeps the plain rule and only the property rule on the other entity, so
            // one property row remains.
            ComRole change = role(id, "newdr");
            change.setNewDrPermSet(Set.of(dr(r1)));
            change.setNewDrPrPermSet(Set.of(other));
            PermResult result = SERVICE.update(req(change));
            assertTrue(result.isOk(), result.getMsg());
            assertEquals(1, count("SELECT COUNT(*) FROM t_perm_datarule_prop WHERE fid IN " + headers, id));
        } finally {
            exec("DELETE FROM t_perm_param WHERE fkey = 'enableRoleDataRuleNewModel'");
        }
    }

    static ComRoleDelReq delReq(String id) {
        ComRoleDelReq req = new ComRoleDelReq();
        req.setRoleIdSet(Set.of(id));
        req.setPermLogReq(log("comrole_del"));
        return req;
    }

    /**
     * Runs a delete that must throw and returns its message, so the caller can check the reason it
     * was refused.
     */
    static String refusal(String id) {
        return assertThrows(RuntimeException.class, () -> SERVICE.del(delReq(id))).getMessage();
    }

    @Test
    void deletesRolesNotInUse() {
        ComRole role = role(null, "base", "func");
        role.setFuncPermSet(Set.of(item(VIEW)));
        String id = newRole(role);
        long user = PermFixture.user();
        // The assignment puts the role in use; getAssignedDimUser finds the user whether the
        // dimension type is given as the bos_org entity or as DIM_ORG.
        PermFixture.assign(user, PermFixture.root, id, false);
        GetComRoleAssignedDimUserReq assigned = new GetComRoleAssignedDimUserReq();
        assigned.setRoleId(id);
        assigned.setDimType("bos_org");
        assertEquals(user, SERVICE.getAssignedDimUser(assigned).getDimUserList().get(0).getUserId());
        assigned.setDimType("DIM_ORG");
        assertEquals(user, SERVICE.getAssignedDimUser(assigned).getDimUserList().get(0).getUserId());
        // Each refusal is checked and its cause removed before the next: a user assignment, a
        // business role link (whose message names the business role number), the disabled state
        // and the preset flag.
        assertTrue(refusal(id).contains("分配给用户"));
        exec("DELETE FROM t_perm_userrole WHERE froleid = ?", id);

        long bizRole = DB.genLongId("t_perm_bizrole"), entry = DB.genLongId("t_perm_bizrolecomrole");
        String bizNumber = next("br");
        exec("INSERT INTO t_perm_bizrole (fid, fnumber) VALUES (?, ?)", bizRole, bizNumber);
        exec("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (?, ?, ?)", entry, bizRole, id);
        assertTrue(refusal(id).contains(bizNumber));
        exec("DELETE FROM t_perm_bizrolecomrole WHERE fentryid = ?", entry);

        ComRoleEnableChangeReq disable = new ComRoleEnableChangeReq();
        disable.setRoleIdSet(Set.of(id));
        disable.setPermLogReq(log("comrole_disable"));
        assertTrue(SERVICE.enableChange(disable).isOk());
        assertEquals("0", value("SELECT fenable FROM t_perm_role WHERE fid = ?", id));
        assertTrue(refusal(id).contains("禁用"));
        // Re-enabling and marking preset in one statement leaves the preset flag as the only
        // cause.
        exec("UPDATE t_perm_role SET fenable = '1', fissystem = '1' WHERE fid = ?", id);
        assertTrue(refusal(id).contains("预置"));
        exec("UPDATE t_perm_role SET fissystem = '0' WHERE fid = ?", id);

        ComRoleDelReq del = delReq(id);
        // A fresh business type, so the count below finds exactly the one log row this delete
        // writes.
        del.getPermLogReq().setBusiType(next("comrole_del"));
        assertTrue(SERVICE.del(del).isOk());
        assertEquals(0, count("SELECT COUNT(*) FROM t_perm_role WHERE fid = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM t_perm_rolepermdetial WHERE froleid = ?", id));
        assertEquals(1, count("SELECT COUNT(*) FROM t_perm_log WHERE fbusi_type = ?", del.getPermLogReq().getBusiType()));
    }

    /** Job F1-F3: a caller without the items bound to perm_role is refused; one holding the delete item may delete. */
    @Test
    void refusesCallersWithoutTheRoleItems() {
        String id = newRole(role(null, "base"));
        long plain = PermFixture.user();
        // A user with no roles becomes the context; the finally block puts admin back for the
        // other tests.
        PermFixture.ctx(plain);
        try {
            ComRole one = role(null, "base");
            one.setNumber(next("cr"));
            one.setName(one.getNumber());
            // add fails with this exact message, enableChange and del fail with messages naming
            // their item, and the role stays enabled.
            assertEquals("无“通用角色”的“新增”权限，请联系管理员。", assertThrows(RuntimeException.class, () -> SERVICE.add(req(one))).getMessage());
            ComRoleEnableChangeReq disable = new ComRoleEnableChangeReq();
            disable.setRoleIdSet(Set.of(id));
            disable.setPermLogReq(log("comrole_disable"));
            assertTrue(assertThrows(RuntimeException.class, () -> SERVICE.enableChange(disable)).getMessage().contains("禁用"));
            assertTrue(refusal(id).contains("“删除”权限"));
            assertEquals("1", value("SELECT fenable FROM t_perm_role WHERE fid = ?", id));
            // An app role on perm_role with the DELETE item, assigned at the root org, is what
            // lets the same user delete.
            PermFixture.assign(plain, PermFixture.root, PermFixture.appRole("18XSXYEL8//U", "perm_role", PermFixture.DELETE), false);
            assertTrue(SERVICE.del(delReq(id)).isOk());
        } finally {
            PermFixture.ctx(admin);
        }
    }

    /** Each role of one request is diffed against what is stored for its own change range. */
    @Test
    void updatesRolesOfDifferentRangesTogether() {
        String a = newRole(role(null, "base")), b = newRole(role(null, "base"));
        ComRole renamed = role(a, "base");
        renamed.setName(next("n"));
        ComRole granted = role(b, "func");
        granted.setFuncPermSet(Set.of(item(VIEW)));
        // One request carries a base-only change for a and a func-only change for b; each is
        // applied within its own range.
        assertTrue(SERVICE.update(req(renamed, granted)).isOk());
        assertEquals(renamed.getName(), value("SELECT fname FROM t_perm_role_l WHERE fid = ?", a));
        assertEquals(VIEW, value("SELECT fitemid FROM t_perm_rolepermdetial WHERE froleid = ?", b));
    }

    static ComRoleImportBean bean(int line, String number, String name) {
        ComRoleImportBean bean = new ComRoleImportBean();
        bean.setLineNum(line);
        bean.setNumber(number);
        bean.setName(name);
        return bean;
    }

    /**
     * The map is keyed by line number as a string, in argument order, and all rows are checked as
     * new imports.
     */
    static PermCheckResp check(boolean failFast, ComRoleImportBean... beans) {
        PermBeforeSaveCheckReq<ComRoleImportBean> req = new PermBeforeSaveCheckReq<>();
        Map<String, ComRoleImportBean> map = new LinkedHashMap<>();
        for (ComRoleImportBean bean : beans) {
            map.put(String.valueOf(bean.getLineNum()), bean);
        }
        req.setNeedCheckBeanMap(map);
        req.setEnumsImportType(EnumsImportType.NEW);
        req.setFailFast(failFast);
        return SERVICE.beforeSaveCheck(req);
    }

    @Test
    void checksImportedRoles() {
        ComRoleImportBean good = bean(1, next("cr"), next("n"));
        good.setEnable("1");
        good.setUseScope("0");
        ComRole stored = role(null, "base");
        newRole(stored);
        // Row 2 repeats a stored number and names an unknown business domain; both appear in its
        // error, so a row's check gathers more than its first error.
        ComRoleImportBean bad = bean(2, stored.getNumber(), next("n"));
        bad.setBizDomainNumber("nosuchapp");
        // Row 3 has neither number nor name; with failFast off all three rows are checked and only
        // row 1 passes.
        PermCheckResp resp = check(false, good, bad, bean(3, null, null));
        assertFalse(resp.isPass());
        assertEquals(Set.of(1), resp.getPassedMap().keySet());
        // The check also fills the creator admin group on a passing row, here group for admin.
        assertEquals(String.valueOf(group), good.getCreateAdminGrp(), "the user's admin group with the smallest number");
        assertTrue(resp.getFailedErrorMap().get(2).toString().contains("nosuchapp"));
        assertTrue(resp.getFailedErrorMap().get(2).toString().contains(stored.getNumber()));
        assertTrue(resp.getFailedErrorMap().get(3).toString().contains("编码、名称不能为空"), resp.getFailedErrorMap().toString());

        // With failFast on and just the good row, the whole check passes.
        resp = check(true, good);
        assertTrue(resp.isPass());
        assertEquals(Set.of(1), resp.getPassedMap().keySet(), "a row passing with failFast is passed too");
    }

    /** Job D7: common roles kept through the permission service as the host reaches it. */
    @Test
    void keepsRolesThroughThePermissionService() {
        RoleInfo info = new RoleInfo();
        info.setNumber(next("cr"));
        info.setName("D7");
        info.setEnable(true);
        StringBuilder msg = new StringBuilder();
        // The helper reports through a boolean and the message buffer, and sets the new role's id
        // on info.
        assertTrue(PermissionServiceHelper.newRole(info, msg), msg.toString());
        String id = info.getId();
        // held through a business role, and in an admin group's range
        long u = PermFixture.user(), bizRole = DB.genLongId("t_perm_bizrole");
        // Only the link rows are written, no t_perm_bizrole row, and that suffices for
        // getRolesByUser to reach the role through u below.
        exec("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_bizrolecomrole"), bizRole, id);
        exec("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_userbizrole"), u, bizRole);
        exec("INSERT INTO t_perm_admingrouprole (fid, fusergroupid, froleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_admingrouprole"), group, id);
        RoleInfo same = new RoleInfo();
        same.setNumber(info.getNumber());
        same.setName("D7");
        // A second role with the same number is refused.
        assertFalse(PermissionServiceHelper.newRole(same, msg));
        // The true call adds VIEW and ADDNEW; the false call then takes VIEW away, leaving ADDNEW.
        assertTrue(PermissionServiceHelper.roleAssignFuncPerm(id, Map.of(APP, Map.of(BILL, List.of(VIEW, ADDNEW))), true, msg));
        assertTrue(PermissionServiceHelper.roleAssignFuncPerm(id, Map.of(APP, Map.of(BILL, List.of(VIEW))), false, msg));
        assertEquals(ADDNEW, value("SELECT fitemid FROM t_perm_rolepermdetial WHERE froleid = ?", id));
        info.setName("D7改");
        assertTrue(PermissionServiceHelper.modifyRole(info, msg), msg.toString());
        RoleInfo[] found = PermissionServiceHelper.queryRoles(new QFilter("id", "=", id));
        assertEquals("D7改", found[0].getName());
        assertEquals(Set.of(id), PermFixture.ps().getRolesByUser(u));
        // Deleting also drops the function items, the role as reached through the user's business
        // role, and the admin-group row.
        assertTrue(PermissionServiceHelper.deleteRole(info, msg));
        assertEquals(0, PermissionServiceHelper.queryRoles(new QFilter("id", "=", id)).length);
        assertEquals(0, count("SELECT COUNT(*) FROM t_perm_rolepermdetial WHERE froleid = ?", id));
        assertEquals(Set.of(), PermFixture.ps().getRolesByUser(u));
        assertEquals(0, count("SELECT COUNT(*) FROM t_perm_admingrouprole WHERE froleid = ?", id));
    }
}
