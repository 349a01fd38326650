/*
 * Tests the permission service's function checks: single and batch checks, the order in which a
 * check's rules decide, the orgs and objects reported as permitted, and how sub-org inclusion,
 * frozen or disabled orgs and assignment time windows change the answers. The class setup builds a
 * shared org tree of a and b under root, with a1 under a. Each test adds its own users and roles,
 * so tests do not see each other's grants. Results come back as ints (1 or 0), PermResult objects,
 * id lists or item-to-boolean maps, depending on the method.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.ADDNEW;
import static kd.bos.permission.PermFixture.SYS;
import static kd.bos.permission.PermFixture.SYSAPP;
import static kd.bos.permission.PermFixture.appRole;
import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.DELETE;
import static kd.bos.permission.PermFixture.FREE;
import static kd.bos.permission.PermFixture.MODIFY;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.ORG_TYPE;
import static kd.bos.permission.PermFixture.SUPER_TYPE;
import static kd.bos.permission.PermFixture.adminGroup;
import static kd.bos.permission.PermFixture.assign;
import static kd.bos.permission.PermFixture.bizOrg;
import static kd.bos.permission.PermFixture.ps;
import static kd.bos.permission.PermFixture.role;
import static kd.bos.permission.PermFixture.root;
import static kd.bos.permission.PermFixture.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.permission.PermFixture;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Jobs D1, D2, D3: function checks, permitted orgs and objects, batch and per-form checks. */
class FunctionPermissionTest {
    /**
     * View id passed to the org-list calls; it is the same value the frozen-structure update
     * matches in fviewid.
     */
    private static final String BIZ = "15";
    /**
     * Set once in host() and read by every test; a1 is a child of a, and b is unrelated to a.
     */
    static long a, a1, b;

    @BeforeAll
    static void host() {
        PermFixture.host();
        a = bizOrg(root);
        a1 = bizOrg(a);
        b = bizOrg(root);
    }

    @Test
    void checksFunctionPermission() {
        long u = user(), other = user();
        // The trailing true lets the grant on a reach its sub-org a1; the d and d1 case in
        // grantsFollowOrgsViewsAndTime shows that false does not.
        assign(u, a, role(BILL, VIEW, ADDNEW), true);
        assertTrue(PermissionServiceHelper.checkPermission(u, APP, BILL, VIEW));
        assertFalse(PermissionServiceHelper.checkPermission(u, APP, BILL, MODIFY));
        assertTrue(ps().hasSpecificPerm(u, null, BILL, VIEW), "no app: every app the entity is checked in");
        assertEquals(1, ps().checkPermission(u, a1, APP, BILL, VIEW), "a sub-org of the grant");
        assertEquals(0, ps().checkPermission(u, b, APP, BILL, VIEW));
        // The list passes when any of its orgs passes: b gives 0 but a1 gives 1, so the result is
        // 1.
        assertEquals(1, ps().checkPermission(u, "DIM_ORG", List.of(b, a1), APP, BILL, VIEW));
        assertEquals(1, ps().checkFunctionPermission(u, a1, BILL, VIEW), "no app: every app the entity is checked in");
        assertEquals(0, ps().checkPermission(u, "bos_org", Map.of(b, "15"), APP, BILL, VIEW, true));
        // other has no grant at all, so the request check fails with a message.
        PermResult denied = ps().checkPermission(new CheckPermissionReq(other, null, APP, BILL, VIEW));
        assertFalse(denied.isOk());
        assertTrue(denied.getMsg().contains("业务单元"), denied.getMsg());
    }

