/*
 * Drives ComRoleService's save and delete hooks the way the perm_role operation plug-in would.
 * Each test builds a role with ComRoleServiceTest's helpers and wraps the reloaded role objects in
 * a PermOperationReq. That request's option variables carry the change maps as JSON strings. The
 * test then calls save or del and reads the permission tables and the uncompressed diff stored in
 * t_perm_log. Host, admin user and admin group come from ComRoleServiceTest.host, so that class's
 * static fields must be set before any test here runs. The last two tests call update and
 * saveOrDel directly, checking content-change logging and the dropping of open-form data rights.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.count;
import static kd.bos.permission.PermFixture.exec;
import static kd.bos.permission.PermFixture.next;
import static kd.bos.permission.PermFixture.value;
import static kd.bos.permission.service.ComRoleServiceTest.dr;
import static kd.bos.permission.service.ComRoleServiceTest.grp;
import static kd.bos.permission.service.ComRoleServiceTest.item;
import static kd.bos.permission.service.ComRoleServiceTest.log;
import static kd.bos.permission.service.ComRoleServiceTest.newRole;
import static kd.bos.permission.service.ComRoleServiceTest.req;
import static kd.bos.permission.service.ComRoleServiceTest.role;
import static kd.bos.permission.service.ComRoleServiceTest.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.PermFixture;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.comrole.get.ComRoleOperationReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job F7: the perm_role save and delete hooks, run from the entity's operations by its operation plug-in. */
class ComRoleHookTest {
    static final ComRoleService SERVICE = new ComRoleService();

    @BeforeAll
    static void host() {
        // Runs the same setup as ComRoleServiceTest, which also fills the static group field that
        // grp(ComRoleServiceTest.group) reads in the tests below.
        ComRoleServiceTest.host();
    }

