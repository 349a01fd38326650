/*
 * Exercises org view scheme settings per app and per form, name lookups for control types and
 * permission items, the cached old-admin switch and the privacy statement prompt. Each test writes
 * its own rows under fresh numbers or ids. Results are read back through the service or straight
 * from the tables, so no test depends on another's data.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job D17 through the registered permission service: org view schemes per app and form, names, the privacy statement. */
class PermSettingsTest {
    /**
     * What queryViewSchemeCfg is expected to answer when neither the app nor the form has a
     * setting.
     */
    private static final Long DEFAULT = 15L;

    @BeforeAll
    static void setUp() {
        host();
    }

    /** The org function set for the app and the test bill. */
    private static long orgFunc(String app) {
        // Reads the custviewscheme row for app and BILL. The value goes through Number so whatever
        // numeric type comes back converts to long.
        return ((Number) value("SELECT forgfuncid FROM t_perm_custviewscheme WHERE fbizappid = ? AND fbizobjectid = ?", app, BILL)).longValue();
    }

    @Test
    void viewSchemeIsSetReadAndDeletedForAnAppAndForAForm() {
        String app = next("app");
        // A view scheme row of the test's own, so the form-level settings point at an id that
        // exists.
        long view = DB.genLongId("t_org_viewschema");
        exec("INSERT INTO t_org_viewschema (fid, fnumber, ftreetypeid) VALUES (?, ?, 3)", view, next("v"));
        assertEquals(DEFAULT, ps().queryViewSchemeCfg(app));
        assertTrue(ps().setOrgFuncAndViewScheme(app, BIZ_VIEW));
        assertTrue(ps().setOrgFuncAndViewScheme(app, BILL, view));
        // Given no org function, the stored one equals the view row's ftreetypeid, 3. The
        // four-argument call then stores the explicit 7 on the same row.
        assertEquals(3L, orgFunc(app));
        assertTrue(ps().setOrgFuncAndViewScheme(app, BILL, 7L, view));
        assertEquals(7L, orgFunc(app));
        // Two rows: the app-level setting and one form row, which the second form call updated
        // rather than duplicated.
        assertEquals(2, count("SELECT COUNT(*) FROM t_perm_custviewscheme WHERE fbizappid = ?", app));
        assertEquals(BIZ_VIEW, ps().queryViewSchemeCfg(app));
        assertEquals(view, ps().queryViewSchemeCfg(app, BILL));
        // Delete answers true once and false when nothing is left. The form then falls back to the
        // app's BIZ_VIEW.
        assertTrue(ps().deleteViewSchemeCfg(app, BILL));
        assertFalse(ps().deleteViewSchemeCfg(app, BILL));
        assertEquals(BIZ_VIEW, ps().queryViewSchemeCfg(app, BILL));
        // With the app setting removed as well, both the app and its forms answer DEFAULT again.
        assertTrue(ps().deleteViewSchemeCfg(app));
        assertEquals(DEFAULT, ps().queryViewSchemeCfg(app));
        // another form's scheme is not the app's
        assertTrue(ps().setOrgFuncAndViewScheme(app, FREE, view));
        assertEquals(DEFAULT, ps().queryViewSchemeCfg(app, BILL));
    }

    @Test
    void namesOfAControlTypeAndAPermissionItem() {
        String type = next("DIM_T"), item = next("pi"), itemNo = next("item");
        exec("INSERT INTO t_perm_ctrltype (fid, fnumber, fentitynum) VALUES (?, ?, 'bos_org')", type, type);
        exec("INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', '测试维度')", type, type);
        exec("INSERT INTO t_perm_permitem (fid, fnumber) VALUES (?, ?)", item, itemNo);
        exec("INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, 'zh_CN', '测试权限项')", item, item);
        // Each lookup returns the zh_CN name inserted above, whether the type is looked up by
        // number or the item by id or number. An unknown item number gives null.
        assertEquals("测试维度", ps().getPermCtrlTypeNameByNumber(type));
        assertEquals("测试权限项", ps().getPermItemNameById(item));
        assertEquals("测试权限项", ps().getPermItemNameByNumber(itemNo));
        assertNull(ps().getPermItemNameByNumber(next("none")));
    }

