/*
 * Assigns roles to users on orgs and removes them again, through several entry points: maps keyed
 * by org or by user, and request objects that also write a permission log. Results are checked in
 * the stored t_perm_userrole rows, in permission checks derived from them, and in lookups over
 * roles, business roles, apps and menus. count and value read the tables directly, so assertions
 * see what was written. Where a test inserts rows with exec, CacheMrg.clearAllCache() runs before
 * the service is asked, so cached answers do not hide those rows.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.ADDNEW;
import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.FREE;
import static kd.bos.permission.PermFixture.NODIM;
import static kd.bos.permission.PermFixture.SYSAPP;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.assign;
import static kd.bos.permission.PermFixture.bizOrg;
import static kd.bos.permission.PermFixture.count;
import static kd.bos.permission.PermFixture.exec;
import static kd.bos.permission.PermFixture.ps;
import static kd.bos.permission.PermFixture.role;
import static kd.bos.permission.PermFixture.root;
import static kd.bos.permission.PermFixture.user;
import static kd.bos.permission.PermFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.permission.PermFixture;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;

/** Jobs D5, D6, D11: roles assigned to users on orgs, role lookups, apps and menus. */
class RoleAssignmentTest {

    @BeforeAll
    static void host() {
        PermFixture.host();
    }

    /**
     * Assignment rows of the role for the user, counted over every org and dimension.
     */
    private static long rows(String roleId, long userId) {
        return count("SELECT COUNT(1) FROM t_perm_userrole WHERE froleid = ? AND fuserid = ?", roleId, userId);
    }

    @Test
    void assignsAndRemovesRoles() {
        long o = bizOrg(root), o2 = bizOrg(root), u = user(), v = user();
        String r = role(BILL, VIEW);
        // Users and the include-sub flag are keyed by org; a last argument of true adds and false
        // removes. o is set to include sub-orgs, which the next line reads back as
        // fisincludesuborg '1'.
        assertTrue(ps().roleAssignOrgUser(r, Map.of(o, List.of(u, v)), Map.of(o, true), true));
        assertEquals(Boolean.TRUE, value("SELECT fisincludesuborg = '1' FROM t_perm_userrole WHERE froleid = ? AND fuserid = ?", r, u));
        assertTrue(ps().hasSpecificPerm(u, APP, BILL, VIEW));
        // The by-user form keys orgs by user, and an empty flag map is accepted. u now has rows on
        // both o and o2.
        assertTrue(ps().roleAssignUserOrg(r, Map.of(u, List.of(o2)), Map.of(), true));
        assertEquals(2, rows(r, u));
        // Removal through each form, the second naming the dimension entity bos_org, takes away
        // both of u's rows but leaves v's row on o.
        assertTrue(ps().roleAssignOrgUser(r, Map.of(o, List.of(u)), Map.of(), false));
        assertTrue(ps().roleAssignUserOrg(r, "bos_org", Map.of(u, List.of(o2)), Map.of(), false));
        assertEquals(0, rows(r, u));
        assertFalse(ps().hasSpecificPerm(u, APP, BILL, VIEW), "the caches forget the removed grant");
        assertEquals(1, rows(r, v));

        assertTrue(ps().userAssignRole(u, Map.of(o, List.of(r)), Map.of(o, false), true));
        assertEquals(1, rows(r, u));
        assertTrue(ps().userAssignRole(u, "bos_org", Map.of(o, List.of(r)), Map.of(), false));
        assertEquals(0, rows(r, u));
        assertFalse(ps().roleAssignOrgUser(PermFixture.next("norole"), Map.of(o, List.of(u)), Map.of(), true), "no such role");

        // the same object id in another dimension: removing one assignment keeps the other
        exec("MERGE INTO t_perm_ctrltype (fid, fnumber, fentitynum) KEY (fid) VALUES ('PFDIM', 'PFDIM', ?)", BILL);
        // PFDIM is a control type whose entity is BILL; it is merged so reruns reuse it. u is
        // added on o under PFDIM and under bos_org, then the PFDIM assignment is removed, leaving
        // a single row whose fdimtype is bos_org.
        assertTrue(ps().roleAssignOrgUser(r, "PFDIM", Map.of(o, List.of(u)), Map.of(), true));
        assertTrue(ps().roleAssignOrgUser(r, "bos_org", Map.of(o, List.of(u)), Map.of(), true));
        assertTrue(ps().roleAssignOrgUser(r, "PFDIM", Map.of(o, List.of(u)), Map.of(), false));
        assertEquals("bos_org", value("SELECT fdimtype FROM t_perm_userrole WHERE froleid = ? AND fuserid = ?", r, u));
    }

