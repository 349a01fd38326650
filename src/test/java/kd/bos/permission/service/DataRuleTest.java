/*
 * Checks how data rules narrow what a user may see, and the filters built to show administrators
 * what they are in charge of. Each lookup's filter is judged by which of a known set of bill or
 * org ids it admits, and a null result means no restriction. Rules are tested several ways: per
 * role entry in the new model, as a role rule set with the new-model parameter off, as user-wide
 * over-all rules, and as user rule sets. Lookups are checked by app id and by app number. host()
 * runs once before all tests; the admin-filter test switches the context user itself.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.*;
import static kd.bos.permission.service.ComRoleServiceTest.dr;
import static kd.bos.permission.service.ComRoleServiceTest.drPr;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.util.PermFilterUtil;

/** Jobs D9 (data rules) and K1 (permission filters). */
class DataRuleTest {
    /**
     * App number passed where a lookup takes the app by number; the tests expect it to give the
     * same result as APP.
     */
    private static final String APPNUM = "perm_testapp";

    @BeforeAll
    static void start() {
        host();
    }

    /**
     * Creates the rule through the service, which validates it, and returns the id the service set
     * on info; a rejected rule fails the test with the message from sb.
     */
    static long rule(String entityNum, String condition) {
        DataRuleInfo info = new DataRuleInfo();
        info.setNumber(next("dr"));
        info.setAppId(APP);
        info.setEntityNum(entityNum);
        info.setDataRule(condition);
        StringBuilder sb = new StringBuilder();
        assertTrue(ps().newDataRule(info, sb), sb.toString());
        return info.getId();
    }

    /** The role's rule on VIEW of the test bill (new model, as a common role's save writes it). */
    static void ruleOn(String roleId, long ruleId) {
        // Increment mode adds the entry to whatever the role already holds.
        assertTrue(DataRuleCache.roleAssignDataRule(roleId, List.of(dr(ruleId)), AssignModEnum.ASSIGNMODE_INCREMENT).isOk());
    }

    @Test
    void roleRuleNarrowsTheUsersRowsOnItsOrg() {
        // Three sibling orgs and a sub-org of o1. o1 and o2 get an A and a B bill, o3 and sub a B
        // bill only, and the rule keeps just this test's A bills.
        long o1 = bizOrg(root), o2 = bizOrg(root), o3 = bizOrg(root), sub = bizOrg(o1);
        String n = next("n");
        long a1 = bill(o1, n + "A"), b1 = bill(o1, n + "B"), a2 = bill(o2, n + "A"), b2 = bill(o2, n + "B"), b3 = bill(o3, n + "B"), bs = bill(sub, n + "B");
        String limited = role(BILL, VIEW), free = role(BILL, VIEW);
        ruleOn(limited, rule(BILL, "number = '" + n + "A'"));
        long u = user();
        // The user holds the limited role on o1 with its sub-orgs (the true flag) and the free
        // role on o2. The user also holds the limited role on o3, but only for a period that has
        // ended.
        assign(u, o1, limited, true);
        assign(u, o2, free, false);
        // 86400000 ms is one day, so both the start and end of the o3 assignment lie in the past.
        Date past = new Date(System.currentTimeMillis() - 86400000L);
        assign(u, o3, limited, false, past, past);
        Long[] all = {a1, b1, a2, b2, b3, bs};
        // o1's rows (and its sub-org's) must meet the rule; o2 is unrestricted; o3 is not the user's (function permission decides there)
        assertEquals(Set.of(a1, a2, b2, b3), seen(BILL, ps().getDataRule(u, APPNUM, BILL, VIEW), all));
        assertEquals(Set.of(a1, a2, b2, b3), seen(BILL, ps().getDataPermWithOrg(u, APP, BILL), all));
        // The view filter also leaves out b3, so unlike getDataRule it drops the org where the
        // user's assignment has lapsed.
        assertEquals(Set.of(a1, a2, b2), seen(BILL, ps().getViewPermFilter(u, APP, BILL), all));
        assertEquals(Set.of(a1, a2, b2), seen(BILL, PermFilterUtil.getViewPermFilter(u, APPNUM, BILL), all));
        // Given o1 alone only the rule applies, and the A bills of any org pass.
        assertEquals(Set.of(a1, a2), seen(BILL, ps().getDataRuleWithoutDim(u, APP, BILL, VIEW, List.of(o1)), all));
        assertEquals(Set.of(a1, a2), seen(BILL, ps().getDataPermission(u, o1, APP, BILL, VIEW).getFilter(), all));
        // With o1 and o2, the free role on o2 brings b2 back while b1 stays out.
        assertEquals(Set.of(a1, a2, b2), seen(BILL, ps().getDataPermission(u, APP, BILL, List.of(o1, o2)), a1, b1, a2, b2));
        // one unrestricted org leaves the org-less forms unrestricted
        assertNull(ps().getDataPermission(u, APP, BILL));
        assertNull(ps().getDataRuleWithoutDim(u, APP, BILL, VIEW, List.of()));
        // an assignment out of its period limits nothing
        assertNull(ps().getDataRuleWithoutDim(u, APP, BILL, VIEW, List.of(o3)));
        // Row by row, a1 meets the rule and b1 does not; the filter form answers for the whole
        // set, refusing {a1, b1} and accepting {a1, b2}.
        assertEquals(Map.of(a1, true, b1, false), ps().matchDataRule(u, APP, BILL, VIEW, new Object[]{a1, b1}, null));
        assertFalse(ps().matchDataRule(u, APP, BILL, VIEW, new QFilter("id", "in", List.of(a1, b1)).toArray()));
        assertTrue(ps().matchDataRule(u, APP, BILL, VIEW, new QFilter("id", "in", List.of(a1, b2)).toArray()));
        // a rule on another item, and a user without roles, limit nothing
        assertNull(ps().getDataRule(u, APP, BILL, MODIFY));
        assertNull(ps().getDataRule(user(), APP, BILL, VIEW));
        superUser(u);
        // Once the user is a super user, no rule is returned at all.
        assertNull(ps().getDataRule(u, APP, BILL, VIEW));
    }

