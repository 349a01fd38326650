/*
 * Exercises direct function grants per user, dimension and item, and shields that deny an item on
 * an org. It also covers copying and deleting a user's permissions, master data created through
 * the service, user group membership, the save and delete hooks of the detail entity, import
 * pre-checks and dimension row lookups. Helpers build the request objects that tests pass either
 * to the service methods or straight to the SERVICE instance. Outcomes are verified with
 * checkPermission, by reading grants back through SERVICE and by direct table queries. host() runs
 * once and creates admin, and most tests set the calling context to admin before acting, since
 * grants are checked against the caller's range.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.DELETE;
import static kd.bos.permission.PermFixture.MODIFY;
import static kd.bos.permission.PermFixture.NODIM;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.count;
import static kd.bos.permission.PermFixture.exec;
import static kd.bos.permission.PermFixture.opReq;
import static kd.bos.permission.PermFixture.ps;
import static kd.bos.permission.PermFixture.user;
import static kd.bos.permission.PermFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.permission.PermFixture;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.User;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.UserFuncPerm;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.permission.model.perm.resp.GetUserAllPermResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Jobs D14-D16 and H1-H6: direct grants, shields, copies, master data and user groups. */
class UserDirectPermServiceTest {
    /**
     * Used for methods the tests call on UserDirectPermService itself rather than through the
     * service registry.
     */
    static final UserDirectPermService SERVICE = new UserDirectPermService();
    /**
     * Super admin created once in host(). Tests switch the calling context to this user before
     * granting.
     */
    static long admin;

    @BeforeAll
    static void host() {
        PermFixture.host();
        admin = PermFixture.superAdmin();
    }

    /**
     * One BILL item in APP on the given org, without sub-orgs.
     */
    static DimFuncPermReq item(long org, String permItemId) {
        DimFuncPermReq one = new DimFuncPermReq();
        one.setDimId(org);
        one.setIncludeSub(false);
        one.setAppId(APP);
        one.setEntityNumber(BILL);
        one.setPermItemId(permItemId);
        return one;
    }

    /**
     * A direct grant request naming the dimension by the entity bos_org. Either list may be null.
     */
    static UserDirectAssignPermReq grant(long userId, List<DimFuncPermReq> add, List<DimFuncPermReq> del) {
        UserDirectAssignPermReq one = new UserDirectAssignPermReq();
        one.setUserId(userId);
        one.setDimType("bos_org");
        one.setAddList(add);
        one.setDelList(del);
        return one;
    }

    /** The grant with its dimension named by the control type number. */
    static UserDirectAssignPermReq byNumber(UserDirectAssignPermReq one) {
        one.setDimType("DIM_ORG");
        return one;
    }

    /**
     * Sends all requests in one call and fails the test with the service's message unless the
     * result is ok.
     */
    static void assign(UserDirectAssignPermReq... reqs) {
        UserDirectAssignReq req = new UserDirectAssignReq();
        req.setReqList(List.of(reqs));
        PermResult r = ps().userDirectAssignPerm(req);
        assertTrue(r.isOk(), r.getMsg());
    }

    static int check(long userId, long org, String entityNum, String permItemId) {
        return ps().checkPermission(userId, org, APP, entityNum, permItemId);
    }

    static UserDirectPermReq of(long userId) {
        UserDirectPermReq req = new UserDirectPermReq();
        req.setUserId(userId);
        return req;
    }

    /** dimId -> "entity|item" of the rows read back. */
    static Map<Long, Set<String>> read(List<UserFuncPerm> perms) {
        // Collectors.toMap throws IllegalStateException on a repeated dimId, so a reply with two
        // entries for one dimension fails the test. For example, two items on org read as
        // {org=[BILL|VIEW, BILL|MODIFY]}.
        return perms.stream().collect(Collectors.toMap(UserFuncPerm::getDimId, p -> p.getFuncPermSet().stream()
                .map(i -> i.getEntityNumber() + "|" + i.getPermItemId()).collect(Collectors.toSet())));
    }