    @Test
    void assignsWithPermissionLog() {
        long o = bizOrg(root), u = user();
        String r = role(BILL, VIEW), r2 = role(BILL, ADDNEW);
        RoleAssignUserDimReq byRole = new RoleAssignUserDimReq();
        byRole.setRoleId(r);
        byRole.setAddList(List.of(userDim(u, o)));
        PermLogReq log = logReq();
        // The assignment is stored with a source description that marks this entry point, and one
        // log row is written under the request's permission number.
        assertTrue(ps().roleAssignUserDim(List.of(byRole), log).isOk());
        assertEquals(1, rows(r, u));
        assertEquals("通用角色分配用户接口。", value("SELECT ffromtypedesc FROM t_perm_userrole WHERE froleid = ? AND fuserid = ?", r, u));
        assertEquals(1L, value("SELECT COUNT(1) FROM t_perm_log WHERE fnumber = ?", log.getPermNumber()));

        UserAssignDimRoleReq byUser = new UserAssignDimRoleReq();
        byUser.setUserId(u);
        // add names no dimension type while del names DIM_ORG. Afterwards u holds only r2, so the
        // delete matched the row r was given on o.
        DimRoleReq add = new DimRoleReq(), del = new DimRoleReq();
        add.setRoleId(r2);
        add.setDimId(o);
        del.setRoleId(r);
        del.setDimType("DIM_ORG");
        del.setDimId(o);
        byUser.setAddList(List.of(add));
        byUser.setDelList(List.of(del));
        assertTrue(ps().userAssignDimRole(List.of(byUser), logReq()).isOk());
        assertEquals(Set.of(r2), ps().getRolesByUser(u));
        assertEquals("用户分配通用角色接口。", value("SELECT ffromtypedesc FROM t_perm_userrole WHERE froleid = ? AND fuserid = ?", r2, u));

        UserDimReq none = userDim(u, o);
        byRole.setAddList(List.of(none));
        byRole.setRoleId(PermFixture.next("norole"));
        assertFalse(ps().roleAssignUserDim(List.of(byRole), null).isOk(), "no such role");

        PermLogReq drLog = logReq();
        // Called with null for the first two arguments and one user id as a string, justDrPermLog
        // writes one log row under drLog's number.
        assertTrue(ps().justDrPermLog(null, null, Set.of(String.valueOf(u)), drLog).isOk());
        assertEquals(1L, value("SELECT COUNT(1) FROM t_perm_log WHERE fnumber = ?", drLog.getPermNumber()));
    }

    private static UserDimReq userDim(long userId, long orgId) {
        UserDimReq one = new UserDimReq();
        one.setUserId(userId);
        one.setDimType("DIM_ORG");
        one.setDimId(orgId);
        return one;
    }

    /**
     * A fresh number marked as self-generated, so a count by number finds only the rows of the
     * call that used it.
     */
    private static PermLogReq logReq() {
        PermLogReq log = new PermLogReq();
        log.setPermNumber(PermFixture.next("log"));
        log.setPermNumberSelfGen(true);
        log.setBusiType("role");
        log.setFormIdentity(BILL);
        log.setOp("assign");
        log.setOpbtn("save");
        log.setInterfaceMethod("test");
        return log;
    }

