/*
 * Drives form and list operations through FormOperate.invokeOperation and asserts whether the
 * permission gate lets each one through. Users, orgs and grants come from the fixture; grants are
 * made first, then ctx(u) selects the user the next operation runs under, and grants added
 * mid-test are made under ctx(1L) before switching back to u. The run helpers fill in the view,
 * operate key, name, entity and permission item an operation needs before it is invoked, and
 * onList adds a list view with selected rows. Denials are read from the permission validate errors
 * of the result and from the log and bill tables.
 */
package kd.bos.permission.domainsplit.form;

import static kd.bos.permission.PermFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.View;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job J1: the form operation gate, asked by the host (FormOperate.invokeOperation) before a form or list operation. */
class PermFormFacadeImplTest {
    /**
     * Created once for all tests; a grant on orgA is expected not to reach orgB, so orgB is the
     * org a user lacks.
     */
    private static long orgA, orgB;

    @BeforeAll
    static void setUp() {
        host();
        orgA = bizOrg(root);
        orgB = bizOrg(root);
    }

    private static OperationResult run(FormOperate op, String key, IFormView view, String item) {
        // Defaults the entity to BILL, the test bill used by most tests.
        return run(BILL, op, key, view, item);
    }

    private static OperationResult run(String entity, FormOperate op, String key, IFormView view, String item) {
        // Each field set here is read by invokeOperation. Tests pass a null item when they expect
        // the gate to pick the item itself: the save test shows addnew chosen for a new bill and
        // modify for a loaded one.
        op.setView(view);
        op.setOperateKey(key);
        op.setOperateName(new LocaleString(key));
        op.setEntityId(entity);
        op.setPermissionItemId(item);
        return op.invokeOperation();
    }