    /**
     * Nested app, entity and item map for the list-based grant and shield methods. Every level is
     * mutable.
     */
    static Map<String, Map<String, List<String>>> items(String... permItemIds) {
        Map<String, List<String>> entities = new HashMap<>();
        entities.put(BILL, new ArrayList<>(List.of(permItemIds)));
        Map<String, Map<String, List<String>>> apps = new HashMap<>();
        apps.put(APP, entities);
        return apps;
    }

    @Test
    void grantsAndRemovesDirectly() {
        PermFixture.ctx(admin);
        // The first call below grants both items to a and to b in one request, and b's half names
        // its dimension DIM_ORG instead of bos_org.
        long org = PermFixture.bizOrg(PermFixture.root), a = user(), b = user();
        // b's grant names the dimension by its control type number
        assign(grant(a, List.of(item(org, VIEW), item(org, MODIFY)), null),
                byNumber(grant(b, List.of(item(org, VIEW), item(org, MODIFY)), null)));
        // a's grants read back as a single entry for org holding both items.
        assertEquals(Map.of(org, Set.of(BILL + "|" + VIEW, BILL + "|" + MODIFY)), read(SERVICE.getUserFunctionPerm(of(a)).getFuncPerms()));
        assertEquals(1, check(a, org, BILL, VIEW));
        String logged = "SELECT COUNT(*) FROM t_perm_log l JOIN t_sec_user u ON u.fnumber = l.fop_item_number WHERE l.fbusi_type = ? AND u.fid IN (?, ?)";
        // The log names the user by number in fop_item_number, so joining on t_sec_user counts the
        // save rows for a and b.
        assertEquals(2L, count(logged, "userdirect_save", a, b), "one log row a user");

        // each request removes its own rows only
        assign(grant(a, null, List.of(item(org, VIEW))), byNumber(grant(b, null, List.of(item(org, MODIFY)))));
        // a loses VIEW and keeps MODIFY, and b keeps VIEW and loses MODIFY. The deletes are logged
        // under userdirectlist_del, one row per user.
        assertEquals(0, check(a, org, BILL, VIEW));
        assertEquals(1, check(a, org, BILL, MODIFY));
        assertEquals(1, check(b, org, BILL, VIEW));
        assertEquals(0, check(b, org, BILL, MODIFY));
        assertEquals(2L, count(logged, "userdirectlist_del", a, b));
    }

    /**
     * Sets the caller before the call, so the service applies that user's admin range. The result
     * is returned without being checked.
     */
    static PermResult assignAs(long caller, UserDirectAssignPermReq one) {
        PermFixture.ctx(caller);
        UserDirectAssignReq req = new UserDirectAssignReq();
        req.setReqList(List.of(one));
        return ps().userDirectAssignPerm(req);
    }

    @Test
    void keepsToTheAdminDataRange() {
        PermFixture.ctx(admin);
        // An org-type group under a top-level super-type group, with org and APP added as its
        // range just below.
        long group = PermFixture.adminGroup(PermFixture.adminGroup(0, PermFixture.SUPER_TYPE), PermFixture.ORG_TYPE);
        long org = PermFixture.bizOrg(PermFixture.root), orgAdmin = user(), plain = user();
        // a and b hold positions in org, which puts them inside the group's range.
        long a = user(PermFixture.pos(org, false, false)), b = user(PermFixture.pos(org, false, false));
        PermFixture.admin(orgAdmin, group);
        PermFixture.adminRange(group, "org", org);
        PermFixture.adminRange(group, "app", APP);
        // b's VIEW grant is made while admin is still the caller.
        assign(grant(b, List.of(item(org, VIEW)), null));

        // a plain user is refused with the check's message, and nothing is written
        PermResult r = assignAs(plain, byNumber(grant(a, List.of(item(org, DELETE)), null)));
        assertFalse(r.isOk());
        assertTrue(r.getMsg().contains("不在当前管理员行政组织范围内或例外人员范围内。"), r.getMsg());
        // A delete-only request is refused with a different message, about the user range, at the
        // start of the result.
        r = assignAs(plain, grant(b, null, List.of(item(org, VIEW))));
        assertTrue(r.getMsg().startsWith("该用户不在您的人员管辖范围内。"), r.getMsg());
        assertEquals(0, check(a, org, BILL, DELETE));
        assertEquals(1, check(b, org, BILL, VIEW));

        // the admin of the org and app grants and removes
        assertTrue(assignAs(orgAdmin, grant(a, List.of(item(org, DELETE)), List.of())).isOk());
        assertTrue(assignAs(orgAdmin, grant(b, null, List.of(item(org, VIEW)))).isOk());
        assertEquals(1, check(a, org, BILL, DELETE));
        assertEquals(0, check(b, org, BILL, VIEW));
    }

