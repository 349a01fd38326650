/*
 * Tests the service that stores shielded function permissions of a user, one row per user, org and
 * permission item. The three tests cover three paths: saving and deleting rows through entity
 * operations and then checking effective permissions, reading saved rows back in several key
 * shapes, and checking import rows before they are saved. host() must run first, because it starts
 * the fixture and fetches the super admin id. Each test then sets the context to that admin. The
 * shield() helper creates the rows that all three tests read.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.MODIFY;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.opReq;
import static kd.bos.permission.PermFixture.ps;
import static kd.bos.permission.PermFixture.user;
import static kd.bos.permission.PermFixture.value;
import static kd.bos.permission.service.UserDirectPermServiceTest.logReq;
import static kd.bos.permission.service.UserDirectPermServiceTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.PermFixture;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.imp.UserDisPermImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserFuncDim;

/** Jobs I1-I3: a user's shielded function permissions (perm_direct_disperm). */
class UserDisPermServiceTest {
    static final UserDisPermService SERVICE = new UserDisPermService();
    /**
     * Filled once by host() and passed to PermFixture.ctx at the start of every test, so service
     * calls run as the super admin.
     */
    static long admin;

    @BeforeAll
    static void host() {
        PermFixture.host();
        admin = PermFixture.superAdmin();
    }

    /** Saves a shield of the user on the org through the entity's save operation, with a permission log request. */
    static DynamicObject shield(long userId, long org, PermLogReq log, String permItemId) {
        // The row comes from the direct-permission test's helper with this entity's name, and it
        // is returned so callers can read the primary key it gets on save.
        DynamicObject row = row("perm_direct_disperm", userId, org, permItemId);
        // The log request goes with the save, so a t_perm_log row is written under the log's
        // business type; the first test looks that row up.
        assertTrue(SERVICE.save(opReq("perm_direct_disperm", "save", new DynamicObject[]{row}, log)).isOk());
        return row;
    }

    /**
     * Only the user-id filter is set and every other filter is null, so a query returns all
     * shields of that one user.
     */
    static GetUserDisFuncDimReq byUser(int returnType, long userId) {
        return new GetUserDisFuncDimReq(returnType, null, Set.of(userId), null, null, null, null, null, null, null, null, null);
    }

    @Test
    void shieldsThroughTheOperations() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user();
        // The role grants both VIEW and MODIFY, so both checks return 1 before any shield exists.
        PermFixture.assign(u, org, PermFixture.role(BILL, VIEW, MODIFY), false);
        assertEquals(1, ps().checkPermission(u, org, APP, BILL, VIEW));
        PermLogReq log = logReq("save");
        DynamicObject row = shield(u, org, log, VIEW);
        // the hook cleared the caches: the shield counts at once
        assertEquals(0, ps().checkPermission(u, org, APP, BILL, VIEW));
        // Only VIEW is shielded, so MODIFY from the role stays granted.
        assertEquals(1, ps().checkPermission(u, org, APP, BILL, MODIFY));
        // The log row records the user's number as its operation item number.
        assertEquals(value("SELECT fnumber FROM t_sec_user WHERE fid = ?", u),
                value("SELECT fop_item_number FROM t_perm_log WHERE fbusi_type = ?", log.getBusiType()));

        // The delete operation carries no data objects and picks rows by the main id set, the
        // string form of the saved row's primary key.
        PermOperationReq del = opReq("perm_direct_disperm", "delete", null, logReq("delete"));
        del.setMainIdSet(Set.of(String.valueOf(row.getPkValue())));
        assertTrue(SERVICE.del(del).isOk());
        assertEquals(1, ps().checkPermission(u, org, APP, BILL, VIEW));
        // After the delete, a query for the user in return type 2 finds nothing.
        assertTrue(UserDisPermService.getUserFuncDimMap(byUser(2, u)).isEmpty());
    }

    @Test
    void readsShieldsByDimension() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user();
        String rowId = String.valueOf(shield(u, org, logReq("save"), VIEW).getPkValue());
        Map<String, UserFuncDim> byKey = UserDisPermService.getUserFuncDimMap(byUser(1, u));
        // With return type 1 the key joins user, app, entity, permission item, dimension type and
        // dimension id with "|", as in u|APP|BILL|VIEW|bos_org|org.
        assertEquals(Set.of(u + "|" + APP + "|" + BILL + "|" + VIEW + "|bos_org|" + org), byKey.keySet());
        assertEquals(Set.of(rowId), UserDisPermService.getUserFuncDimMap(byUser(2, u)).keySet());
        assertEquals(Set.of("bos_org"), UserDisPermService.getDimTypeSet(byUser(1, u)));
        // With return type 3 the map is empty here, even though a shield exists.
        assertTrue(UserDisPermService.getUserFuncDimMap(byUser(3, u)).isEmpty());

        // numbers that name nothing select nothing
        GetUserDisFuncDimReq none = new GetUserDisFuncDimReq(2, null, null, Set.of("nobody"), null, null, null, null, null, null, null, null);
        assertTrue(UserDisPermService.getUserFuncDimMap(none).isEmpty());
        assertTrue(UserDisPermService.getDimTypeSet(none).isEmpty());
        // A dimension number that matches no org narrows the user's shields to none.
        none = new GetUserDisFuncDimReq(2, null, Set.of(u), null, null, null, null, null, null, null, null, Map.of("bos_org", Set.of("noorg")));
        assertTrue(UserDisPermService.getUserFuncDimMap(none).isEmpty());
    }

    /**
     * Builds an import row for an org dimension without sub-orgs, with the permission item given
     * by number and an empty item id.
     */
    static UserDisPermImportBean bean(int line, String userNumber, String orgNumber, String permItemNumber) {
        UserDisPermImportBean bean = new UserDisPermImportBean();
        bean.setLineNum(line);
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
        shield(u, org, logReq("save"), VIEW);
        String userNumber = (String) value("SELECT fnumber FROM t_sec_user WHERE fid = ?", u);
        String orgNumber = (String) value("SELECT fnumber FROM t_org_org WHERE fid = ?", org);
        PermBeforeSaveCheckReq<UserDisPermImportBean> req = new PermBeforeSaveCheckReq<>();
        req.setEnumsImportType(EnumsImportType.NEW);
        UserDisPermImportBean noType = bean(4, userNumber, orgNumber, "modify");
        // Row 4 differs from row 1 only by a blank big dimension type.
        noType.setDimTypeBig("");
        // Expected outcome: row 1 (new MODIFY shield) passes, row 2 repeats the VIEW shield saved
        // above, row 3 names an org that does not exist, and row 4 has no type.
        req.setNeedCheckBeanList(List.of(bean(1, userNumber, orgNumber, "modify"), bean(2, userNumber, orgNumber, "view"),
                bean(3, userNumber, "noorg", "modify"), noType));
        PermCheckResp resp = SERVICE.beforeSaveCheck(req);
        assertFalse(resp.isPass());
        // The failed-error map is the assertion message, so a wrong pass set shows why rows
        // failed.
        assertEquals(Set.of(1), resp.getPassedMap().keySet(), String.valueOf(resp.getFailedErrorMap()));
        assertEquals(List.of("数据已存在。"), resp.getFailedErrorMap().get(2));
        assertTrue(resp.getFailedErrorMap().get(3).contains("权限控制对象编码“noorg”不存在。"));
        assertEquals(List.of("权限控制类型不能为空。"), resp.getFailedErrorMap().get(4));
    }
}
