/*
 * Exercises the admin permission service on a seeded database. Each test builds admin groups,
 * users, orgs and range rows through PermFixture helpers or plain SQL, calls the service, and then
 * checks both the returned values and the rows written to tables such as t_perm_admingroup,
 * t_sec_userposition and t_perm_log. setUp runs host() once before all tests. Groups form trees
 * from a SUPER_TYPE root (parent 0) down through ORG_TYPE children, and what a user may see or
 * change follows the groups he administers. One test switches the acting user with ctx(...) to
 * check that changes succeed only inside the caller's subtree, and it sets the acting user back to
 * 1L at the end.
 */
package kd.bos.permission.service.admin;

import static kd.bos.permission.PermFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AdminPermServiceTest {

    @BeforeAll
    static void setUp() {
        host();
    }

    /** E5: an org admin holds the admin function permissions of his group (or of its domain), and no others. */
    @Test
    void checkAdminPermByGroup() {
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE);
        long u = user();
        admin(u, g2);
        // The grant key joins app, entity and item with '|'. Only VIEW is granted, so the next
        // checks show that the grant is item-exact (ADDNEW fails) and that a fresh user in no
        // group gets nothing.
        assertTrue(AdminGroupService.saveAdminGroupPerm("SYS", g2, Set.of(SYSAPP + "|" + SYS + "|" + VIEW), Set.of()).isOk());
        assertTrue(AdminPermService.checkAdminPerm(u, SYSAPP, SYS, VIEW));
        assertFalse(AdminPermService.checkAdminPerm(u, SYSAPP, SYS, ADDNEW));
        assertFalse(AdminPermService.checkAdminPerm(user(), SYSAPP, SYS, VIEW));
        // a domain group without rows under a non-domain group has its domain's permissions
        long gd = adminGroup(top, ORG_TYPE), domain = DB.genLongId("t_perm_admindomain"), ud = user();
        exec("INSERT INTO t_perm_admindomain (fid, fnumber) VALUES (?, ?)", domain, next("d"));
        exec("INSERT INTO t_perm_admindomainperm (fentryid, fid, fappid, fentitynum, fpermitemid) VALUES (?, ?, ?, ?, ?)",
                DB.genLongId("t_perm_admindomainperm"), domain, SYSAPP, SYS, ADDNEW);
        // Setting fisdomain to '1' and pointing fdomainid at the new domain marks gd as a domain
        // group. The only permission row sits on the domain (ADDNEW for SYS), so the ADDNEW below
        // can come only from there.
        exec("UPDATE t_perm_admingroup SET fisdomain = '1', fdomainid = ? WHERE fid = ?", domain, gd);
        admin(ud, gd);
        assertTrue(AdminPermService.checkAdminPerm(ud, SYSAPP, SYS, ADDNEW));
        // VIEW, granted to the sibling g2, does not reach ud, because gd's rights are its domain's
        // alone.
        assertFalse(AdminPermService.checkAdminPerm(ud, SYSAPP, SYS, VIEW));
        // The set is a mutable HashSet because the call takes granted items out of it. Afterwards
        // VIEW has moved into granted as true, and ADDNEW, which u lacks, stays in items and gets
        // no false entry in granted.
        Set<String> items = new HashSet<>(Set.of(VIEW, ADDNEW));
        Map<String, Boolean> granted = new HashMap<>();
        ps().checkAdminPermItems(u, SYSAPP, SYS, items, granted);
        assertEquals(Map.of(VIEW, true), granted);
        assertEquals(Set.of(ADDNEW), items);
    }

    /** D13: a user becomes the person in charge of the org he holds a position in; an org he is not in, or no org, fails. */
    @Test
    void modifyUserAsOrgAdmin() {
        // u holds a position in o1 only; disabled has no position and has fenable set to '0'.
        long o1 = org(root, 1), u = user(pos(o1, false, false)), disabled = user();
        exec("UPDATE t_sec_user SET fenable = '0' WHERE fid = ?", disabled);
        // All three params go into one call, and each gets its own success flag and message, so ok
        // still succeeds beside the two failures.
        AdminParam ok = new AdminParam(), outside = new AdminParam(), noOrg = new AdminParam();
        ok.setUserId(u);
        ok.setOrgId(o1);
        ok.setAdmin(true);
        outside.setUserId(u);
        // u holds no position in root, so this entry fails.
        outside.setOrgId(root);
        outside.setAdmin(true);
        // noOrg sets no org id, and its message is the empty-org one, 组织ID不能为空 ('org ID must not
        // be empty').
        noOrg.setUserId(disabled);
        ps().modifyUserAsOrgAdmin(List.of(ok, outside, noOrg));
        assertTrue(ok.isSuccess(), ok.getMsg());
        assertFalse(outside.isSuccess());
        assertEquals("组织ID不能为空", noOrg.getMsg());
        // The success lands as fisincharge '1' on u's t_sec_userposition row for o1.
        assertEquals("1", value("SELECT fisincharge FROM t_sec_userposition WHERE fid = ? AND fdptid = ?", u, o1));
    }

    /**
     * The number doubles as the name. 'add' calls pass a null id and a parent, while 'update' and
     * 'delete' pass an id and a null parent.
     */
    private static AdminGroupReq groupReq(Long id, Long parent, String number) {
        AdminGroupReq req = new AdminGroupReq();
        req.setId(id);
        req.setParent(parent);
        req.setNumber(number);
        req.setName(number);
        return req;
    }

    /**
     * D13: groups are added (inheriting the parent's domain), renamed and deleted, admins added and removed (at once, one log
     * row each), each only within the caller's range.
     */
    @Test
    void addOrDelAdminGroupAndAdmins() {
        // other is a second root, so b, its admin, has no range over top's subtree. top is made a
        // domain group so that the new child can be checked for inheriting the domain.
        long top = adminGroup(0, SUPER_TYPE), other = adminGroup(0, SUPER_TYPE);
        long domain = DB.genLongId("t_perm_admindomain");
        exec("INSERT INTO t_perm_admindomain (fid, fnumber) VALUES (?, ?)", domain, next("d"));
        exec("UPDATE t_perm_admingroup SET fisdomain = '1', fdomainid = ? WHERE fid = ?", domain, top);
        long a = user(), b = user(), u = user();
        admin(a, top);
        admin(b, other);
        ctx(a);
        String number = next("g");
        // Acting as a, top's admin; on success the result data is the new group's id.
        PermResult res = ps().addOrDelAdminGroup("add", groupReq(null, top, number));
        assertTrue(res.isOk(), res.getMsg());
        long child = (Long) res.getData();
        // The same request without a number is refused.
        assertFalse(ps().addOrDelAdminGroup("add", groupReq(null, top, null)).isOk());
        // The child carries fisdomain '1' and top's fdomainid, and it sits at flevel 2 below top.
        assertEquals(number, value("SELECT fnumber FROM t_perm_admingroup WHERE fid = ? AND fisdomain = '1' AND fdomainid = ? AND flevel = 2", child, domain));
        // top is no longer a leaf; after the delete below, its fisleaf goes back to '1'.
        assertEquals("0", value("SELECT fisleaf FROM t_perm_admingroup WHERE fid = ?", top));
        // The rename is stored as fname in t_perm_admingroup_l.
        assertTrue(ps().addOrDelAdminGroup("update", groupReq(child, null, "renamed")).isOk());
        assertEquals("renamed", value("SELECT fname FROM t_perm_admingroup_l WHERE fid = ?", child));

        assertFalse(ps().isAdminUser(u));
        // u, who was no admin before, becomes one at once: isAdminUser turns true with no further
        // step, and u's group set is exactly the child.
        res = ps().addOrDelAdmin(Set.of(u), child, true);
        assertTrue(res.isOk(), res.getMsg());
        assertEquals("添加成功。", res.getData().toString());
        assertEquals(Set.of(child), AdminGroupService.getUserInAdmGrpIdSet(u));
        assertTrue(ps().isAdminUser(u), "an admin at once");

        // Acting as b, who is outside top's subtree, neither adding an admin to child nor deleting
        // child is allowed.
        ctx(b);
        assertFalse(ps().addOrDelAdmin(Set.of(user()), child, true).isOk());
        assertFalse(ps().addOrDelAdminGroup("delete", groupReq(child, null, null)).isOk());

        ctx(a);
        // Back as a, removing u empties his group set, and isAdminUser is false at once.
        assertTrue(ps().addOrDelAdmin(Set.of(u), child, false).isOk());
        assertEquals(Set.of(), AdminGroupService.getUserInAdmGrpIdSet(u));
        assertFalse(ps().isAdminUser(u), "no admin at once");
        // Log rows are found by business type, with the user's number as the operation item; one
        // admin_add row and one admin_del row mean each change was logged once.
        String logged = "SELECT COUNT(*) FROM t_perm_log WHERE fbusi_type = ? AND fop_item_number = (SELECT fnumber FROM t_sec_user WHERE fid = ?)";
        assertEquals(1, count(logged, "admin_add", u));
        assertEquals(1, count(logged, "admin_del", u));
        assertTrue(ps().addOrDelAdminGroup("delete", groupReq(child, null, null)).isOk());
        assertNull(value("SELECT fid FROM t_perm_admingroup WHERE fid = ?", child));
        assertEquals("1", value("SELECT fisleaf FROM t_perm_admingroup WHERE fid = ?", top));
        // Sets the acting user back to 1L for later tests.
        ctx(1L);
    }

    /**
     * D12: an org admin's orgs, business units, users and apps; a group without its own takes those of its nearest superior.
     * A user added to the group's range directly (E4) counts at once, with one log row.
     */
    @Test
    void adminChargeRanges() {
        // This builds a three-level chain top > g2 > g3. u administers g3, which has its own org
        // and org-add-user rows. Bizunit and app rows exist only on g2, so for those u gets g2's.
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE), g3 = adminGroup(g2, ORG_TYPE);
        long o1 = org(root, 1), o2 = org(root, 1), b1 = bizOrg(root);
        // y holds a position in o1 and so comes into g3's range through the org, while x is added
        // directly; s administers the SUPER_TYPE root.
        long u = user(), s = user(), x = user(), y = user(pos(o1, false, false));
        admin(u, g3);
        admin(s, top);
        adminRange(g3, "org", o1);
        adminRange(g3, "orgadduser", x);
        adminRange(g2, "bizunit", b1);
        adminRange(g2, "app", SYSAPP);
        // u's orgs are exactly o1, leaving out o2 and the business unit b1, while s at the root
        // has all orgs.
        HasPermOrgResult orgs = ps().getAdminChargeOrg(u, "01", false);
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(List.of(o1), orgs.getHasPermOrgs());
        assertEquals(List.of(b1), ps().getAdminChargeOrgs(u));
        assertTrue(ps().getAdminChargeOrg(s, "01", false).hasAllOrgPerm());
        // u's users are x and y but not all users. Only x lies beyond the charged orgs, since y's
        // position is in o1.
        UserScopeResult users = ps().getAdminChargeUser(u, false);
        assertFalse(users.isAllUser());
        assertEquals(Set.of(x, y), Set.copyOf(users.getUserIDs()));
        assertEquals(List.of(x), ps().getUserBeyondChargeOrg(u));
        assertEquals(List.of(SYSAPP), ps().getAdminChargeApps(u));
        assertEquals(List.of(SYSAPP), ps().getAdminApps(u).getAppIds());
        assertEquals(Set.of(x, y), Set.copyOf(ps().getAdminChargeUsers(u)));
        long z = user();
        AdmGrpOperationReq add = new AdmGrpOperationReq();
        // The map key is g3's id as a string, and the AdmGrpOrgAddUser carries g3 and the new user
        // z.
        add.setWillAddOrgAddUserMap(Map.of(String.valueOf(g3), Set.of(new AdmGrpOrgAddUser(null, g3, null, null, z, null, null))));
        PermLogReq log = new PermLogReq();
        // The log count below filters on this business type together with g3's id as the operation
        // item id.
        log.setBusiType(next("admgrp_save"));
        log.setOp("save");
        log.setOpbtn("save");
        log.setInterfaceMethod("AdminPermServiceTest");
        add.setPermLogReq(log);
        assertTrue(AdmGrpOrgAddUserService.saveByAdmGrp(add).isOk());
        // z is among u's users right after the save, with no refresh step.
        assertEquals(Set.of(x, y, z), Set.copyOf(ps().getAdminChargeUsers(u)), "at once");
        assertEquals(1, count("SELECT COUNT(*) FROM t_perm_log WHERE fbusi_type = ? AND fop_item_id = ?", log.getBusiType(), String.valueOf(g3)));

        long o1Sub = org(o1, 1);
        // Passing o1 and its new child o1Sub returns true, after which u's org range holds both.
        assertTrue(ps().updateAdminChargeOrgs(o1, List.of(o1Sub), "01", true));
        assertEquals(Set.of(o1, o1Sub), Set.copyOf(ps().getAdminChargeOrg(u, "01", false).getHasPermOrgs()));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("perm_admin");
        // Row 0 holds o1 as a bare id and row 1 holds o2 as a loaded bos_org object, so both value
        // forms are checked.
        bill.getDynamicObjectCollection("entry_adminorg").addNew().set("adminorg", o1);
        bill.getDynamicObjectCollection("entry_adminorg").addNew().set("adminorg", BusinessDataServiceHelper.loadSingle(o2, "bos_org"));
        FormView view = new FormView(null, new DataModel(bill));
        // Rows 0 and 1 are checked for u with the action text 删除 ('delete'). rows[0] is {0}, o1
        // within u's range, and rows[1] is {1}, o2 outside it; the view also gets one error
        // notification.
        int[][] rows = ps().checkAdminChargeOrgsAndHint(view.getModel(), view, null, "adminorg", new int[]{0, 1}, u, "删除");
        assertArrayEquals(new int[]{0}, rows[0]);
        assertArrayEquals(new int[]{1}, rows[1]);
        assertEquals(1, view.getErrorNotifications().size());
    }
}