    @Test
    void grantsThroughTheLegacyForm() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user();
        assertTrue(ps().userDirectAssignPerm(u, "DIM_ORG", org, items(VIEW), true));
        // The second call lists VIEW again together with MODIFY and leaves exactly the two items
        // on org.
        assertTrue(ps().userDirectAssignPerm(u, "DIM_ORG", org, items(VIEW, MODIFY), true));
        assertEquals(Map.of(org, Set.of(BILL + "|" + VIEW, BILL + "|" + MODIFY)), read(SERVICE.getUserFunctionPerm(of(u)).getFuncPerms()));
        assertEquals(1, check(u, org, BILL, MODIFY));
        // After the call with false and only VIEW listed, MODIFY no longer holds.
        assertTrue(ps().userDirectAssignPerm(u, "DIM_ORG", org, items(VIEW), false));
        assertEquals(0, check(u, org, BILL, MODIFY));
        // An empty item map is refused.
        assertFalse(ps().userDirectAssignPerm(u, "DIM_ORG", org, new HashMap<>(), true));
    }

    @Test
    void shieldsEachOrg() {
        PermFixture.ctx(admin);
        long o1 = PermFixture.bizOrg(PermFixture.root), o2 = PermFixture.bizOrg(PermFixture.root), u = user();
        String role = PermFixture.role(BILL, VIEW);
        PermFixture.assign(u, o1, role, false);
        PermFixture.assign(u, o2, role, false);
        // The VIEW shield on o1 blocks the role's VIEW there while o2 still allows it. BILL
        // therefore stays among u's usable entities.
        assertTrue(ps().userDisFuncPerm(u, "DIM_ORG", List.of(o1), items(VIEW), true));
        assertEquals(0, check(u, o1, BILL, VIEW));
        assertEquals(1, check(u, o2, BILL, VIEW));
        assertTrue(ps().getUsableEntitiesInfo(u).contains(BILL));
        // o1's shield does not keep the item from o2
        assertTrue(ps().userDisFuncPerm(u, "DIM_ORG", List.of(o1, o2), items(VIEW), true));
        // With both orgs shielded no usable entity is left in APP, so APP also leaves u's apps.
        assertEquals(0, check(u, o2, BILL, VIEW));
        assertFalse(ps().getUsableEntitiesInfo(u).contains(BILL), "no org left to use the entity on");
        assertFalse(ps().getUserBizApps(u).contains(PermFixture.APP));
        assertEquals(Map.of(o1, Set.of(BILL + "|" + VIEW), o2, Set.of(BILL + "|" + VIEW)),
                read(SERVICE.getUserDisFunctionPerm(of(u)).getFuncPerms()));

        // Passing false with null items lifts the shields on the listed orgs.
        assertTrue(ps().userDisFuncPerm(u, "DIM_ORG", List.of(o1, o2), null, false));
        assertEquals(1, check(u, o1, BILL, VIEW));
        // An empty org list is refused.
        assertFalse(ps().userDisFuncPerm(u, "DIM_ORG", List.of(), items(VIEW), true));
    }

    @Test
    void copiesPermissions() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), s = user(), t1 = user(), t2 = user(), t3 = user();
        // s holds a direct BILL view grant, a role giving NODIM view, and a MODIFY shield on org.
        assign(grant(s, List.of(item(org, VIEW)), null));
        PermFixture.assign(s, org, PermFixture.role(NODIM, VIEW), false);
        assertTrue(ps().userDisFuncPerm(s, "DIM_ORG", List.of(org), items(MODIFY), true));
        // The list is synchronized because the handler may be called from other threads while the
        // copy runs.
        List<String> licences = Collections.synchronizedList(new ArrayList<>());
        // A java.util.logging handler that collects every message LicenseServiceHelper's logger
        // publishes during the copy. It is removed in finally, so later tests are not affected.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                licences.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(LicenseServiceHelper.class.getName());
        logger.addHandler(handler);
        try {
            ps().copyUserPermission(s, List.of(t1, t2), true, true, false, true, new StringBuilder());
        } finally {
            logger.removeHandler(handler);
        }
        // Each target gets the direct grant, the role's NODIM view and the same shields as s.
        for (long t : new long[]{t1, t2}) {
            assertEquals(1, check(t, org, BILL, VIEW));
            assertEquals(1, check(t, org, NODIM, VIEW));
            assertEquals(read(SERVICE.getUserDisFunctionPerm(of(s)).getFuncPerms()), read(SERVICE.getUserDisFunctionPerm(of(t)).getFuncPerms()));
        }
        // the licence asked for is the union of the direct grants' and the roles' entities
        String asked = licences.stream().filter(m -> m.contains(" " + t1 + " ")).findFirst().orElse("");
        // The message naming t1 has the id between spaces, so a longer id containing t1's digits
        // is not picked.
        assertTrue(asked.contains(BILL) && asked.contains(NODIM), asked);

        // With only copyUserPerm set, direct grants are copied but roles are not, so t3 has BILL
        // view and lacks NODIM view.
        UserPermCopyReq req = new UserPermCopyReq();
        req.setSourceUserId(s);
        req.setTargetUserIds(List.of(t3));
        req.setCopyUserPerm(true);
        assertTrue(SERVICE.copyUserPerm(req).isOk());
        assertEquals(1, check(t3, org, BILL, VIEW));
        assertEquals(0, check(t3, org, NODIM, VIEW));
    }

    @Test
    void deletesWhatAUserHolds() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user(), other = user();
        String role = PermFixture.role(NODIM, VIEW);
        // u and other receive the same direct grant and role, so the deletion below can show that
        // other keeps both.
        for (long one : new long[]{u, other}) {
            assign(grant(one, List.of(item(org, VIEW)), null));
            PermFixture.assign(one, org, role, false);
        }
        assertTrue(ps().userDisFuncPerm(u, "DIM_ORG", List.of(org), items(MODIFY), true));
        // A field permission row for u on BILL's number field with fcontrolmode '10'.
        exec("INSERT INTO t_perm_userfieldperm (fid, fuserid, fappid, fentitynum, ffieldname, fcontrolmode, fdimid) VALUES (?, ?, ?, ?, 'number', '10', ?)",
                DB.genLongId("t_perm_userfieldperm"), u, APP, BILL, org);
        // getUserAllPerm returns direct grants, shields and field permissions together. The field
        // row comes back with a description of its control mode.
        GetUserAllPermResp all = SERVICE.getUserAllPerm(of(u));
        assertEquals(Map.of(org, Set.of(BILL + "|" + VIEW)), read(all.getFuncPerms()));
        assertEquals(Map.of(org, Set.of(BILL + "|" + MODIFY)), read(all.getDisFuncPerms()));
        FieldPerm field = all.getFieldPerms().get(0).getFieldPermSet().iterator().next();
        assertEquals("number|禁止查看", field.getFieldName() + "|" + field.getControlModeDesc());

        // Deleting u also drops u's role assignment, so NODIM view turns 0, while other's grant
        // and role stay.
        assertTrue(ps().deleteUserPermission(List.of(u), new StringBuilder()));
        all = SERVICE.getUserAllPerm(of(u));
        assertTrue(all.getFuncPerms().isEmpty() && all.getDisFuncPerms().isEmpty() && all.getFieldPerms().isEmpty());
        assertEquals(0, check(u, org, NODIM, VIEW));
        assertEquals(1, check(other, org, BILL, VIEW));
        assertEquals(1, check(other, org, NODIM, VIEW));
    }

    @Test
    void refusesWhatTheRulesForbid() {
        long u = user(), other = user();
        PermFixture.ctx(u);
        // Reading another user's grants as a plain user throws.
        assertThrows(KDBizException.class, () -> SERVICE.getUserFunctionPerm(of(other)), "no view permission on user groups");
        PermFixture.ctx(admin);
        UserPermCopyReq req = new UserPermCopyReq();
        req.setSourceUserId(u);
        req.setTargetUserIds(List.of(other));
        // No copy flag is set, so the copy is refused.
        assertEquals("请选择需要复制的权限。", assertThrows(RuntimeException.class, () -> SERVICE.copyUserPerm(req)).getMessage());
        req.setCopyRole(true);
        // Eleven targets, one over the limit of ten. copyRole is set first so the missing-flag
        // check passes.
        req.setTargetUserIds(java.util.Collections.nCopies(11, other));
        assertEquals("目标用户数量不可超过10。", assertThrows(RuntimeException.class, () -> SERVICE.copyUserPerm(req)).getMessage());
        // A null source with a single target is rejected for the missing source id.
        req.setSourceUserId(null);
        req.setTargetUserIds(List.of(other));
        assertEquals("sourceUserId is required", assertThrows(KDBizException.class, () -> SERVICE.copyUserPerm(req)).getMessage());
        assertEquals("userId is required", assertThrows(KDBizException.class, () -> SERVICE.getUserAllPerm(new UserDirectPermReq())).getMessage());
    }

    @Test
    void keepsMasterDataByReflection() {
        PermFixture.ctx(admin);
        StringBuilder error = new StringBuilder();
        User user = new User();
        user.setName("反射用户");
        user.setPhone(PermFixture.next("139"));
        user.setUsertype("1");
        // The id read from user after this call is used by every later lookup.
        assertTrue(ps().createUser(user, error), error.toString());
        User read = ps().queryUser(user.getId(), error);
        assertEquals(user.getPhone(), read.getPhone());
        // The new user is stored with fenable '1'.
        assertEquals("1", value("SELECT fenable FROM t_sec_user WHERE fid = ?", user.getId()));
        user.setName("改名用户");
        user.setPhone(null);
        // Modifying with a null phone still succeeds, and the new name is read back.
        assertTrue(ps().modifyUser(user, error));
        assertEquals("改名用户", ps().queryUser(user.getId(), error).getName());
        // An empty User is refused.
        assertFalse(ps().createUser(new User(), error));

        Bizpartner partner = new Bizpartner();
        partner.setNumber(PermFixture.next("bp"));
        partner.setName("伙伴");
        partner.setType("1");
        // The partner is created, renamed, linked to the user, and then the link and the partner
        // are deleted in turn. The final query expects no partner row left.
        assertTrue(ps().createBizpartner(partner, error), error.toString());
        partner.setName("伙伴二");
        assertTrue(ps().modifyBizpartner(partner, error));
        assertEquals("伙伴二", ps().queryBizpartner(partner.getId(), error).getName());
        BizpartnerUser link = new BizpartnerUser();
        link.setBizpartner(String.valueOf(partner.getId()));
        link.setUser(String.valueOf(user.getId()));
        link.setUsertype("3");
        link.setBizpartnertype("1");
        assertTrue(ps().createBizpartnerUser(link, error), error.toString());
        assertEquals(String.valueOf(user.getId()), ps().queryBizpartnerUser(link.getId(), error).getUser());
        assertTrue(ps().deleteBizpartnerUser(List.of(link.getId()), error));
        assertTrue(ps().deleteBizpartner(List.of(partner.getId()), error));
        assertNull(value("SELECT fid FROM t_bd_bizpartner WHERE fid = ?", partner.getId()));

        String entity = PermFixture.next("ent");
        // Relating the new entity to APP writes one bizobjapp row.
        assertTrue(ps().saveEntityAppRelation(Map.of(entity, List.of(APP)), error), error.toString());
        assertEquals(APP, value("SELECT fbizappid FROM t_perm_bizobjapp WHERE fbizobjid = ?", entity));
        Map<String, List<String>> none = new HashMap<>();
        none.put(entity, null);
        // A null app list for the entity removes that row.
        assertTrue(ps().saveEntityAppRelation(none, error));
        assertNull(value("SELECT fbizappid FROM t_perm_bizobjapp WHERE fbizobjid = ?", entity));
    }

    @Test
    void keepsUserGroupMembers() {
        PermFixture.ctx(admin);
        // Only ids are generated for the groups and no group rows are inserted, yet the
        // assignments below succeed.
        long u1 = user(), u2 = user(), g1 = DB.genLongId("t_sec_usergroup"), g2 = DB.genLongId("t_sec_usergroup");
        UserAssignUserGroupReq byUser = new UserAssignUserGroupReq();
        byUser.setUserId(u1);
        byUser.setAddUserGroupIdSet(Set.of(g1, g2));
        // getData() is a map whose dataChange entry is TRUE, since both memberships were added.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) ps().userAssignUserGroup(byUser).getData()).get("dataChange"));
        assertEquals(Map.of(u1, Set.of(g1, g2)), ps().getUIdGrpIdSetMap(Set.of(u1)));

        UserGroupAssignUserReq byGroup = new UserGroupAssignUserReq();
        byGroup.setUserGroupId(g1);
        byGroup.setAddUserIdSet(Set.of(u2));
        byGroup.setDelUserIdSet(Set.of(u1));
        // g1 swaps u1 for u2, while g2 keeps u1.
        assertTrue(ps().userGroupsAssignUser(byGroup).isOk());
        assertEquals(Map.of(g1, Set.of(u2), g2, Set.of(u1)), ps().getGrpIdUIdSetMap(Set.of(g1, g2)));

        PermLogReq log = logReq("save");
        // A null delete set is accepted, and adding u1 back leaves g1 with both users.
        byGroup.setAddUserIdSet(Set.of(u1));
        byGroup.setDelUserIdSet(null);
        assertTrue(ps().userGroupsAssignUserWithPermLog(List.of(byGroup), log).isOk());
        assertEquals(Map.of(g1, Set.of(u1, u2)), ps().getGrpIdUIdSetMap(Set.of(g1)));
    }

    /**
     * A fresh business type per call, so log queries filtered by it see only the rows of the test
     * that used it.
     */
    static PermLogReq logReq(String op) {
        PermLogReq log = new PermLogReq();
        log.setBusiType(PermFixture.next("bt"));
        log.setOp(op);
        log.setOpbtn(op);
        log.setInterfaceMethod("UserDirectPermServiceTest");
        log.setAppId(APP);
        log.setCloudId("PFTESTCLOUD");
        return log;
    }

    /** A row of the entity (perm_userpermdetail or perm_direct_disperm): the item of the test bill for the user on the org. */
    static DynamicObject row(String entity, long userId, long org, String permItemId) {
        // Builds the row without saving it. The _id fields take the referenced ids.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("user_id", userId);
        row.set("dimtype", "bos_org");
        row.set("dimid_id", org);
        row.set("bizapp_id", APP);
        row.set("entitytype_id", BILL);
        row.set("permitem_id", permItemId);
        return row;
    }

    @Test
    void hooksRunFromTheOperations() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), a = user(), b = user();
        assertEquals(0, check(a, org, BILL, VIEW));
        PermLogReq log = logReq("save");
        // Two unsaved rows for a and b, saved together through SERVICE.save, which runs the
        // entity's save operation.
        DynamicObject[] rows = {row("perm_userpermdetail", a, org, VIEW), row("perm_userpermdetail", b, org, VIEW)};
        assertTrue(SERVICE.save(opReq("perm_userpermdetail", "save", rows, log)).isOk());
        assertEquals(1, check(a, org, BILL, VIEW), "the hook cleared the caches");
        // one log entry a user, each with its own number
        assertEquals(2L, count("SELECT COUNT(DISTINCT fnumber) FROM t_perm_log WHERE fbusi_type = ? AND fop = 'save'", log.getBusiType()));

        // an id that is not there is reported; the known row goes and its hook runs
        log.setOp("delete");
        // An id that no row was saved under.
        long gone = DB.genLongId("t_perm_userpermdetail");
        // Deletes rows[0] and the unknown id in one operation. The result is a partial success
        // that names only rows[0] and carries one error for the unknown id.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "perm_userpermdetail",
                new Object[]{rows[0].getPkValue(), gone}, opReq("perm_userpermdetail", "delete", null, log).getOption());
        assertFalse(result.isSuccess());
        assertEquals(List.of(rows[0].getPkValue()), result.getSuccessPkIds());
        assertEquals(String.valueOf(gone), String.valueOf(result.getAllErrorOrValidateInfo().get(0).getPkValue()));
        assertEquals(0, check(a, org, BILL, VIEW));
        assertEquals(1, check(b, org, BILL, VIEW));
        // The delete log names a's user number, since only a's row went.
        assertEquals(String.valueOf(value("SELECT fnumber FROM t_sec_user WHERE fid = ?", a)),
                value("SELECT fop_item_number FROM t_perm_log WHERE fbusi_type = ? AND fop = 'delete'", log.getBusiType()));

        // SERVICE.del takes the main ids as strings.
        PermOperationReq del = opReq("perm_userpermdetail", "delete", null, logReq("delete"));
        del.setMainIdSet(Set.of(String.valueOf(rows[1].getPkValue())));
        assertTrue(SERVICE.del(del).isOk());
        assertEquals(0, check(b, org, BILL, VIEW));
    }

    /**
     * One import row for BILL in perm_testapp on the org, with user, org and item given by number
     * and the item id left empty.
     */
    static UserDirectPermImportBean bean(int line, String userNumber, String orgNumber, String permItemNumber) {
        UserDirectPermImportBean bean = new UserDirectPermImportBean();
        bean.setLineNum(line);
        bean.setNumber(userNumber);
        bean.setUserNumber(userNumber);
        bean.setDimTypeBig("DIM_ORG");
        bean.setDimType("bos_org");
        bean.setDimNum(orgNumber);
        bean.setIncludeSub(false);
        bean.setAppNumber("perm_testapp");
        bean.setEntityNumber(BILL);
        bean.setPermItemNumber(permItemNumber);
        bean.setPermItemId("");
        return bean;
    }

    @Test
    void checksImportRows() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user();
        assign(grant(u, List.of(item(org, VIEW)), null));
        String userNumber = (String) value("SELECT fnumber FROM t_sec_user WHERE fid = ?", u);
        String orgNumber = (String) value("SELECT fnumber FROM t_org_org WHERE fid = ?", org);
        PermBeforeSaveCheckReq<UserDirectPermImportBean> req = new PermBeforeSaveCheckReq<>();
        req.setEnumsImportType(EnumsImportType.NEW);
        req.setNeedCheckBeanList(List.of(bean(1, userNumber, orgNumber, "modify"), bean(2, userNumber, orgNumber, "view"),
                bean(3, "nobody", orgNumber, "modify")));
        PermCheckResp resp = SERVICE.beforeSaveCheck(req);
        assertFalse(resp.isPass());
        assertEquals(Set.of(1), resp.getPassedMap().keySet(), String.valueOf(resp.getFailedErrorMap()));
        assertEquals(List.of("数据已存在。"), resp.getFailedErrorMap().get(2));
        assertTrue(resp.getFailedErrorMap().get(3).contains("工号“nobody”不存在。"));
    }

    @Test
    void readsRowsByDimension() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user();
        assign(grant(u, List.of(item(org, VIEW)), null));
        GetUserFuncDimReq req = new GetUserFuncDimReq();
        // Return type 1 keys rows by user, app, entity, item, dimension type and dimension id
        // joined with '|', for example u|APP|BILL|VIEW|bos_org|org. Return type 2 keys the same
        // row by its id.
        req.setReturnType(1);
        req.setUserIdSet(Set.of(u));
        Map<String, UserFuncDim> byKey = UserDirectPermService.getUserFuncDimMap(req);
        UserFuncDim one = byKey.get(u + "|" + APP + "|" + BILL + "|" + VIEW + "|bos_org|" + org);
        assertEquals(Boolean.FALSE, one.getIncludeSub());
        req.setReturnType(2);
        assertEquals(Set.of(one.getId()), UserDirectPermService.getUserFuncDimMap(req).keySet());
        // The one dimension type among u's rows.
        assertEquals(Set.of("bos_org"), UserDirectPermService.getDimTypeSet(req));

        // numbers that name nothing select nothing
        req.setUserIdSet(null);
        req.setUserNumberSet(Set.of("nobody"));
        assertTrue(UserDirectPermService.getUserFuncDimMap(req).isEmpty());
        assertTrue(UserDirectPermService.getDimTypeSet(req).isEmpty());
    }
}
