/*
 * Checks who counts as super user or admin and of which admin type, which function items entities
 * bind, and that a copied permission holds at once. The tests call PermissionServiceHelper's
 * static methods as well as the service directly. Users, admin groups and roles are created fresh
 * in each test by PermFixture.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.APP;
import static kd.bos.permission.PermFixture.BILL;
import static kd.bos.permission.PermFixture.FREE;
import static kd.bos.permission.PermFixture.MODIFY;
import static kd.bos.permission.PermFixture.NODIM;
import static kd.bos.permission.PermFixture.ORG_TYPE;
import static kd.bos.permission.PermFixture.PRINT;
import static kd.bos.permission.PermFixture.SUPER_TYPE;
import static kd.bos.permission.PermFixture.VIEW;
import static kd.bos.permission.PermFixture.adminGroup;
import static kd.bos.permission.PermFixture.ps;
import static kd.bos.permission.PermFixture.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.permission.PermFixture;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Jobs D4 (binding and user kind) and D14 (copy of a user's permissions), through PermissionServiceHelper and the registered service. */
class PermissionServiceImplTest {

    @BeforeAll
    static void host() {
        PermFixture.host();
    }

    @Test
    void tellsSuperUsers() {
        long u = user();
        assertFalse(PermissionServiceHelper.isSuperUser(u));
        PermFixture.superUser(u);
        assertTrue(PermissionServiceHelper.isSuperUser(u));
    }

    @Test
    void tellsAdminsAndTheirType() {
        long top = user(), below = user(), none = user();
        // A group with parent 0 is top level. An admin of a group below it is answered as
        // ORG_ADMIN rather than SUPER_ADMIN.
        long group = adminGroup(0, SUPER_TYPE);
        PermFixture.admin(top, group);
        PermFixture.admin(below, adminGroup(group, SUPER_TYPE));
        assertEquals(AdminType.SUPER_ADMIN, PermissionServiceHelper.getAdminType(top));
        // With the extra "10" argument the check passes for top but not for below. The
        // one-argument form passes for both.
        assertTrue(PermissionServiceHelper.isAdminUser(top, "10"));
        assertEquals(AdminType.ORG_ADMIN, PermissionServiceHelper.getAdminType(below), "a group below the top level makes an org admin");
        assertTrue(PermissionServiceHelper.isAdminUser(below));
        assertFalse(PermissionServiceHelper.isAdminUser(below, "10"));
        assertNull(PermissionServiceHelper.getAdminType(none));
        assertFalse(PermissionServiceHelper.isAdminUser(none));

        long org = user();
        PermFixture.admin(org, adminGroup(0, ORG_TYPE));
        // With enableOldAdmin false in the parameter map, an admin of an ORG_TYPE group counts as
        // an org admin.
        assertTrue(ps().isAdminUserWithParaMap(org, AdminType.ORG_ADMIN, Map.of("enableOldAdmin", false)));

        // old-admin mode: a perm_admin record at the top is a super admin, one below it an org admin
        long parent = DB.genLongId("t_perm_admin");
        // Two records: one for none with parent 0, and one for top under it.
        PermFixture.exec("INSERT INTO t_perm_admin (fid, fuserid, fparentid) VALUES (?, ?, 0), (?, ?, ?)", parent, none, DB.genLongId("t_perm_admin"), top, parent);
        Map<String, Object> old = Map.of("enableOldAdmin", true);
        // In this mode none passes through its top record although it has no group. top is an org
        // admin through its child record. below, which has a group but no record, fails.
        assertTrue(ps().isAdminUserWithParaMap(none, "10", old));
        assertTrue(ps().isAdminUserWithParaMap(top, AdminType.ORG_ADMIN, old));
        assertFalse(ps().isAdminUserWithParaMap(below, "", old));
    }

    @Test
    void tellsBoundFunctionPermissions() {
        assertTrue(PermissionServiceHelper.hasBindingFunctionPerm(BILL, MODIFY));
        assertFalse(PermissionServiceHelper.hasBindingFunctionPerm(BILL, PRINT), "an item the entity does not bind");
        assertFalse(ps().hasBindingFunctionPerm(FREE), "an entity without bound items");
        // NODIM is expected to bind the add-new item, while FREE does not bind view.
        assertTrue(ps().isBindingAddNewPerm(NODIM));
        assertFalse(ps().isBindingViewPerm(FREE));
    }

    @Test
    void copiedPermissionsHoldAtOnce() {
        long org = PermFixture.bizOrg(PermFixture.root), source = user(), target = user();
        PermFixture.assign(source, org, PermFixture.role(BILL, VIEW), false);
        assertEquals(0, ps().checkPermission(target, org, APP, BILL, VIEW));
        // No cache is cleared here, so the copy itself must leave checkPermission answering 1 for
        // the target as soon as it returns.
        ps().copyUserPermission(source, target, false, true, false, false, new StringBuilder());
        assertEquals(1, ps().checkPermission(target, org, APP, BILL, VIEW));
    }
}