    /** getDataRuleScript, matchDataRuleWithoutDim and the multi-basedata-property methods take an app number like the others. */
    @Test
    void appNumberIsResolvedByEveryRuleLookup() {
        long o1 = bizOrg(root);
        String n = next("n");
        long a = bill(o1, n + "A"), b = bill(o1, n + "B");
        String r = role(BILL, VIEW);
        ruleOn(r, rule(BILL, "number = '" + n + "A'"));
        // A property rule on the bill's orgs property whose condition admits o1 alone.
        NewDrPrPerm pr = drPr(rule("bos_org", "id = " + o1));
        pr.setPropKey("orgs");
        assertTrue(DataRuleCache.roleAssignDataRuleProp(r, List.of(pr), AssignModEnum.ASSIGNMODE_INCREMENT).isOk());
        long u = user();
        assign(u, o1, r, false);
        QFilter[] rows = new QFilter("id", "in", List.of(a, b)).toArray();
        // Each lookup is run with the app id and with the app number and must agree; the app is
        // the failure message.
        for (String app : new String[]{APP, APPNUM}) {
            assertEquals(ps().getDataRule(u, APP, BILL, VIEW).toString(), ps().getDataRuleScript(u, app, BILL, VIEW, new HashMap<>()), app);
            assertEquals(Map.of(a, true, b, false), ps().matchDataRuleWithoutDim(u, app, BILL, VIEW, rows, List.of(o1)), app);
            assertTrue(ps().existsMulBdPropDataRule(u, app, BILL, "orgs", new HashMap<>()), app);
            // Of the candidates o1 and root, the property rule admits o1 and refuses root.
            Map<String, Object> able = ps().getAblePkIdsForMulBdProp(u, app, BILL, "orgs", List.of(o1, root), List.of(), new HashMap<>());
            assertEquals(List.of(o1), able.get("hasPermPkIds"), app);
            assertEquals(List.of(root), able.get("noPermPkIds"), app);
        }
        // the base data property "org": the rule on the referenced orgs, the chosen ones kept
        assertEquals(Set.of(o1), seen("bos_org", ps().getDataRuleForBdProp(u, APPNUM, BILL, "orgs", VIEW, null, false, new HashMap<>()), o1, root));
        // Passing root as chosen keeps it in the result although the rule refuses it; with the
        // boolean argument true the call returns null.
        assertEquals(Set.of(o1, root), seen("bos_org", ps().getDataRuleForBdProp(u, APP, BILL, "orgs", VIEW, List.of(root), false, new HashMap<>()), o1, root));
        assertNull(ps().getDataRuleForBdProp(u, APP, BILL, "orgs", VIEW, null, true, new HashMap<>()));
    }

