/*
 * Tests the permission service's field-permission and operation-rule lookups against rows written
 * straight into the permission tables. The helpers fieldPerm, appFieldPerm and opRule insert the
 * linked header, link and detail rows. Each test then builds orgs, bills, roles and users through
 * the shared fixture and asserts on what ps() returns for that user, org, app and entity. The
 * field helper clears the permission cache after its inserts, so the lookups that follow see the
 * new rows.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs D8 (field permissions) and D10 (operation rules). */
class FieldOpRuleTest {

    @BeforeAll
    static void start() {
        // Runs once before any test of the class, so all tests share whatever this fixture call
        // sets up.
        host();
    }

    /** A field permission of the role: control mode "10" no view, "20" no edit. */
    static void fieldPerm(String roleId, String entityNum, String field, String mode) {
        // Fixes the app to APP, so a permission written through this helper only takes effect in
        // the test app.
        appFieldPerm(APP, roleId, entityNum, field, mode);
    }

    static void appFieldPerm(String appId, String roleId, String entityNum, String field, String mode) {
        // The one generated id serves as both fid and fmasterid, so the header row is its own
        // master.
        String fp = DB.genStringId("t_perm_fieldperm");
        exec("INSERT INTO t_perm_fieldperm (fid, fmasterid) VALUES (?, ?)", fp, fp);
        // Links the role to the field permission; without this row the detail below belongs to no
        // role.
        exec("INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES (?, ?, ?)", DB.genStringId("t_perm_rolefieldperm"), roleId, fp);
        // The detail row carries the app id, which is what fieldPermissionHoldsInItsAppOnly relies
        // on to keep a rule inside its app.
        exec("INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fentitynum, ffieldname, fcontrolmode, fappid) VALUES (?, ?, ?, ?, ?, ?)",
                DB.genStringId("t_perm_fieldpermdetail"), fp, entityNum, field, mode, appId);
        // The rows bypass the service, so the cache is cleared here before any test queries the
        // new permission.
        CacheMrg.clearAllCache();
    }

    @Test
    void fieldPermissionOfTheRoleShowsOnItsOrg() {
        ctx(1L);
        // o3 gets no assignment and serves as the org where nothing applies.
        long o1 = bizOrg(root), o2 = bizOrg(root), o3 = bizOrg(root);
        long a1 = bill(o1, next("n")), a2 = bill(o2, next("n"));
        String hide = role(BILL, VIEW), lock = role(BILL, VIEW), flat = role(NODIM, VIEW);
        // Mode "10" hides number on o1, mode "20" locks org on o2, and the NODIM role locks number
        // with no org dimension.
        fieldPerm(hide, BILL, "number", "10");
        fieldPerm(lock, BILL, "org", "20");
        fieldPerm(flat, NODIM, "number", "20");
        long u = user();
        assign(u, o1, hide, false);
        assign(u, o2, lock, false);
        assign(u, o1, flat, false);
        FieldControlRules rules = ps().getFieldControlRules(u, "perm_testapp", BILL);
        assertEquals(Set.of("number"), rules.getDimObjRules().get(o1).getCanNotReadFields());
        // hide only marks number as not viewable, yet the test expects it in the not-write set as
        // well.
        assertEquals(Set.of("number"), rules.getDimObjRules().get(o1).getCanNotWriteFields());
        assertEquals(Set.of(), rules.getDimObjRules().get(o2).getCanNotReadFields());
        assertEquals(Set.of("org"), rules.getDimObjRules().get(o2).getCanNotWriteFields());
        assertEquals(Set.of("number"), ps().getFieldControlRule(u, o1, APP, BILL).getCanNotReadFields());
        // o3 has no assigned role, so both of its sets come back empty.
        assertEquals(Set.of(), ps().getFieldControlRule(u, o3, APP, BILL).getCanNotWriteFields());
        assertEquals(Set.of("org"), ps().getAllFieldControlRule(u, APP, BILL).get(o2).getCanNotWriteFields());
        // The sum joins all orgs: not-read is {number} from o1, and not-write is {number} from o1
        // plus {org} from o2.
        FieldControlRule sum = ps().getFieldRulesSum(u, APP, BILL);
        assertEquals(Set.of("number"), sum.getCanNotReadFields());
        assertEquals(Set.of("number", "org"), sum.getCanNotWriteFields());
        // without dimension control the rule holds on any org
        assertEquals(Set.of("number"), ps().getFieldControlRule(u, o3, APP, NODIM).getCanNotWriteFields());
        // each row gets the rule of its org
        FieldControlRules2RuleReq req = new FieldControlRules2RuleReq();
        req.setFieldControlRules(rules);
        // Names the bill property whose org picks each row's rule: a1 lies in o1 and a2 in o2.
        req.setMainOrg("org");
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // Loads only the org property of the two bills; the resulting map is keyed by bill id as a
        // string.
        doc.addAll(List.of(BusinessDataServiceHelper.load(BILL, "org", new QFilter("id", "in", List.of(a1, a2)).toArray())));
        req.setDoc(doc);
        Map<String, FieldControlRule> byRow = ps().fieldControlRules2RuleMap(req).getData();
        assertEquals(Set.of("number"), byRow.get(String.valueOf(a1)).getCanNotReadFields());
        assertEquals(Set.of("org"), byRow.get(String.valueOf(a2)).getCanNotWriteFields());
        // another user asked for in the same request gets his own rules
        assertTrue(ps().getFieldControlRules(user(), "perm_testapp", BILL).getDimObjRules().isEmpty());
    }