    @Test
    void findsRoles() {
        long o = bizOrg(root), o2 = bizOrg(root), u = user(), v = user();
        String r = role(BILL, VIEW), r2 = role(BILL, ADDNEW);
        // u holds r on o and r2 on o2, and v holds r on o. The lookups below answer by user, by
        // org, by role id and by role number.
        assign(u, o, r, false);
        assign(u, o2, r2, false);
        assign(v, o, r, false);
        assertEquals(Set.of(r, r2), ps().getRolesByUser(u));
        assertEquals(Map.of(o, Set.of(r), o2, Set.of(r2)), ps().getOrgRolesByUser(u));
        assertEquals(Set.of(r2), ps().getRoles(u, o2));
        assertEquals(Set.of(u, v), Set.copyOf(ps().getUsersByRoleID(r)));
        String number = (String) value("SELECT fnumber FROM t_perm_role WHERE fid = ?", r);
        assertEquals(Set.of(u, v), Set.copyOf(ps().getUsersByRoleNum(number)));
        assertEquals(number, ps().getRoleInfos(r).getNumber());
        // Both roles grant on BILL only, so the app map lists BILL once rather than once per role.
        assertEquals(Map.of(APP, List.of(BILL)), ps().getAppEntityByRoleSet(Set.of(r, r2)));

        long biz = DB.genLongId("t_perm_bizrole");
        exec("INSERT INTO t_perm_bizrole (fid, fmasterid, fnumber) VALUES (?, ?, ?)", biz, biz, PermFixture.next("b"));
        exec("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_userbizrole"), u, biz);
        // The business role rows were written outside the service, so the caches are cleared
        // before asking.
        CacheMrg.clearAllCache();
        assertEquals(List.of(biz), ps().getUserBizRoles(u));
    }

    @Test
    void servesAppsAndMenus() {
        // An app flagged fisalluserapp '1', merged by fixed id so reruns reuse it. It is expected
        // among u's apps without any grant on it.
        exec("MERGE INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fisalluserapp) KEY (fid) VALUES ('PFALLAPP01', 'perm_testallapp', 'PFTESTCLOUD', '1')");
        // u has a position in org d and a role on o, while none holds nothing.
        long d = bizOrg(root), o = bizOrg(root), u = PermFixture.user(PermFixture.pos(d, false, false)), none = user();
        assign(u, o, role(BILL, VIEW), false);
        // A detail row grants u NODIM view on o directly, beside the BILL view that comes from the
        // role.
        exec("INSERT INTO t_perm_userpermdetail (fentryid, fuserid, fdimid, fbizappid, fentitytypeid, fpermitemid) VALUES (?, ?, ?, ?, ?, ?)",
                DB.genLongId("t_perm_userpermdetail"), u, o, APP, NODIM, VIEW);
        String bill = PermFixture.next("m"), nodim = PermFixture.next("m"), free = PermFixture.next("m");
        // Three menus of perm_testapp, one for each of BILL, NODIM and FREE.
        exec("INSERT INTO t_meta_appmenu (fid, fappid, fformid) VALUES (?, 'perm_testapp', ?), (?, 'perm_testapp', ?), (?, 'perm_testapp', ?)",
                bill, BILL, nodim, NODIM, free, FREE);
        CacheMrg.clearAllCache();
        assertTrue(ps().getUserBizApps(u).containsAll(List.of(APP, "PFALLAPP01")));
        assertFalse(ps().getUserBizApps(none).contains(APP));
        // checkUserBizApp accepts the app number, perm_testapp, as well as the id APP.
        assertTrue(ps().checkUserBizApp(u, "perm_testapp"));
        assertTrue(ps().checkUserBizApp(new CheckUserBizAppReq(u, "perm_testapp")).isOk(), "an app number");
        assertFalse(ps().checkUserBizApp(none, APP));
        // Usable entities come back as JSON keyed by app id. u's are BILL from the role and NODIM
        // from the detail row.
        assertEquals(Set.of(BILL, NODIM), Set.copyOf(JSON.parseObject(ps().getUsableEntitiesInfo(u)).getJSONArray(APP).toJavaList(String.class)));
        assertTrue(ps().getAppUser(APP).contains(u));
        assertFalse(ps().getAppUser(APP).contains(none));

        assertEquals(List.of(), ps().getAllNoPermMenuIdsByAppId(u, APP));
        // FREE binds no function item, so its menu does not appear among the menus none may not
        // open.
        assertEquals(Set.of(bill, nodim), Set.copyOf(ps().getAllNoPermMenuIdsByAppId(none, APP)), "menus of unbound forms stay open");
        // The batch form gives the same set keyed by app. SYSAPP gets no entry.
        assertEquals(Map.of(APP, Set.of(bill, nodim)), ps().getUserNoPermMenuByBatchApp(none, Set.of(APP, SYSAPP)));
        // Directly assigned menus hold only NODIM's menu, from the detail row. The assignable set
        // holds BILL's menu, which u reaches only through the role.
        assertEquals(Set.of(nodim), ps().getUserDirectAssignedMenuInfo(u).getAppMenuMap().get(APP));
        assertEquals(Set.of(bill), ps().getUserDirectAssignableMenuInfo(u).getAppMenuMap().get(APP));

        // Blacklisting PFALLAPP01 for d, the org of u's position, puts it in u's black set and
        // takes it out of u's apps.
        exec("INSERT INTO t_perm_alluserappblacklist (fid, forgid, fappid) VALUES (?, ?, 'PFALLAPP01')", DB.genLongId("t_perm_alluserappblacklist"), d);
        CacheMrg.clearAllCache();
        assertEquals(Set.of("PFALLAPP01"), ps().getAppBlackSet(u));
        assertFalse(ps().getUserBizApps(u).contains("PFALLAPP01"));
    }
}