    /** The old model: the role's rule set (roleAssignDataRules) narrows the role's orgs while the model is switched off. */
    @Test
    void oldModelRoleRuleSet() {
        long o1 = bizOrg(root);
        String n = next("n");
        long a = bill(o1, n + "A"), b = bill(o1, n + "B");
        String r = role(BILL, VIEW);
        long u = user();
        assign(u, o1, r, false);
        // The rule set refers to the rule by id only.
        DataRuleInfo onlyA = new DataRuleInfo();
        onlyA.setId(rule(BILL, "number = '" + n + "A'"));
        DataRulesInfo set = new DataRulesInfo();
        set.setDataRuleList(List.of(onlyA));
        StringBuilder sb = new StringBuilder();
        // The finally block removes the parameter row and clears all caches before later tests
        // run.
        exec("MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enableRoleDataRuleNewModel', '0')");
        try {
            // increment gives the set to the role and cancel takes it away, after which the role
            // no longer limits the user.
            assertTrue(ps().roleAssignDataRules(r, set, "increment", sb), sb.toString());
            assertEquals(onlyA.getId(), ps().queryRoleDatatRules(r).getDataRuleList().get(0).getId());
            assertEquals(Set.of(a), seen(BILL, ps().getDataRule(u, APP, BILL, VIEW), a, b));
            assertTrue(ps().roleAssignDataRules(r, set, "cancel", sb), sb.toString());
            assertNull(ps().getDataRule(u, APP, BILL, VIEW));
        } finally {
            exec("DELETE FROM t_perm_param WHERE fkey = 'enableRoleDataRuleNewModel'");
            CacheMrg.clearAllCache();
        }
    }

    @Test
    void storedRulesAndUserRules() {
        long o1 = bizOrg(root);
        String n = next("n");
        long a = bill(o1, n + "A"), b = bill(o1, n + "B"), c = bill(o1, n + "C");
        StringBuilder sb = new StringBuilder();
        // a rule needs number, entity and a condition the entity can run, and a number of its own
        DataRuleInfo bad = new DataRuleInfo();
        bad.setNumber(next("dr"));
        bad.setEntityNum(BILL);
        bad.setDataRule("nosuchfield = 1");
        // Rejected first for a field the bill lacks and then for a missing condition; a third
        // rejection below comes from a number already in use.
        assertFalse(ps().newDataRule(bad, sb));
        bad.setDataRule(null);
        assertFalse(ps().newDataRule(bad, sb));
        long notC = rule(BILL, "number <> '" + n + "C'");
        String number = ps().queryDataRule(new QFilter("id", "=", notC).toArray(), sb)[0].getNumber();
        bad.setNumber(number);
        bad.setDataRule("1 = 1");
        assertFalse(ps().newDataRule(bad, sb));
        DataRuleInfo onlyA = new DataRuleInfo();
        onlyA.setNumber(number);
        onlyA.setEntityNum(BILL);
        onlyA.setDataRule("number <> '" + n + "B'");
        // After this change the rule with id notC admits every row but B, which is why the checks
        // below expect a and c.
        assertTrue(ps().modifyDataRule(notC, onlyA, sb), sb.toString());
        assertEquals(onlyA.getDataRule(), ps().queryDataRule(new QFilter("number", "=", number).toArray(), sb)[0].getDataRule());
        long u = user();
        // the over-all rule of the user narrows the entity and, through references, what refers to it
        OverAllDataRuleInfo overall = new OverAllDataRuleInfo();
        overall.setEntityNum(BILL);
        overall.setDataRuleId(notC);
        assertTrue(ps().userAssignOverAllDataRules(u, List.of(overall), "increment", sb));
        assertEquals(Set.of(a, c), seen(BILL, ps().getUserOverAllDataRule(u, BILL), a, b, c));
        assertEquals(Set.of(a, c), seen(BILL, ps().getUserOverAllDataRulesFilter(u, BILL), a, b, c));
        assertEquals(Set.of(a, c), seen(BILL, ps().getDataRule(u, APP, BILL, VIEW), a, b, c));
        // cancel removes the over-all rule again.
        assertTrue(ps().userAssignOverAllDataRules(u, List.of(overall), "cancel", sb));
        assertNull(ps().getUserOverAllDataRule(u, BILL));
        // a rule set of the user (old model) narrows in the same way; a missing rule fails the assignment
        DataRulesInfo set = new DataRulesInfo();
        // The set names the rule by number only; the assignment resolves it to notC, as
        // queryUserDataRules shows.
        DataRuleInfo byNumber = new DataRuleInfo();
        byNumber.setNumber(number);
        set.setDataRuleList(List.of(byNumber));
        assertTrue(ps().userAssignDataRules(u, set, "increment", sb), sb.toString());
        assertEquals(notC, ps().queryUserDataRules(u, 0L, null).getDataRuleList().get(0).getId());
        assertEquals(Set.of(a, c), seen(BILL, ps().getDataRule(u, APP, BILL, VIEW), a, b, c));
        byNumber.setNumber(next("none"));
        assertFalse(ps().userAssignDataRules(u, set, "increment", sb));
        // deleting the rule takes it out of every assignment
        assertTrue(ps().delDataRule(new QFilter("id", "=", notC).toArray(), sb));
        assertNull(ps().getDataRule(u, APP, BILL, VIEW));
        // A second delete of the same rule fails.
        assertFalse(ps().delDataRule(new QFilter("id", "=", notC).toArray(), sb));
    }