    @Test
    void checkRulesInOrder() {
        long s = user(), none = user();
        PermFixture.superUser(s);
        // The super user passes even for an item that does not exist, so this rule is tried before
        // the item is validated.
        assertTrue(ps().checkPermission(new CheckPermissionReq(s, null, APP, BILL, "nosuchitem")).isOk(), "a super user before anything");
        // An entity that binds no permission item lets a user with no grants pass.
        assertTrue(ps().checkPermission(new CheckPermissionReq(none, null, APP, FREE, VIEW)).isOk(), "an entity binding no item");
        PermResult invalid = ps().checkPermission(new CheckPermissionReq(none, null, APP, BILL, "nosuchitem"));
        assertTrue(invalid.getMsg().contains("nosuchitem"), invalid.getMsg());

        long top = user(), org = user();
        PermFixture.admin(top, adminGroup(0, SUPER_TYPE));
        PermFixture.admin(org, adminGroup(0, ORG_TYPE));
        // A super-type admin passes on the admin check alone, while an org-type admin fails until
        // he is granted a system-app role on b.
        assertTrue(ps().checkPermission(new CheckPermissionReq(top, null, SYSAPP, SYS, VIEW)).isOk(), "admin 10: the admin check decides");
        assertFalse(ps().checkPermission(new CheckPermissionReq(org, null, SYSAPP, SYS, VIEW)).isOk());
        assign(org, b, appRole(SYSAPP, SYS, VIEW), false);
        assertTrue(ps().checkPermission(new CheckPermissionReq(org, null, SYSAPP, SYS, VIEW)).isOk(), "admin 20: on to his own grants");

        // an org admin's range joins his own grants, afresh on every call
        long ranged = user(), group = adminGroup(adminGroup(0, SUPER_TYPE), ORG_TYPE);
        PermFixture.admin(ranged, group);
        PermFixture.exec("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (?, ?, ?, ?, ?)",
                DB.genLongId("t_perm_admingroupfunperm"), group, SYSAPP, SYS, VIEW);
        PermFixture.adminRange(group, "bizunit", a);
        assign(ranged, b, appRole(SYSAPP, SYS, VIEW), false);
        List<Long> charged = ps().getAdminChargeOrgAndBizUnit(ranged).getHasPermOrgs();
        // Run twice so a result cached by the first call cannot change the second; the expected
        // list holds the own grant b, then the ranged org a, in that order.
        for (int i = 0; i < 2; i++) {
            assertEquals(List.of(b, a), ps().getHasPermDimObjs(ranged, SYSAPP, SYS, VIEW).getHasPermDimObjs());
            assertEquals(charged, ps().getAdminChargeOrgAndBizUnit(ranged).getHasPermOrgs());
        }
    }

    @Test
    void grantsFollowOrgsViewsAndTime() {
        // adminOnly is made with org(root, 1) and gets only a plain assignment.
        long c = bizOrg(root), c1 = bizOrg(c), c2 = bizOrg(c), d = bizOrg(root), d1 = bizOrg(d), adminOnly = PermFixture.org(root, 1);
        long u = user(), later = user();
        String r = role(BILL, VIEW, ADDNEW);
        assign(u, c, r, true);
        assign(u, d, r, false);
        assign(u, adminOnly, r, false);
        assertEquals(0, ps().checkPermission(u, d1, APP, BILL, VIEW), "no sub-orgs");
        assertEquals(1, ps().checkPermission(u, adminOnly, "15", APP, BILL, VIEW), "view 15 is no view: no filter by view");

        // Freezes c1 in view 15, then disables c2 and clears its administrative flag.
        PermFixture.exec("UPDATE t_org_structure SET fisfreeze = '1' WHERE fviewid = 15 AND forgid = ?", c1);
        PermFixture.exec("UPDATE t_org_org SET fenable = '0', fisadministrative = '0' WHERE fid = ?", c2);
        // Both stay in the VIEW list, but ADDNEW excludes them.
        assertTrue(ps().getAllPermOrgs(u, BIZ, APP, BILL, VIEW).getHasPermOrgs().containsAll(List.of(c1, c2)));
        List<Long> addNew = ps().getAllPermOrgs(u, BIZ, APP, BILL, ADDNEW).getHasPermOrgs();
        assertTrue(addNew.contains(c) && !addNew.contains(c1) && !addNew.contains(c2), "frozen and disabled orgs cannot take new bills");

        long day = 86400000L, now = System.currentTimeMillis();
        // later holds c from tomorrow to the day after, and holds d from yesterday to tomorrow, so
        // only d is in force now.
        assign(later, c, r, false, new Date(now + day), new Date(now + 2 * day));
        assign(later, d, r, false, new Date(now - day), new Date(now + day));
        assertEquals(List.of(d), ps().getAllPermOrgs(later, BIZ, APP, BILL, VIEW).getHasPermOrgs(), "only the assignment in force");
    }