    @Test
    void oldAdminSwitchIsCachedUntilCleared() {
        assertFalse(ps().hasEnableOldAdmin());
        exec("MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enableOldAdmin', 'true')");
        try {
            // The first call cached false, so the merged row is not seen until
            // clearHasEnableOldAdmin drops the cached value.
            assertFalse(ps().hasEnableOldAdmin());
            assertTrue(ps().clearHasEnableOldAdmin());
            assertTrue(ps().hasEnableOldAdmin());
        } finally {
            exec("DELETE FROM t_perm_param WHERE fkey = 'enableOldAdmin'");
            assertTrue(ps().clearAllCache());
        }
        assertFalse(ps().hasEnableOldAdmin());
    }

    /**
     * Inserts a statement with fstatus 'C' and fenable '1' for the form and language, and returns
     * its id. Its content is a fixed prefix plus the version, so the answer shows which version
     * was picked.
     */
    private static long statement(String form, long lang, String version) {
        long id = DB.genLongId("t_sec_privacystatement");
        exec("INSERT INTO t_sec_privacystatement (fid, fnumber, fversion, flocaleid, fformid, fcontent_tag, fstatus, fenable)"
                + " VALUES (?, ?, ?, ?, ?, ?, 'C', '1')", id, next("ps"), version, lang, form, "内容" + version);
        return id;
    }

    /**
     * Saves a signing record through the entity save rather than SQL. isagree is stored as "1" or
     * "0", and modifytime is the given epoch millis.
     */
    private static void sign(String entity, long userId, long stmt, boolean agree, long time) {
        DynamicObject sign = BusinessDataServiceHelper.newDynamicObject(entity);
        sign.set("user", userId);
        sign.set("privacystmt", stmt);
        sign.set("isagree", agree ? "1" : "0");
        sign.set("modifytime", new Date(time));
        SaveServiceHelper.save(new DynamicObject[]{sign});
    }

    @Test
    void privacyStatementIsAskedUntilTheUserAgreesToItsLatestVersion() {
        String form = next("login");
        long lang = DB.genLongId("t_bas_language");
        // The language's number is the form's own name, so both name arguments to
        // getUserPrivacyStmt can be form.
        exec("INSERT INTO t_bas_language (fid, fnumber) VALUES (?, ?)", lang, form);
        long u = user(), other = user();
        assertTrue(ps().getUserPrivacyStmt(form, form, u).isEmpty());
        statement(form, lang, "V1.9");
        long v2 = statement(form, lang, "V2.0");
        Map<String, String> asked = ps().getUserPrivacyStmt(form, form, u);
        // With V1.9 and V2.0 both enabled, the prompt carries V2.0's id, content and form.
        assertEquals(Map.of("pkid", String.valueOf(v2), "content", "内容V2.0", "formid", form), asked);
        sign("userprivacystmt", u, v2, true, 1000L);
        sign("userprivacystmt", u, v2, false, 2000L);
        // The record with the latest modifytime decides. An agreement at 1000 followed by a
        // refusal at 2000 still prompts, and a fresh agreement at 3000 ends the prompt.
        assertFalse(ps().getUserPrivacyStmt(form, form, u).isEmpty());
        sign("userprivacystmt", u, v2, true, 3000L);
        assertTrue(ps().getUserPrivacyStmt(form, form, u).isEmpty());
        // For the other user, an agreement found only in the history entity also satisfies the
        // check.
        sign("userprivacystmthistory", other, v2, true, 1000L);
        assertTrue(ps().getUserPrivacyStmt(form, form, other).isEmpty());
    }
}
