/*
 * Drives AdminGroupService and the per-kind services (function permissions, orgs, business units,
 * apps) against admin-group trees that each test builds with adminGroup(parent, type). A
 * SUPER_TYPE group sits at the top with ORG_TYPE groups below it. Membership is set with
 * admin(user, group) and the acting user with ctx; the tests that switch it set it back to user 1
 * at their end. Results are checked through the services' return values and by counting each
 * group's rows with count(). Several tests save through the perm_admingroup save operation,
 * passing the ranges to add or delete as JSON in OperateOption variables keyed by group number or
 * id.
 */
package kd.bos.permission.service.admin;

import static kd.bos.permission.PermFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.PageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class AdminGroupServiceTest {

    @BeforeAll
    static void setUp() {
        // Runs once for the class, so all tests share one hosted environment and create their own
        // groups and users.
        host();
    }

    /**
     * Counts the rows of a group in one admin-group table; the count is read as a Number and
     * converted, so any numeric type the database returns is accepted.
     */
    private static long count(String table, long group) {
        return ((Number) value("SELECT COUNT(*) FROM " + table + " WHERE fusergroupid = ?", group)).longValue();
    }

    /** E1: the tree shows the user's groups with their superiors and subordinates, focused on his first group. */
    @Test
    void initAdminGroupTree() throws Exception {
        // Builds a chain top, g2, g3 plus a second child of top that is neither superior nor
        // subordinate of g2, so it must not appear in u's tree.
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE), g3 = adminGroup(g2, ORG_TYPE);
        adminGroup(top, ORG_TYPE);
        long u = user();
        admin(u, g2);
        ctx(u);
        TreeView tv = new TreeView();
        PageCache cache = new PageCache();
        TreeNode root = AdminGroupService.initAdminGroupTree(tv, cache);
        // Node ids are the group id followed by its level (top is 1, g2 is 2, g3 is 3), listed
        // after the root in that order; the sibling of g2 is absent.
        assertEquals(List.of(root.getId(), top + "_1", g2 + "_2", g3 + "_3"), tv.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals(g2 + "_2", tv.getNodes().get(3).getParentid());
        assertEquals(g2 + "_2", tv.getFocusNode().getId());
        // The cache keeps the scheme and the superior chain, which includes the user's own group:
        // [top, g2].
        assertEquals(String.valueOf(SCHEME), cache.get("adminScheme"));
        assertEquals("[" + top + "," + g2 + "]", cache.get("superiorGroupIds"));
        // A fresh user in no group cannot open the tree and gets a KDBizException.
        ctx(user());
        assertThrows(KDBizException.class, () -> AdminGroupService.initAdminGroupTree(new TreeView(), new PageCache()));
        ctx(1L);
    }

    /** E2: a member operates his groups' subordinates; adding members leaves out the caller. */
    @Test
    void membershipAndOperableGroups() {
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE), g3 = adminGroup(g2, ORG_TYPE);
        long u = user(), x = user();
        admin(u, g2);
        assertEquals(Set.of(g2), AdminGroupService.getUserInAdmGrpIdSet(u));
        assertEquals(List.of(g2), AdminGroupService.getAdminGrpIdsByUser(u));
        // With false the user's own group is left out and only subordinate g3 remains; with true
        // g2 is included.
        assertEquals(Set.of(String.valueOf(g3)), AdminGroupService.getCanOperAdmGroupIdSet(u, false, "0"));
        assertEquals(Set.of(String.valueOf(g2), String.valueOf(g3)), AdminGroupService.getCanOperAdmGroupIdSet(u, true, "0"));
        // In "adminGroup" mode the own group g2 is in range but its superior top is not; in
        // "admin" mode g2 is refused and only subordinate g3 is accepted.
        assertTrue(AdminGroupService.verifyAdminGroupRange(u, SCHEME, g2, "adminGroup"));
        assertFalse(AdminGroupService.verifyAdminGroupRange(u, SCHEME, g2, "admin"));
        assertTrue(AdminGroupService.verifyAdminGroupRange(u, SCHEME, g3, "admin"));
        assertFalse(AdminGroupService.verifyAdminGroupRange(u, SCHEME, top, "adminGroup"));
        ctx(u);
        // u is in the set passed in but stays only in g2, because the caller is dropped from the
        // members added; x joins g3.
        assertTrue(AdminGroupService.saveUserAdminGroup(g3, new HashSet<>(Set.of(x, u))).isOk());
        assertEquals(Set.of(g3), AdminGroupService.getUserInAdmGrpIdSet(x));
        assertEquals(Set.of(g2), AdminGroupService.getUserInAdmGrpIdSet(u));
        ctx(1L);
    }

    /** E3: an admin sees the roles granted to his groups, created by them or public, and modifies only the granted modifiable, created and public ones. */
    @Test
    void roleVisibilityForAdmins() {
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE);
        long u = user(), s = user();
        admin(u, g2);
        admin(s, top);
        // Four roles on the same item: one granted to g2 as not modifiable, one created by g2, one
        // made public with fusescope '2', and one tied to nothing.
        String granted = role(BILL, VIEW), created = role(BILL, VIEW), shared = role(BILL, VIEW), hidden = role(BILL, VIEW);
        exec("INSERT INTO t_perm_admingrouprole (fid, fusergroupid, froleid, fmodifiable) VALUES (?, ?, ?, '0')", DB.genLongId("t_perm_admingrouprole"), g2, granted);
        exec("UPDATE t_perm_role SET fcreateadmingrp = ? WHERE fid = ?", g2, created);
        exec("UPDATE t_perm_role SET fusescope = '2' WHERE fid = ?", shared);
        List<String> view = AdminGroupService.getHasViewPermComRoleIds(u), modify = AdminGroupService.getHasModifyPermComRoleIds(u);
        assertTrue(view.containsAll(List.of(granted, created, shared)) && !view.contains(hidden));
        assertTrue(modify.containsAll(List.of(created, shared)) && !modify.contains(granted));
        assertFalse(AdminGroupService.canModifyRole(u, granted));
        // The list overload maps role id to modifiable; the set overload is keyed by role number
        // and answers false for a number that matches no role.
        assertEquals(Map.of(granted, false, created, true), AdminGroupService.canModifyRole(u, List.of(granted, created)));
        String number = (String) value("SELECT fnumber FROM t_perm_role WHERE fid = ?", created);
        assertEquals(Map.of(number, true, "nosuchrole", false), AdminGroupService.canModifyRole(u, Set.of(number, "nosuchrole")));
        // s belongs to the super group: the info comes back null, and s may modify even the role
        // that is not modifiable for g2.
        assertNull(AdminGroupService.getComRoleHasPermInfo(s));
        assertTrue(AdminGroupService.canModifyRole(s, granted));
    }

    /** E4: saving a group's function permissions writes, diffs, logs them and takes lost items from the child groups. */
    @Test
    void saveAdminGroupPermWritesLogsAndCascades() {
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE), g3 = adminGroup(g2, ORG_TYPE);
        // Function permission keys are app, entity and item joined by '|'.
        String view = SYSAPP + "|" + SYS + "|" + VIEW, addNew = SYSAPP + "|" + SYS + "|" + ADDNEW;
        PermResult res = AdminGroupService.saveAdminGroupPerm("SYS", g2, Set.of(view, addNew), Set.of());
        assertTrue(res.isOk(), res.getMsg());
        assertEquals(2, count("t_perm_admingroupfunperm", g2));
        // g3 gets addNew; removing addNew from g2 afterwards also removes it from g3 (count 0),
        // while g2 keeps view.
        assertTrue(AdminGroupService.saveAdminGroupPerm("SYS", g3, Set.of(addNew), Set.of()).isOk());
        assertTrue(AdminGroupService.saveAdminGroupPerm("SYS", g2, Set.of(), Set.of(addNew)).isOk());
        assertEquals(1, count("t_perm_admingroupfunperm", g2));
        assertEquals(0, count("t_perm_admingroupfunperm", g3));
        // Two log rows for g2, one per save of that group, found by the group id as a string.
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM t_perm_log WHERE fop_item_id = ? AND fbusi_type = 'admingroupperm_save'", String.valueOf(g2))).longValue());
        // Saving for a group id that does not exist fails.
        assertFalse(AdminGroupService.saveAdminGroupPerm("SYS", -1L, Set.of(view), Set.of()).isOk());

        // a group without rows has those of its nearest superior, one without any those of the admin type of its member
        long side = adminGroup(top, ORG_TYPE), u = user(), u2 = user(), s = user();
        // u is in g3, which has no rows after the cascade, so it inherits g2's view; u2 is in
        // side, and since neither side nor top has rows its result comes from its admin type,
        // which lacks full function permission.
        admin(u, g3);
        admin(u2, side);
        admin(s, top);
        ctx(s);
        AdmGrpHasPermResp perm = AdmGrpFunpermService.getAdmGrpHasPermByUserId(u);
        assertEquals(Set.of(VIEW), perm.getFunpermSet().stream().map(x -> x.getPermItemId()).collect(Collectors.toSet()));
        assertFalse(AdmGrpFunpermService.getAdmGrpHasPermByUserId(u2).isHasAllFunperm());
        // What can be assigned to g3 under parent g2 as an org admin is the same set u inherits.
        assertEquals(perm.getFunpermSet(), AdmGrpFunpermService.getAssignableAdmGrpHasPerm(BusinessDataServiceHelper.loadSingle(g3, "perm_admingroup"),
                g2, AdminType.ORG_ADMIN, true).getFunpermSet());
        ctx(1L);
    }

    /** E4: the ranges a group's save carries (keyed by its number) are written; a group without its own has its nearest superior's, a top one's all. */
    @Test
    void groupRangesAndAssignable() {
        // side is a second child of top, used to check the fallback when a group and its superior
        // have no ranges of their own.
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE), g3 = adminGroup(g2, ORG_TYPE), side = adminGroup(top, ORG_TYPE);
        long o1 = org(root, 1), b1 = bizOrg(root), x = user();
        DynamicObject group = BusinessDataServiceHelper.loadSingle(g2, "perm_admingroup");
        String number = group.getString("number");
        AdmGrpOrg org = new AdmGrpOrg();
        org.setOrgId(o1);
        AdmGrpBizUnit unit = new AdmGrpBizUnit();
        unit.setOrgId(b1);
        AdmGrpOrgAddUser added = new AdmGrpOrgAddUser();
        added.setUserId(x);
        AdmGrpApp app = new AdmGrpApp();
        app.setAppId(SYSAPP);
        OperateOption option = OperateOption.create();
        // Each option variable is a JSON map from the group number to the set of ranges to add.
        option.setVariableValue("willAddOrgMap", SerializationUtils.toJsonString(Map.of(number, Set.of(org))));
        option.setVariableValue("willAddBizUnitMap", SerializationUtils.toJsonString(Map.of(number, Set.of(unit))));
        option.setVariableValue("willAddOrgAddUserMap", SerializationUtils.toJsonString(Map.of(number, Set.of(added))));
        option.setVariableValue("willAddAppMap", SerializationUtils.toJsonString(Map.of(number, Set.of(app))));
        assertTrue(OperationServiceHelper.executeOperate("save", "perm_admingroup", new DynamicObject[]{group}, option).isSuccess());
        // The three true flags in GetAdmGrpReq make the loaded group carry its orgs, business
        // units, apps and added users.
        AdmGrp saved = AdminGroupService.getAdmGrpMap(new GetAdmGrpReq(Set.of(g2), true, true, true)).get(g2);
        assertEquals(Set.of(org), saved.getOrgSet());
        assertEquals(Set.of(unit), saved.getBizUnitSet());
        assertEquals(Set.of(app), saved.getAppSet());
        assertEquals(Set.of(x), saved.getUserIdSet());

        // g3 has no rows of its own, so it gets g2's ranges; side and its superior top have none,
        // so side gets all orgs, which include o1.
        assertEquals(Set.of(org), AdmGrpOrgService.getAssignableAdmGrpHasPerm(new HashSet<>(Set.of(g3))).get(g3).getOrgSet());
        assertEquals(Set.of(unit), AdmGrpBizUnitService.getAssignableAdmGrpHasPerm(new HashSet<>(Set.of(g3))).get(g3).getBizUnitSet());
        assertEquals(Set.of(app), AdmGrpAppService.getAssignableAdmGrpHasPerm(new HashSet<>(Set.of(g3))).get(g3).getAppSet());
        assertTrue(AdmGrpOrgService.getAssignableAdmGrpHasPerm(new HashSet<>(Set.of(side))).get(side).getOrgSet().contains(org));
        ctx(1L);
        // The transaction is marked for rollback first, so removing the default flag from view
        // schema 1 is undone when the block ends; while it lasts side's assignable orgs are empty.
        try (TXHandle tx = TX.required()) {
            tx.markRollback();
            exec("UPDATE t_org_viewschema SET fisdefault = '0' WHERE fid = 1");
            assertEquals(Set.of(), AdmGrpOrgService.getAssignableAdmGrpHasPerm(new HashSet<>(Set.of(side))).get(side).getOrgSet());
        }

        // Orgs to delete are keyed by group number and apps by group id as a string; both keyings
        // remove the rows.
        option = OperateOption.create();
        option.setVariableValue("willDelOrgMap", SerializationUtils.toJsonString(Map.of(number, Set.of(org))));
        option.setVariableValue("willDelAppMap", SerializationUtils.toJsonString(Map.of(String.valueOf(g2), Set.of(app))));
        assertTrue(OperationServiceHelper.executeOperate("save", "perm_admingroup", new DynamicObject[]{group}, option).isSuccess());
        assertEquals(0, count("t_perm_admingrouporg", g2));
        assertEquals(0, count("t_perm_admingroupapp", g2));
    }

    /** E4: a group whose parent row is gone is refused and its save undone; saveByAdmGrp rows keep the given ids though their base data is not preloaded. */
    @Test
    void missingParentAndRowsWithoutPreloadedBaseData() {
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE), o1 = org(root, 1), b1 = bizOrg(root);
        // Deleting top leaves g2 without a parent row; the number is changed so the check after
        // the refused save shows the change was undone.
        exec("DELETE FROM t_perm_admingroup WHERE fid = ?", top);
        DynamicObject group = BusinessDataServiceHelper.loadSingle(g2, "perm_admingroup");
        String number = group.getString("number");
        group.set("number", next("g"));
        assertEquals(String.format("管理员组[%1$s]的上级分组不存在。", group.getString("number")), assertThrows(KDBizException.class,
                () -> OperationServiceHelper.executeOperate("save", "perm_admingroup", new DynamicObject[]{group}, OperateOption.create())).getMessage());
        assertEquals(number, value("SELECT fnumber FROM t_perm_admingroup WHERE fid = ?", g2));

        AdmGrpOrg org = new AdmGrpOrg();
        org.setOrgId(o1);
        AdmGrpBizUnit unit = new AdmGrpBizUnit();
        unit.setOrgId(b1);
        // Only the group, app, entity and item are set; the rows are written with these ids
        // although their base data was not loaded first.
        AdmGrpFunperm funperm = new AdmGrpFunperm(null, g2, null, null, SYSAPP, null, null, SYS, null, VIEW, null, null);
        AdmGrpOperationReq req = new AdmGrpOperationReq();
        req.setWillAddOrgMap(Map.of(String.valueOf(g2), Set.of(org)));
        req.setWillAddBizUnitMap(Map.of(String.valueOf(g2), Set.of(unit)));
        req.setWillAddFunpermMap(Map.of(String.valueOf(g2), Set.of(funperm)));
        assertTrue(AdmGrpOrgService.saveByAdmGrp(req).isOk());
        assertTrue(AdmGrpBizUnitService.saveByAdmGrp(req).isOk());
        assertTrue(AdmGrpFunpermService.saveByAdmGrp(req).isOk());
        assertEquals(o1, ((Number) value("SELECT forgid FROM t_perm_admingrouporg WHERE fusergroupid = ?", g2)).longValue());
        assertEquals(b1, ((Number) value("SELECT forgid FROM t_perm_admingroupbizunit WHERE fusergroupid = ?", g2)).longValue());
        // The three columns are joined with '|' in SQL to compare them against the same key form
        // used above.
        assertEquals(SYSAPP + "|" + SYS + "|" + VIEW, value("SELECT fappid || '|' || fentitynum || '|' || fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ?", g2));
    }

    /** E6: the rows of sub-groups that their group lacks, by kind; apps taken from sub-groups. */
    @Test
    void excessData() {
        long top = adminGroup(0, SUPER_TYPE), g2 = adminGroup(top, ORG_TYPE), g3 = adminGroup(g2, ORG_TYPE);
        long o1 = org(root, 1), o2 = org(root, 1);
        // g3 holds o2 and APP beyond g2's ranges, plus a function permission g2 does not have.
        adminRange(g2, "org", o1);
        adminRange(g3, "org", o1, o2);
        adminRange(g2, "app", SYSAPP);
        adminRange(g3, "app", SYSAPP, APP);
        exec("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (?, ?, ?, ?, ?)",
                DB.genLongId("t_perm_admingroupfunperm"), g3, SYSAPP, SYS, VIEW);
        // Kind 4 reports apps, 3 orgs and 1 function permissions; for apps key_group holds the
        // groups with extra rows, for function permissions it lists arrays of group, app, entity
        // and item.
        Map<String, Object> apps = AdminGroupService.getExcessData(4, g2, List.of(g3));
        assertEquals(Set.of(g3), apps.get("key_group"));
        assertEquals(Set.of(APP), apps.get("key_bizapp"));
        assertEquals(Set.of(o2), AdminGroupService.getExcessData(3, g2, List.of(g3)).get("key_org"));
        List<?> funperms = (List<?>) AdminGroupService.getExcessData(1, g2, List.of(g3)).get("key_group");
        assertArrayEquals(new Object[]{g3, SYSAPP, SYS, VIEW}, (Object[]) funperms.get(0));
        AdmGrpApp app = new AdmGrpApp();
        app.setAppId(APP);
        // Deleting the excess app APP from g3 leaves only SYSAPP.
        AdmGrpAppService.delExcessData(Set.of(String.valueOf(g3)), Set.of(app));
        assertEquals(1, count("t_perm_admingroupapp", g3));
    }
}