    @Test
    void whatARoleGivesCountsFromItsStart() throws InterruptedException {
        long o = bizOrg(root), u = user();
        String r = role(BILL, VIEW), menu = PermFixture.next("m");
        DataRuleTest.ruleOn(r, DataRuleTest.rule(BILL, "number = 'x'"));
        FieldOpRuleTest.fieldPerm(r, BILL, "number", "10");
        PermFixture.exec("INSERT INTO t_meta_appmenu (fid, fappid, fformid) VALUES (?, 'perm_testapp', ?)", menu, BILL);
        // The assignment starts one second ahead, so every call before the sleep sees a role that
        // is not yet in force.
        long start = System.currentTimeMillis() + 1000;
        assign(u, o, r, false, new Date(start), new Date(start + 86400000L));
        assertFalse(ps().getUserBizApps(u).contains(APP));
        assertFalse(ps().getUserOrgs(u).contains(o));
        // The menu entry bound to BILL in the test app is reported as not permitted while the role
        // is pending.
        assertTrue(ps().getUserNoPermMenuByBatchApp(u, Set.of(APP)).get(APP).contains(menu));
        assertNull(ps().getDataRuleWithoutDim(u, APP, BILL, VIEW, List.of(o)));
        assertNull(ps().getDataPermission(u, APP, BILL));
        assertNull(ps().getFieldControlRules(u, APP, BILL).getDimObjRules().get(o));
        // Sleeps until the start time has passed, plus a 50 ms margin; Math.max keeps the argument
        // at zero or above, because Thread.sleep rejects a negative value.
        Thread.sleep(Math.max(0, start - System.currentTimeMillis()) + 50);
        PermFixture.ctx(1L);
        assertTrue(ps().getUserBizApps(u).contains(APP));
        assertTrue(ps().getUserOrgs(u).contains(o));
        assertFalse(ps().getUserNoPermMenuByBatchApp(u, Set.of(APP)).getOrDefault(APP, Set.of()).contains(menu));
        // After the start time the role's data rule, data permission and field permission all
        // apply.
        assertTrue(null != ps().getDataRuleWithoutDim(u, APP, BILL, VIEW, List.of(o)), "the role's data rule holds");
        assertTrue(null != ps().getDataPermission(u, APP, BILL), "and its data permission");
        assertEquals(Set.of("number"), ps().getFieldControlRules(u, APP, BILL).getDimObjRules().get(o).getCanNotReadFields());
    }

    @Test
    void listsPermittedOrgsAndObjects() {
        long u = user();
        assign(u, a, role(BILL, VIEW, ADDNEW), true);
        assign(u, b, appRole(SYSAPP, SYS, VIEW), false);
        // The sub-org flag on the grant puts a1 next to a in every form of the org list.
        assertEquals(Set.of(a, a1), Set.copyOf(ps().getAllPermOrgs(u, APP, BILL, VIEW).getHasPermOrgs()));
        assertEquals(Set.of(a, a1), Set.copyOf(ps().getAllPermOrgs(u, BIZ, APP, BILL, VIEW, true).getHasPermOrgs()));
        assertEquals(Set.of(a, a1), Set.copyOf(ps().getAllPermissionOrgs(u, APP, BILL, VIEW)));
        assertEquals(Set.of(a, a1), Set.copyOf(ps().getAuthorizedBizOrg(u, BIZ, APP, BILL, VIEW).getHasPermOrgs()));
        assertEquals(Set.of(a, a1), Set.copyOf(ps().getHasPermDimObjs(u, APP, BILL, VIEW).getHasPermDimObjs()));
        assertEquals(Set.of(a, a1), Set.copyOf(ps().getAppointFieldPermOrgs(u, APP, BILL, VIEW, "org").getHasPermOrgs()));
        // number is not an org field, so the result reports permission on all orgs.
        assertTrue(ps().getAppointFieldPermOrgs(u, APP, BILL, VIEW, "number").hasAllOrgPerm(), "a field that is no org field");
        // With a null app the SYS entity resolves to its system-app grant, which covers b only.
        DimensionPermOrgResult dims = ps().getAllPermDimObj(u, null, SYS, VIEW);
        assertEquals(List.of(b), dims.getMainDimension().getHasPermOrgs(), "the system app's grant");
        // The user-wide lists join all apps: a and a1 from the test app, plus b from the system
        // app.
        assertEquals(Set.of(a, a1, b), Set.copyOf(ps().getUserHasPermOrgs(u).getHasPermOrgs()));
        assertEquals(Set.of(a, a1, b), Set.copyOf(ps().getUserHasPermDimObjs(u, "DIM_ORG").getHasPermDimObjs()));
        assertEquals(Set.of(a, a1), Set.copyOf(ps().getHasPermDimObjs(u, APP, "bos_org").getHasPermDimObjs()));
        assertEquals(Set.of(a, a1, b), Set.copyOf(ps().getUserOrgs(u)));
    }