    @Test
    void fieldPermissionHoldsInItsAppOnly() {
        ctx(1L);
        long o = bizOrg(root), u = user();
        // inSys is a system-app role that carries the field permission, while inApp is a test-app
        // role on the same entity that carries none.
        String inSys = appRole(SYSAPP, SYS, VIEW), inApp = role(SYS, VIEW);
        appFieldPerm(SYSAPP, inSys, SYS, "number", "10");
        assign(u, o, inSys, false);
        assign(u, o, inApp, false);
        assertEquals(Set.of("number"), ps().getFieldControlRule(u, o, SYSAPP, SYS).getCanNotReadFields());
        // The same user, org and entity asked in APP gets no hidden field, because the detail
        // row's app is SYSAPP.
        assertEquals(Set.of(), ps().getFieldControlRule(u, o, APP, SYS).getCanNotReadFields());
        assertTrue(ps().getFieldControlRules(u, APP, SYS).getDimObjRules().isEmpty());
    }

    /** An operation rule on the entity in the test app with its not-match tips and a user exempt from it. */
    static long opRule(String entityNum, String opKey, String condition, String tips, long exemptUserId) {
        // Returns the header id, which the caller needs to add a director row or to disable the
        // rule later.
        long id = DB.genLongId("t_perm_opruleobj");
        exec("INSERT INTO t_perm_opruleobj (fid, fnumber, fbizappid, fentitynum) VALUES (?, ?, ?, ?)", id, next("or"), APP, entityNum);
        exec("INSERT INTO t_perm_oprule (fentryid, fid, foperation_key, fcondition, fnotmatchtips) VALUES (?, ?, ?, ?, ?)",
                DB.genLongId("t_perm_oprule"), id, opKey, condition, tips);
        exec("INSERT INTO t_perm_opruleexuser (fentryid, fid, fuserid) VALUES (?, ?, ?)", DB.genLongId("t_perm_opruleexuser"), id, exemptUserId);
        return id;
    }

    @Test
    void operationRuleLimitsTheOperationForAllButTheExempt() {
        long o1 = bizOrg(root), o2 = bizOrg(root);
        String n = next("n"), op = next("op");
        long a = bill(o1, n + "A"), b = bill(o1, n + "B");
        long u = user(), ex = user();
        // The condition matches bill A by its number only, so B falls outside the rule.
        long obj = opRule(BILL, op, "number = '" + n + "A'", "only A", ex);
        ctx(u);
        StringBuilder tips = new StringBuilder();
        // Besides returning the filter, the call appends the rule's not-match tips to the builder.
        assertEquals(Set.of(a), seen(BILL, ps().getOperationRuleFilter(u, "perm_testapp", BILL, op, tips), a, b));
        assertEquals("only A", tips.toString());
        // A null filter means no limit: the exempt user, and an operation key with no rule on the
        // next line, both get null.
        assertNull(ps().getOperationRuleFilter(ex, APP, BILL, op, null));
        assertNull(ps().getOperationRuleFilter(u, APP, BILL, next("op"), null));
        // Each id maps to whether its bill meets the condition: A true, B false, and the exempt
        // user gets true for both.
        assertEquals(Map.of(a, true, b, false), ps().checkOperationRule(u, BILL, op, List.of(a, b), new StringBuilder()));
        assertEquals(Map.of(a, true, b, true), ps().checkOperationRule(ex, BILL, op, List.of(a, b), new StringBuilder()));
        String script = ps().getOperationRule(APP, BILL, op).getDataRule();
        // The rule's raw script, parsed back into a filter, selects the same bill as the user
        // filter above.
        assertEquals(Set.of(a), seen(BILL, QFilter.of(script), a, b));
        assertEquals(script, ps().getSpecialDataPermScript(APP, BILL, op, new StringBuilder()));
        // a view rule narrows the view filter (of an entity without items, where nothing else limits)
        opRule(FREE, "view", "number = '" + n + "A'", " ", ex);
        assertEquals(Set.of(a), seen(FREE, ps().getViewPermFilter(u, APP, FREE), a, b));
        // the current user's rule, kept for the request: another org or another builder still gets the tips
        StringBuilder first = new StringBuilder(), second = new StringBuilder();
        // The overload without a user id works for the context user set by ctx(u); the second call
        // on another org, with a fresh builder, still fills in the tips.
        assertEquals(Set.of(a), seen(BILL, ps().getOperationRuleFilter(APP, BILL, op, o1, first), a, b));
        assertEquals(Set.of(a), seen(BILL, ps().getOperationRuleFilter(APP, BILL, op, o2, second), a, b));
        assertEquals("only A", second.toString());
        // the director of the rule on an org
        exec("INSERT INTO t_perm_director (fid, fopruleobjid, forgid, fdirectorid) VALUES (?, ?, ?, ?)", DB.genLongId("t_perm_director"), obj, o1, u);
        assertTrue(ps().isOpRuleDirector(u, o1, APP, BILL, op));
        // A null org counts as a match, because u is director on o1.
        assertTrue(ps().isOpRuleDirector(u, null, APP, BILL, op));
        assertFalse(ps().isOpRuleDirector(u, o2, APP, BILL, op));
        assertFalse(ps().isOpRuleDirector(ex, o1, APP, BILL, op));
        assertEquals(List.of(o1), ps().getOpRuleDirectorChargeOrgs(u, APP, BILL, op));
        // a disabled rule binds no one
        exec("UPDATE t_perm_opruleobj SET fobjenabled = '0' WHERE fid = ?", obj);
        assertNull(ps().getOperationRuleFilter(u, APP, BILL, op, null));
        assertEquals(List.of(), ps().getOpRuleDirectorChargeOrgs(u, APP, BILL, op));
    }
}
