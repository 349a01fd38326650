package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.MODIFY;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.ps;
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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.PermFixture;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.imp.UserDisPermImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs I1-I3: a user's shielded function permissions (perm_direct_disperm). */
class UserDisPermServiceTest {
    static final UserDisPermService SERVICE = new UserDisPermService();
    static long admin;

    @BeforeAll
    static void host() {
        PermFixture.host();
        admin = user();
        PermFixture.superUser(admin);
        PermFixture.admin(admin, PermFixture.adminGroup(0, PermFixture.SUPER_TYPE));
    }

    /** Saves shields of the user on the org through the entity's save operation, with a permission log request. */
    static DynamicObject[] shield(long userId, long org, PermLogReq log, String... permItemIds) {
        DynamicObject[] rows = new DynamicObject[permItemIds.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject("perm_direct_disperm");
            rows[i].set("user_id", userId);
            rows[i].set("dimtype", "bos_org");
            rows[i].set("dimid_id", org);
            rows[i].set("bizapp_id", APP);
            rows[i].set("entitytype_id", BILL);
            rows[i].set("permitem_id", permItemIds[i]);
        }
        assertTrue(SERVICE.save(req("save", rows, log)).isOk());
        return rows;
    }

    static PermOperationReq req(String key, DynamicObject[] rows, PermLogReq log) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("permLogReq", SerializationUtils.toJsonString(log));
        PermOperationReq req = new PermOperationReq();
        req.setOperationKey(key);
        req.setCurFormNum("perm_direct_disperm");
        req.setDataEntities(rows);
        req.setOption(option);
        return req;
    }

    static PermLogReq log(String op) {
        PermLogReq log = new PermLogReq();
        log.setBusiType(PermFixture.next("dis"));
        log.setOp(op);
        log.setOpbtn(op);
        log.setInterfaceMethod("UserDisPermServiceTest");
        log.setAppId(APP);
        log.setCloudId("PFTESTCLOUD");
        return log;
    }

    static GetUserDisFuncDimReq byUser(int returnType, long userId) {
        return new GetUserDisFuncDimReq(returnType, null, Set.of(userId), null, null, null, null, null, null, null, null, null);
    }

    @Test
    void shieldsThroughTheOperations() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user();
        PermFixture.assign(u, org, PermFixture.role(BILL, VIEW, MODIFY), false);
        assertEquals(1, ps().checkPermission(u, org, APP, BILL, VIEW));
        PermLogReq log = log("save");
        DynamicObject[] rows = shield(u, org, log, VIEW);
        // the hook cleared the caches: the shield counts at once
        assertEquals(0, ps().checkPermission(u, org, APP, BILL, VIEW));
        assertEquals(1, ps().checkPermission(u, org, APP, BILL, MODIFY));
        assertEquals(value("SELECT fnumber FROM t_sec_user WHERE fid = ?", u),
                value("SELECT fop_item_number FROM t_perm_log WHERE fbusi_type = ?", log.getBusiType()));

        PermOperationReq del = req("delete", null, log("delete"));
        del.setMainIdSet(Set.of(String.valueOf(rows[0].getPkValue())));
        assertTrue(SERVICE.del(del).isOk());
        assertEquals(1, ps().checkPermission(u, org, APP, BILL, VIEW));
        assertTrue(UserDisPermService.getUserFuncDimMap(byUser(2, u)).isEmpty());
    }

    @Test
    void readsShieldsByDimension() {
        PermFixture.ctx(admin);
        long org = PermFixture.bizOrg(PermFixture.root), u = user();
        String rowId = String.valueOf(shield(u, org, log("save"), VIEW)[0].getPkValue());
        Map<String, UserFuncDim> byKey = UserDisPermService.getUserFuncDimMap(byUser(1, u));
        assertEquals(Set.of(u + "|" + APP + "|" + BILL + "|" + VIEW + "|bos_org|" + org), byKey.keySet());
        assertEquals(Set.of(rowId), UserDisPermService.getUserFuncDimMap(byUser(2, u)).keySet());
        assertEquals(Set.of("bos_org"), UserDisPermService.getDimTypeSet(byUser(1, u)));
        assertTrue(UserDisPermService.getUserFuncDimMap(byUser(3, u)).isEmpty());

        // numbers that name nothing select nothing
        GetUserDisFuncDimReq none = new GetUserDisFuncDimReq(2, null, null, Set.of("nobody"), null, null, null, null, null, null, null, null);
        assertTrue(UserDisPermService.getUserFuncDimMap(none).isEmpty());
        assertTrue(UserDisPermService.getDimTypeSet(none).isEmpty());
        none = new GetUserDisFuncDimReq(2, null, Set.of(u), null, null, null, null, null, null, null, null, Map.of("bos_org", Set.of("noorg")));
        assertTrue(UserDisPermService.getUserFuncDimMap(none).isEmpty());
    }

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
        shield(u, org, log("save"), VIEW);
        String userNumber = (String) value("SELECT fnumber FROM t_sec_user WHERE fid = ?", u);
        String orgNumber = (String) value("SELECT fnumber FROM t_org_org WHERE fid = ?", org);
        PermBeforeSaveCheckReq<UserDisPermImportBean> req = new PermBeforeSaveCheckReq<>();
        req.setEnumsImportType(EnumsImportType.NEW);
        UserDisPermImportBean noType = bean(4, userNumber, orgNumber, "modify");
        noType.setDimTypeBig("");
        req.setNeedCheckBeanList(List.of(bean(1, userNumber, orgNumber, "modify"), bean(2, userNumber, orgNumber, "view"),
                bean(3, userNumber, "noorg", "modify"), noType));
        PermCheckResp resp = SERVICE.beforeSaveCheck(req);
        assertFalse(resp.isPass());
        assertEquals(Set.of(1), resp.getPassedMap().keySet(), String.valueOf(resp.getFailedErrorMap()));
        assertEquals(List.of("数据已存在。"), resp.getFailedErrorMap().get(2));
        assertTrue(resp.getFailedErrorMap().get(3).contains("权限控制对象编码“noorg”不存在。"));
        assertEquals(List.of("权限控制类型不能为空。"), resp.getFailedErrorMap().get(4));
    }
}