    @Test
    void adminFiltersShowWhatTheAdminIsInChargeOf() {
        long o1 = bizOrg(root), o2 = bizOrg(root);
        long in = user(pos(o1, false, false)), out = user(pos(o2, false, false));
        // g's range covers o1 both as org and as business unit, and adm is its administrator.
        long g = adminGroup(adminGroup(0, ORG_TYPE), ORG_TYPE), adm = user();
        adminRange(g, "org", o1);
        adminRange(g, "bizunit", o1);
        admin(adm, g);
        // The local string seen shares its name with the seen(...) helper; Java keeps variable and
        // method names apart, so both uses compile.
        String seen = role(BILL, VIEW), unseen = role(BILL, VIEW);
        // Only seen joins g's roles, so unseen lies outside what adm is in charge of.
        exec("INSERT INTO t_perm_admingrouprole (fid, fusergroupid, froleid) VALUES (?, ?, ?)", DB.genLongId("t_perm_admingrouprole"), g, seen);
        // in holds seen on o1 and o2; out holds unseen on o1, and on o2 under another dimension
        // type.
        long inO1 = userRole(in, o1, seen, "bos_org"), inO2 = userRole(in, o2, seen, "bos_org"), outO1 = userRole(out, o1, unseen, "bos_org"),
                other = userRole(out, o2, unseen, "DIM_OTHER");
        ctx(adm);
        // The map names the fields of the queried entity each filter builds on;
        // enableJustShowAdminCharged turns the narrowing on.
        Map<String, Object> on = map("enableJustShowAdminCharged", true, "userField", "user", "dimTypeField", "dimtype", "dimIdField", "org",
                "dimObjIdField", "id", "roleIdField", "role");
        assertEquals(Set.of(in), seen("bos_user", PermFilterUtil.getAdminChargeUserQfilter(map("userField", "id", "enableJustShowAdminCharged", true)), in, out));
        // inO1 is kept for its org in range; other, of a dimension type besides bos_org, is kept
        // as well though its org o2 is outside the range.
        assertEquals(Set.of(inO1, other), seen("perm_userrole", PermFilterUtil.getDimTypeUserDataQfilter(on), inO1, inO2, outO1, other));
        assertEquals(Set.of(o1), seen("bos_org", PermFilterUtil.getDimObjQfilter(on), o1, o2));
        // the roles of the admin's group; prefixed through the role field
        assertEquals(Set.of(inO1, inO2), seen("perm_userrole", PermFilterUtil.getComRoleQfilter(on), inO1, inO2, outO1));
        // With the switch off both filters are null, so nothing is narrowed.
        on.put("enableJustShowAdminCharged", false);
        assertNull(PermFilterUtil.getDimTypeUserDataQfilter(on));
        assertNull(PermFilterUtil.getDimObjQfilter(on));
        // an admin whose group has no roles sees none of them (but the public ones)
        long bare = user();
        admin(bare, adminGroup(0, ORG_TYPE));
        ctx(bare);
        assertEquals(Set.of(), seen("perm_role", PermFilterUtil.getComRoleQfilter(map("roleIdField", "id")), seen, unseen));
        ctx(1L);
    }

    /**
     * Writes the assignment row directly, so any dimension type string can be used, and returns
     * its id for the filter checks.
     */
    static long userRole(long userId, long orgId, String roleId, String dimType) {
        long id = DB.genLongId("t_perm_userrole");
        exec("INSERT INTO t_perm_userrole (fid, fuserid, forgid, froleid, fdimtype) VALUES (?, ?, ?, ?, ?)", id, userId, orgId, roleId, dimType);
        return id;
    }
}