    private static BillView billView(DynamicObject bill) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(BILL);
        // The DataModel wraps this exact object, so a bill from bill() that was never stored
        // reaches the gate as a new bill.
        return new BillView(p, new DataModel(bill));
    }

    /** A list of the rows' entity with the rows selected (the first one focused). */
    private static OperationResult onList(FormOperate op, String key, String item, DynamicObject... rows) {
        // The entity comes from the first row, so all rows must be of one entity; an empty rows
        // array throws ArrayIndexOutOfBoundsException here.
        String entity = rows[0].getDataEntityType().getName();
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        List<ListSelectedRow> selected = new ArrayList<>();
        for (DynamicObject row : rows) {
            ListSelectedRow r = new ListSelectedRow(row.getPkValue());
            // The bill number set here is what the data rule message lists for refused rows.
            r.setBillNo(row.getString("number"));
            selected.add(r);
        }
        // Makes the gate check every selected row and not only the focus row;
        // listOperationNeedsTheItemOnTheOrgOfEverySelectedRow fails on b even though a has the
        // focus.
        op.setNeedSelectData(true);
        op.setListSelectedData(new ListSelectedRowCollection(selected));
        op.setListFocusRow(selected.get(0));
        return run(entity, op, key, new ListView(p, null), item);
    }

    private static DynamicObject bill(long org, String number) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("number", number);
        bill.set("org", org);
        return bill;
    }

    /** A bill saved as the host saves it (no gate), loaded again. */
    private static DynamicObject stored(long org, String number) {
        DynamicObject bill = bill(org, number);
        // Asserting success keeps a failed setup save from later showing up as a misleading
        // permission failure; the reload returns the bill as stored.
        assertTrue(OperationServiceHelper.executeOperate("save", BILL, new DynamicObject[]{bill}, null).isSuccess());
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
    }

    private static String message(OperationResult r) {
        // Takes the first error info of the first permission validate error; it throws if the
        // result has none, so call it only on a denied result.
        return r.getValidateResult().getValidateErrors("permission").get(0).getAllErrorInfo().get(0).getMessage();
    }

    @Test
    void billSaveNeedsAddNewOnNewBillAndModifyOnLoadedBillOfItsOrg() {
        long u = user();
        // u gets only ADDNEW, and only on orgA.
        assign(u, orgA, role(BILL, ADDNEW), false);
        ctx(u);
        DynamicObject a = bill(orgA, next("b"));
        assertTrue(run(new Save(), "save", billView(a), null).isSuccess());
        assertNotNull(BusinessDataServiceHelper.loadSingle(a.getPkValue(), BILL));

        // Same user, a new bill on orgB, where u has no grant.
        DynamicObject b = bill(orgB, next("b"));
        OperationResult r = run(new Save(), "save", billView(b), null);
        assertFalse(r.isSuccess());
        assertEquals("无“权限测试单”的“新增”权限，请联系管理员。", message(r));
        // The refused bill left no row behind.
        assertEquals(0, count("SELECT COUNT(*) FROM t_perm_testbill WHERE fid = ?", b.getPkValue()));
        // the denial is logged against the bill's org and app
        assertEquals(orgB, ((Number) value("SELECT MAX(forgid) FROM t_log_app WHERE fuserid = ? AND fbizobjid = ?", u, BILL)).longValue());
        assertEquals(APP, value("SELECT MAX(fbizappid) FROM t_log_app WHERE fuserid = ? AND fbizobjid = ?", u, BILL));

        // A loaded bill is a modification, so the ADDNEW grant alone no longer lets the save
        // through.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(a.getPkValue(), BILL);
        loaded.set("number", next("c"));
        assertFalse(run(new Save(), "save", billView(loaded), null).isSuccess());
        ctx(1L);
        assign(u, orgA, role(BILL, MODIFY), false);
        ctx(u);
        // After MODIFY is granted, the same loaded object is saved again and its new number
        // reaches the table.
        assertTrue(run(new Save(), "save", billView(loaded), null).isSuccess());
        assertEquals(loaded.getString("number"), value("SELECT fnumber FROM t_perm_testbill WHERE fid = ?", a.getPkValue()));
    }

    @Test
    void newIsCheckedWithoutOrgAndSomeFormsPassWithoutACheck() {
        // u has no grant at all at this point.
        long u = user();
        ctx(u);
        assertFalse(run(new New(), "new", billView(bill(orgA, next("b"))), ADDNEW).isSuccess());
        BillView view = billView(bill(orgA, next("b")));
        // setHasRight(true) on the show parameter lets view pass without any grant.
        view.getFormShowParameter().setHasRight(true);
        assertTrue(run(new View(), "view", view, null).isSuccess());
        view = billView(bill(orgA, next("b")));
        // Naming ADDNEW under FormOperate_SkipCheckPermItemIds lets the save pass and puts
        // skipCheckDataPermission into the save's option.
        view.getFormShowParameter().setCustomParam("FormOperate_SkipCheckPermItemIds", List.of(ADDNEW));
        Save save = new Save();
        assertTrue(run(save, "save", view, null).isSuccess());
        assertEquals("true", save.getOption().getVariableValue("skipCheckDataPermission"));
        ctx(1L);
        // ADDNEW on orgB is enough for new on an orgA bill, because new is checked without an org.
        assign(u, orgB, role(BILL, ADDNEW), false);
        ctx(u);
        assertTrue(run(new New(), "new", billView(bill(orgA, next("b"))), ADDNEW).isSuccess());
    }

    /** A save of a new SYS document on the org in a form opened in the app (app and check-right app). */
    private static OperationResult saveInApp(String appNumber, long org) {
        // The same steps as run, except that no permission item is set and both app ids go on the
        // show parameter.
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject(SYS);
        doc.set("number", next("s"));
        doc.set("org", org);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(SYS);
        p.setAppId(appNumber);
        p.setCheckRightAppId(appNumber);
        Save save = new Save();
        save.setView(new BillView(p, new DataModel(doc)));
        save.setOperateKey("save");
        save.setOperateName(new LocaleString("save"));
        save.setEntityId(SYS);
        return save.invokeOperation();
    }

    /** SYS (of the system app, assigned to the test app too) is checked with the grants of the app its form was opened in; a denial is logged there. */
    @Test
    void formOpenedInAnAppIsCheckedInThatApp() {
        long u = user();
        // The only grant is ADDNEW on SYS, on orgA.
        assign(u, orgA, role(SYS, ADDNEW), false);
        ctx(u);
        assertTrue(saveInApp("perm_testapp", orgA).isSuccess());
        assertFalse(saveInApp("perm_testsysapp", orgA).isSuccess());
        assertFalse(saveInApp("perm_testapp", orgB).isSuccess());
        // Of the two denials, only the orgB one in the test app is counted under APP.
        assertEquals(1, count("SELECT COUNT(*) FROM t_log_app WHERE fuserid = ? AND fbizobjid = ? AND fbizappid = ?", u, SYS, APP));
    }

    @Test
    void listOperationNeedsTheItemOnTheOrgOfEverySelectedRow() {
        long u = user();
        // DELETE only on orgA; a is stored on orgA and b on orgB.
        assign(u, orgA, role(BILL, DELETE), false);
        DynamicObject a = stored(orgA, next("b")), b = stored(orgB, next("b"));
        ctx(u);
        // a is the focus row, yet b's org makes the whole delete fail.
        OperationResult r = onList(new FormOperate(), "delete", DELETE, a, b);
        assertFalse(r.isSuccess());
        assertEquals("无“权限测试单”的“删除”权限，请联系管理员。", message(r));
        assertTrue(onList(new FormOperate(), "delete", DELETE, a).isSuccess());
    }

    /** perm_testuseorg names useorg as its dimension field, besides its main org (also its assist dimension). */
    @Test
    void listOperationChecksTheDimensionFieldOfTheEntity() {
        String entity = "perm_testuseorg";
        long u = user();
        assign(u, orgA, role(entity, DELETE), false);
        // Both rows share main org orgB, so useorg alone tells them apart.
        DynamicObject[] rows = {BusinessDataServiceHelper.newDynamicObject(entity), BusinessDataServiceHelper.newDynamicObject(entity)};
        for (int i = 0; i < 2; i++) {
            rows[i].set("number", next("u"));
            rows[i].set("org", orgB);
            rows[i].set("useorg", i == 0 ? orgA : orgB);
        }
        assertTrue(OperationServiceHelper.executeOperate("save", entity, rows, null).isSuccess());
        ctx(u);
        assertTrue(onList(new FormOperate(), "delete", DELETE, rows[0]).isSuccess());
        assertFalse(onList(new FormOperate(), "delete", DELETE, rows[1]).isSuccess());
    }

    @Test
    void dataRuleRefusesTheRowsItDoesNotMatch() {
        // Sets row 1 of t_perm_olddataruleenable to '0'. The finally block deletes the row and
        // clears the caches so that later tests do not see this setting.
        exec("MERGE INTO t_perm_olddataruleenable (fid, fenableolddatarule) KEY (fid) VALUES (1, '0')");
        try {
            long u = user();
            String role = role(BILL, VIEW);
            // A rule matching numbers that start with OK, bound to the role's BILL VIEW in APP.
            long rule = DB.genLongId("t_perm_datarule");
            exec("INSERT INTO t_perm_datarule (fid, fmasterid, fnumber, fentitynum, fcondition, ftype) VALUES (?, ?, ?, ?, ?, '1')",
                    rule, rule, next("dr"), BILL, "number like 'OK%'");
            exec("INSERT INTO t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid) VALUES (?, ?, ?, ?, ?, ?)",
                    DB.genLongId("t_perm_roledatarule"), role, APP, BILL, VIEW, rule);
            // Cleared after the direct inserts so that the gate reads the new rule rather than
            // cached data.
            CacheMrg.clearAllCache();
            assign(u, orgA, role, false);
            // next("OK") and next("NO") give one number the rule matches and one it does not.
            DynamicObject ok = stored(orgA, next("OK")), no = stored(orgA, next("NO"));
            ctx(u);
            assertTrue(run(new View(), "view", billView(ok), null).isSuccess());
            OperationResult r = run(new View(), "view", billView(no), null);
            assertFalse(r.isSuccess());
            assertEquals("不能view。您没有【权限测试单】【查看】的数据规则权限，请联系管理员。", message(r));
            // On a list, the message counts the refused rows and names them by bill number; here
            // that is one of two.
            r = onList(new View(), "view", VIEW, ok, no);
            assertFalse(r.isSuccess());
            assertTrue(message(r).endsWith("其中有【1】条单据不满足数据规则，具体为：" + no.getString("number") + "。"), message(r));
        } finally {
            exec("DELETE FROM t_perm_olddataruleenable WHERE fid = 1");
            CacheMrg.clearAllCache();
        }
    }

    @Test
    void copyOfRowWhoseOrgIsDisabledIsRefused() {
        // A fresh org, because this test disables it.
        long org = bizOrg(root);
        long u = user();
        assign(u, org, role(BILL, ADDNEW), false);
        DynamicObject a = stored(org, next("b"));
        ctx(u);
        assertTrue(onList(new Copy(), "copy", ADDNEW, a).isSuccess());
        // Disabled directly in t_org_org; the same copy that passed just before is then refused.
        exec("UPDATE t_org_org SET fenable = '0' WHERE fid = ?", org);
        OperationResult r = onList(new Copy(), "copy", ADDNEW, a);
        assertFalse(r.isSuccess());
        assertTrue(message(r).endsWith("已经禁用或职能封存，不能复制。"), message(r));
    }
}