    @Test
    void checksInBatchAndPerForm() {
        long u = user(), none = user();
        assign(u, a, role(BILL, VIEW, ADDNEW), true);
        // in carries a1, inside the grant; out carries b, outside it.
        CheckDimObjParam in = param(1L, a1), out = param(2L, b);
        // The batch returns the params that fail, the same whether or not the app is given.
        assertEquals(List.of(out), ps().checkPermissionBatch(u, APP, BILL, VIEW, List.of(in, out)));
        assertEquals(List.of(out), ps().checkPermissionBatch(u, null, BILL, VIEW, List.of(in, out)));
        // null, not a list of all params, when the user has no permitted org at all.
        assertNull(ps().checkPermissionBatch(none, APP, BILL, VIEW, List.of(in)), "no permitted org at all");
        // perm_testuseorg: the assist dimension (org) is of another view than the main one (useorg)
        String useOrg = "perm_testuseorg";
        assign(u, a, role(useOrg, VIEW), false);
        // The param on a passes under the use-org entity, so only out comes back.
        assertEquals(List.of(out), ps().checkPermissionBatch(u, APP, useOrg, VIEW, List.of(param(1L, a), out)), "no assist org");
        assertEquals(Map.of(VIEW, true, ADDNEW, true, MODIFY, false, DELETE, false), ps().getHasPermItems(u, APP, BILL));
        assertEquals(ps().getHasPermItems(u, APP, BILL), ps().getListViewHasPermBtnList(u, APP, BILL));
        assertEquals(ps().getHasPermItems(u, APP, BILL), ps().getMultiPermItemInfos(u, APP, BILL));
        // With b and a1 given, the items follow a1's grant; with b and 0L, every item is false.
        assertEquals(Map.of(VIEW, true, ADDNEW, true, MODIFY, false, DELETE, false), ps().getBillViewHasPermBtnList(u, b, a1, APP, BILL));
        assertEquals(Map.of(VIEW, false, ADDNEW, false, MODIFY, false, DELETE, false), ps().getHasPermItems(u, b, 0L, APP, BILL));
        // This call takes no org and no app, and answers only the items asked for.
        assertEquals(Map.of(VIEW, true, MODIFY, false), ps().checkMultiPermItemInfos(u, BILL, Set.of(VIEW, MODIFY)));
        PermFixture.exec("INSERT INTO t_perm_alluserappent (fid, fappid, fentitynum) VALUES (?, ?, ?)", DB.genLongId("t_perm_alluserappent"), APP, FREE);
        // Once the row is inserted, the map lists FREE under the test app.
        assertTrue(ps().getCheckPermAllUserAppEntMap().get(APP).contains(FREE));
    }

    /**
     * Builds a batch param from an object id and the org it is checked on.
     */
    private static CheckDimObjParam param(Object id, long org) {
        CheckDimObjParam p = new CheckDimObjParam();
        p.setId(id);
        p.setDimensionOrg(org);
        return p;
    }
}