    /**
     * Builds the request the plug-in would pass. Each id is reloaded as a perm_role DynamicObject,
     * in the order given. Every vars entry becomes an option variable whose value is that entry
     * serialized to a JSON string. The main id set is Set.of(ids), which throws on a duplicate id,
     * so callers must pass distinct ids.
     */
    static PermOperationReq op(String key, PermLogReq log, Map<String, Object> vars, String... ids) {
        DynamicObject[] roles = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            roles[i] = BusinessDataServiceHelper.loadSingle(ids[i], "perm_role");
        }
        PermOperationReq req = PermFixture.opReq("perm_role", key, roles, log);
        vars.forEach((k, v) -> req.getOption().setVariableValue(k, SerializationUtils.toJsonString(v)));
        req.setMainIdSet(Set.of(ids));
        return req;
    }

    /**
     * The business type together with the role id picks the log row this test wrote, and the
     * stored diff is compressed text that is uncompressed before the caller searches it.
     */
    static String diff(String busiType, String roleId) {
        return StrUtil.uncompress((String) value("SELECT fdiff_content FROM t_perm_log WHERE fbusi_type = ? AND fop_item_id = ?", busiType, roleId));
    }

    @Test
    void saveHookWritesTheRoleContentsAndLogsThem() {
        // The role starts with base info only, so every content row checked below must come from
        // the hook's will-add maps rather than from add.
        String id = newRole(role(null, "base"));
        // Each will-add map below is keyed by role id; its value is the set of entries for that
        // role, or a list in the case of data rules.
        ComRoleFuncPerm func = new ComRoleFuncPerm();
        func.setAppId(APP);
        func.setEntityNumber(BILL);
        func.setPermItemId(VIEW);
        ComRoleFieldPerm field = new ComRoleFieldPerm();
        field.setAppId(APP);
        field.setEntityNumber(BILL);
        field.setFieldName("number");
        field.setControlMode("1");
        ComRoleFieldPermScheme fps = new ComRoleFieldPermScheme();
        // The scheme id is drawn from the sequence here so the stored ffieldpermschemeid can be
        // compared with it afterwards.
        fps.setId(DB.genLongId("t_perm_fieldpermscheme"));
        fps.setRoleId(id);
        fps.setAppId(APP);
        fps.setEntityNumber(BILL);
        long r1 = rule();
        PermLogReq log = log(next("comrole_save"));
        // The four maps travel as option variables under the names the save hook reads; only one
        // id is passed, so the main id set holds this role alone.
        SERVICE.save(op("save", log, Map.of("willAddFuncPermMap", Map.of(id, Set.of(func)), "willAddRoleFieldPermMap", Map.of(id, Set.of(field)),
                "willAddFpsMap", Map.of(id, Set.of(fps)), "willAddDrPermMap", Map.of(id, List.of(dr(r1)))), id));
        // One added entry per table, each found by role id: the function item, the field control
        // mode through its detail row, the scheme link and the data rule.
        assertEquals(VIEW, value("SELECT fitemid FROM t_perm_rolepermdetial WHERE froleid = ?", id));
        assertEquals("1", value("SELECT d.fcontrolmode FROM t_perm_rolefieldperm r JOIN t_perm_fieldpermdetail d ON d.fid = r.ffieldpermid WHERE r.froleid = ?", id));
        assertEquals(fps.getId(), value("SELECT ffieldpermschemeid FROM t_perm_rolefieldscheme WHERE froleid = ?", id));
        assertEquals(r1, value("SELECT fdataruleid FROM t_perm_roledatarule WHERE froleid = ?", id));
        // The diff is JSON text; the check wants non-empty addPermItem and addNewDrPerm arrays and
        // shows the whole diff as the failure message.
        String diff = diff(log.getBusiType(), id);
        assertTrue(diff.contains("\"addPermItem\":[{") && diff.contains("\"addNewDrPerm\":[{"), diff);
    }

    @Test
    void deleteHookRemovesTheRoleRelations() {
        // The role holds a function item and an admin group, and gets a user assignment next, so
        // each table the loop checks has a row to remove.
        ComRole role = role(null, "base", "func", "admingroup");
        role.setUseScope("1");
        role.setFuncPermSet(Set.of(item(VIEW)));
        role.setComRoleAdminGrpSet(Set.of(grp(ComRoleServiceTest.group)));
        String id = newRole(role);
        PermFixture.assign(PermFixture.user(), PermFixture.root, id, false);
        PermLogReq log = log(next("comrole_del"));
        // An empty vars map is passed, so this delete is driven only by the loaded role object and
        // the main id set.
        SERVICE.del(op("delete", log, Map.of(), id));
        // t_perm_role is keyed by fid and the relation tables by froleid, hence the two WHERE
        // forms; the table name serves as the failure message.
        for (String table : new String[]{"t_perm_role", "t_perm_rolepermdetial", "t_perm_admingrouprole", "t_perm_userrole"}) {
            assertEquals(0, count("SELECT COUNT(*) FROM " + table + ("t_perm_role".equals(table) ? " WHERE fid = ?" : " WHERE froleid = ?"), id), table);
        }
        // The expected number is read from the role object because the role row itself is gone by
        // now.
        assertEquals(role.getNumber(), value("SELECT fop_item_number FROM t_perm_log WHERE fbusi_type = ? AND fop_item_id = ?", log.getBusiType(), id));
        assertTrue(diff(log.getBusiType(), id).contains("\"delPermItem\":[{"));
    }

    /** Only the roles in willDelAdmGroupRoleIdSet lose their rows before the save; the others keep theirs and update them. */
    @Test
    void saveHookReplacesOnlyTheRangesOfTheRolesToClear() {
        // A second group, which takes the place of the first one in role 0's range.
        long other = PermFixture.adminGroup(0, PermFixture.SUPER_TYPE);
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            ComRole role = role(null, "base", "admingroup");
            role.setUseScope("1");
            role.setComRoleAdminGrpSet(Set.of(grp(ComRoleServiceTest.group)));
            ids[i] = newRole(role);
        }
        // Role 1's stored admin-group entry is read back so it keeps its entry id; flipping
        // modifiable on it makes an in-place update visible.
        ComRoleAdminGrp kept = PermRoleHelper.getAdmGrpSetMap(Set.of(ids[1]), "id").get(ids[1]).iterator().next();
        kept.setModifiable(true);
        ComRoleAdminGrp added = grp(other);
        // Only ids[0] is listed for clearing, so its old row is removed and the other group
        // written, while ids[1] sends its existing entry for update.
        SERVICE.save(op("save", log(next("comrole_save")), Map.of("willDelAdmGroupRoleIdSet", Set.of(ids[0]),
                "willAddAdmGrpMap", Map.of(ids[0], Set.of(added), ids[1], Set.of(kept))), ids));
        assertEquals(other, value("SELECT fusergroupid FROM t_perm_admingrouprole WHERE froleid = ?", ids[0]));
        // The kept row is looked up by its original entry id, so this passes only when that row is
        // still present with fmodifiable set to '1'.
        assertEquals("1", value("SELECT fmodifiable FROM t_perm_admingrouprole WHERE fid = ?", Long.valueOf(kept.getEntryId())));
    }

    /** saveOrDel logs a role whose contents changed (the diff lists of getSaveDiffMap) though its base info did not. */
    @Test
    void saveOrDelLogsContentChanges() {
        String id = newRole(role(null, "base"));
        Set<String> ids = Set.of(id);
        // Image before the change; the same call after the update gives the second image, and
        // getSaveDiffMap compares the two.
        Map<String, Object> pre = PermRoleLogHelper.commRoleEventImage(ids, true, true);
        ComRole change = role(id, "func");
        change.setFuncPermSet(Set.of(item(VIEW)));
        assertTrue(SERVICE.update(req(change)).isOk());
        ComRoleOperationReq req = new ComRoleOperationReq();
        req.setMainIdSet(ids);
        req.setPermLogReq(log(next("comrole_save")));
        // The base map is read after the update, which changed only the function range, so it
        // matches the base info from before: the case under test.
        req.setPreComRoleBaseMap(PermRoleHelper.getComRoleBaseMap(ids, null));
        req.setDiffContentMap(Map.of(id, SERVICE.getSaveDiffMap(id, pre, PermRoleLogHelper.commRoleEventImage(ids, true, true))));
        // saveOrDel is static and works from the prepared request alone; the log it writes must
        // carry the diff map built above.
        ComRoleService.saveOrDel(req);
        assertTrue(diff(req.getPermLogReq().getBusiType(), id).contains("\"addPermItem\":[{"));
    }

    /** With change notices on, the users of a role lose the open-form data rights of the entities whose rules changed. */
    @Test
    void dataRuleChangesDropTheUsersOpenFormDataRights() {
        String id = newRole(role(null, "base"));
        long user = PermFixture.user();
        PermFixture.assign(user, PermFixture.root, id, false);
        // Turns change notices on through the parameter row; the finally block deletes the row
        // even if the update fails, so later tests see the default.
        exec("MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enableAuthorityChangeNotice', '1')");
        try {
            ComRole change = role(id, "newdr");
            // A new data rule on VIEW of the test bill is the change that should trigger the
            // notice.
            change.setNewDrPermSet(Set.of(dr(rule())));
            assertTrue(SERVICE.update(req(change)).isOk());
        } finally {
            exec("DELETE FROM t_perm_param WHERE fkey = 'enableAuthorityChangeNotice'");
        }
        // The cancelled rights are keyed as app id and entity number joined by a bar; the user
        // holds the role through the assignment above, so this is the one pair expected.
        assertEquals(Set.of(APP + "|" + BILL), FormConfigFactory.getCancelledDataRights(user));
    }
}
