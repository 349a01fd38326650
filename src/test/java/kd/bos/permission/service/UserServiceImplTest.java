/*
 * Exercises the user service returned by the fixture's users() against real tables. Each test
 * builds its own departments and users through PermFixture helpers. Results are checked two ways:
 * through the per-item success flag and message on each UserParam, and by reading rows back with
 * value(). Batch operations take a list of UserParam and report each item separately, so a failing
 * item can sit beside succeeding ones in one call. The one test that switches the caller context
 * sets it back, and removes the configuration it added, in a finally block.
 */
package kd.bos.permission.service;

import static kd.bos.permission.PermFixture.exec;
import static kd.bos.permission.PermFixture.map;
import static kd.bos.permission.PermFixture.next;
import static kd.bos.permission.PermFixture.org;
import static kd.bos.permission.PermFixture.pos;
import static kd.bos.permission.PermFixture.root;
import static kd.bos.permission.PermFixture.user;
import static kd.bos.permission.PermFixture.users;
import static kd.bos.permission.PermFixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.permission.PermFixture;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.user.UserServiceHelper;

/** Jobs C1, C2, C6, C7, C10: users kept and read through the registered user service. */
class UserServiceImplTest {
    @BeforeAll
    static void host() {
        // Runs once for the class, so every test shares one hosted environment and its data; tests
        // therefore generate fresh ids and numbers with next() and genLongId rather than relying
        // on fixed values.
        PermFixture.host();
    }

    /**
     * An id of 0 is how the tests send an item without an id (a new user for add, an invalid item
     * for delete and changePsw); data may be null for operations that need only the id.
     */
    static UserParam param(long id, Map<String, Object> data) {
        UserParam p = new UserParam();
        p.setId(id);
        p.setDataMap(data);
        return p;
    }

    @Test
    void maintainsUsers() {
        // Two departments: the user starts in d1 and is later moved to d2, so the department list
        // read after the move can tell the old position from the new one.
        long d1 = org(root, 0), d2 = org(root, 0);
        long id = user(pos(d1, false, false));
        // dup reuses the existing user's phone, read straight from t_sec_user, so the service sees
        // a phone already in use; blank carries only a number, with no name or phone.
        UserParam dup = param(0, map("number", next("u"), "name", "重复", "phone", value("SELECT fphone FROM t_sec_user WHERE fid = ?", id)));
        UserParam blank = param(0, map("number", next("u")));
        // Both items go in a single add call and each gets its own failure flag instead of the
        // call throwing.
        users().add(List.of(dup, blank));
        assertFalse(dup.isSuccess(), "a phone in use is refused");
        assertFalse(blank.isSuccess());
        // login serves twice: as named's username and as byNumber's number; byNumber has no
        // username, so its default login name equals named's and it is refused.
        String login = next("u");
        UserParam named = param(0, map("number", next("u"), "name", "甲", "username", login));
        UserParam byNumber = param(0, map("number", login, "name", "乙", "phone", next("p")));
        users().add(List.of(named, byNumber));
        assertTrue(named.isSuccess(), named.getMsg());
        assertFalse(byNumber.isSuccess(), "the login name it defaults to is in use");
        // Looks the user up in t_sec_user_u by the username stored in t_sec_user, so both tables
        // must carry the same login name for the fixture user.
        assertEquals(id, value("SELECT fid FROM t_sec_user_u WHERE fusername = (SELECT fusername FROM t_sec_user WHERE fid = ?)", id));

        // Only the name is sent; the assert expects the stored full pinyin to be recomputed from
        // it.
        users().update(List.of(param(id, map("name", "李四"))));
        assertEquals("lisi", value("SELECT ffullpinyin FROM t_sec_user WHERE fid = ?", id));
        // Each flag is read back right after its call, and the next call expects the opposite
        // value, so an operation that did nothing would fail the following assert.
        users().disable(List.of(param(id, null)));
        assertEquals("0", value("SELECT fenable FROM t_sec_user WHERE fid = ?", id));
        users().enable(List.of(param(id, null)));
        assertEquals("1", value("SELECT fenable FROM t_sec_user WHERE fid = ?", id));
        users().enableHR(List.of(param(id, null)));
        assertEquals("HR", value("SELECT fsource FROM t_sec_user WHERE fid = ?", id));
        // disableUser and enableUser act on fisforbidden in the login table t_sec_user_u, while
        // disable and enable act on fenable in t_sec_user.
        users().disableUser(List.of(param(id, null)));
        assertEquals("1", value("SELECT fisforbidden FROM t_sec_user_u WHERE fid = ?", id), "login forbidden");
        users().enableUser(List.of(param(id, null)));
        assertEquals("0", value("SELECT fisforbidden FROM t_sec_user_u WHERE fid = ?", id));
        UserParam unsaved = param(id, null);
        // Renaming the login table away makes the next disableUser throw inside the service; the
        // finally renames it back before any assert, so a failure cannot leave the table missing
        // for later tests.
        exec("ALTER TABLE t_sec_user_u RENAME TO t_sec_user_u_away");
        try {
            users().disableUser(List.of(unsaved));
        } finally {
            exec("ALTER TABLE t_sec_user_u_away RENAME TO t_sec_user_u");
        }
        assertFalse(unsaved.isSuccess(), "an operation that throws fails its users");

        // The entryentity list replaces the user's positions: afterwards only d2 is returned, so
        // the d1 position is gone.
        UserParam move = param(id, map("entryentity", List.of(pos(d2, true, false))));
        users().updatePosition(List.of(move));
        assertTrue(move.isSuccess(), move.getMsg());
        assertEquals(List.of(d2), UserServiceHelper.getAllDepartmentByUserId(id));
        // A freshly generated org id has no row behind it, so the position points at a department
        // that does not exist and the item gets the expected message.
        UserParam lost = param(id, map("entryentity", List.of(pos(DB.genLongId("t_org_org"), false, false))));
        users().updatePosition(List.of(lost));
        assertEquals("任职部门不存在。", lost.getMsg());

        // none has id 0 and gone a generated id with no user row; deleted comes first in the list
        // yet still succeeds while the other two fail.
        UserParam none = param(0, null), gone = param(DB.genLongId("t_sec_user"), null), deleted = param(id, null);
        // a user that is not there is reported, the others are deleted
        users().delete(List.of(deleted, none, gone));
        assertFalse(none.isSuccess());
        assertEquals("Data " + gone.getId() + " of bos_user does not exist.", gone.getMsg());
        assertTrue(deleted.isSuccess(), deleted.getMsg());
        assertNull(value("SELECT fid FROM t_sec_user WHERE fid = ?", id));
        // Deletion is checked in the user table, the position table and the t_sec_user_l table, so
        // rows keyed by the user id must be removed from all three.
        assertNull(value("SELECT fid FROM t_sec_userposition WHERE fid = ?", id));
        assertNull(value("SELECT fid FROM t_sec_user_l WHERE fid = ?", id));
    }

    @Test
    void readsUsersAndPositions() {
        long d = org(root, 0);
        long id = user(pos(d, true, false));
        // The second argument names the fields to load; results come back in the order of the id
        // list, so get(0) is this user.
        Map<String, Object> user = users().get(List.of(id), new String[]{"number", "name"}, null).get(0);
        assertEquals(value("SELECT fnumber FROM t_sec_user WHERE fid = ?", id), user.get("number"));
        // getPosition returns one map per user whose entryentity list holds the positions; dpt is
        // a loaded DynamicObject and isincharge reflects the true passed to pos.
        List<?> jobs = (List<?>) UserServiceHelper.getPosition(List.of(id)).get(0).get("entryentity");
        Map<?, ?> job = (Map<?, ?>) jobs.get(0);
        assertEquals(d, ((DynamicObject) job.get("dpt")).getLong("id"));
        assertEquals(true, job.get("isincharge"));
    }

    @Test
    void servesReferenceData() {
        // One type of category 1 and one of category 2; disabling the external one shows that
        // getAllUserType(true) includes disabled types and getAllUserType(false) leaves them out.
        long internal = DB.genLongId("t_sec_usertype"), external = DB.genLongId("t_sec_usertype");
        exec("INSERT INTO t_sec_usertype (fid, fnumber, fcategory) VALUES (?, ?, '1'), (?, ?, '2')", internal, next("t"), external, next("t"));
        exec("UPDATE t_sec_usertype SET fenable = '0' WHERE fid = ?", external);
        assertTrue(users().getAllUserType(true).containsAll(List.of(internal, external)));
        assertFalse(users().getAllUserType(false).contains(external));

        long id = user(), other = user();
        // Fixture-created users are expected to carry the service's default password as stored.
        assertEquals(users().getUserDefaultPsw(), value("SELECT fpassword FROM t_sec_user WHERE fid = ?", id));

        long mobile = DB.genLongId("t_sec_contacttype");
        String type = next("c");
        exec("INSERT INTO t_sec_contacttype (fid, fnumber) VALUES (?, ?)", mobile, type);
        // Two contacts of the same type for one user; 'b' is flagged default although inserted
        // second, so the expected order proves sorting by the default flag.
        exec("INSERT INTO t_sec_usercontact (fentryid, fid, fcontacttypeid, fcontact, fisdefault) VALUES (?, ?, ?, 'a', '0'), (?, ?, ?, 'b', '1')",
                DB.genLongId("c"), id, mobile, DB.genLongId("c"), id, mobile);
        assertTrue(users().getAllUserContactType().stream().anyMatch(t -> type.equals(t.get("number")) && t.get("enable").equals(true)));
        assertEquals(List.of("b", "a"), users().getUserContact(type, List.of(id)).get(id), "the default contact comes first");

        // Only id gets a picture path, so the other user falls back to the default image path and
        // id's path comes back as a full http URL ending in the stored path.
        exec("UPDATE t_sec_user SET fpicturefield = 'p/me.png' WHERE fid = ?", id);
        Map<Long, String> avatars = users().getUserAvatarPath(List.of(id, other), true);
        assertTrue(avatars.get(id).startsWith("http") && avatars.get(id).endsWith("/p/me.png"));
        assertEquals("/images/pc/emotion/default_person_82_82.png", avatars.get(other));

        // id holds both types and other only the external one; only id also gets a business
        // partner row whose fusertype lists the external type after a leading comma.
        exec("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                DB.genLongId("t"), id, internal, DB.genLongId("t"), id, external, DB.genLongId("t"), other, external);
        exec("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fusertype) VALUES (?, ?, ?)", DB.genLongId("b"), id, "," + external);
        Map<Long, Integer> kinds = users().getUserBaseTypeByIds(List.of(id, other));
        assertEquals(300, kinds.get(id));
        assertNull(kinds.get(other), "an external type without a partner record does not count");
    }

    @Test
    @SuppressWarnings("unchecked")
    void servesBusinessPartnerUsers() {
        // Two partners; the user is linked to both but is admin (fisadmin '1') of partner only,
        // which is why only partner is returned as in charge.
        long d = org(root, 0), partner = DB.genLongId("t_bd_bizpartner"), other = DB.genLongId("t_bd_bizpartner");
        exec("INSERT INTO t_bd_bizpartner (fid, fnumber) VALUES (?, ?), (?, ?)", partner, next("b"), other, next("b"));
        String number = value("SELECT fnumber FROM t_bd_bizpartner WHERE fid = ?", partner).toString();
        long id = user(), inner = user();
        // id becomes user type '3' with phone "p"+id; inner keeps its type but gets the same
        // phone, so updating by phone has to tell the two apart.
        exec("UPDATE t_sec_user SET fusertype = '3', fphone = ? WHERE fid = ?", "p" + id, id);
        exec("UPDATE t_sec_user SET fphone = ? WHERE fid = ?", "p" + id, inner);
        exec("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, forgid, fisadmin) VALUES (?, ?, ?, ?, '1'), (?, ?, ?, ?, '0')",
                DB.genLongId("b"), id, partner, d, DB.genLongId("b"), id, other, d);
        assertEquals(Set.of(partner, other), Set.copyOf(users().getBizPartnerByUserId(id)));
        assertEquals(List.of(partner), users().getInChargeOfBizPartnerByUserId(id));
        assertEquals(Set.of(id), users().getAllPartnerUsersOfOrg(List.of(d), false, false));
        // An empty request returns every partner user; the entry for this test's partner is found
        // by its company number.
        Map<?, ?> info = ((List<Map<?, ?>>) users().getBizPartnerUserInfo(new HashMap<>()).get("data")).stream()
                .filter(m -> number.equals(m.get("companyNumber"))).findFirst().get();
        assertEquals(String.valueOf(d), info.get("orgId"));
        assertEquals("2", info.get("partnerType"));

        // A mutable HashMap is passed because the service writes uid back into this map, which the
        // assert then reads.
        Map<String, Object> partnerUser = new HashMap<>(map("phone", "p" + id, "partnerEid", "77", "oid", "open1"));
        users().updateBizPartnerUserInfo(map("data", List.of(map("partnerUsers", List.of(partnerUser)))));
        assertEquals("77", value("SELECT feid FROM t_sec_user WHERE fid = ?", id));
        assertEquals("0", partnerUser.get("uid"));
        // inner shares the phone, yet its openid stays a single space, so only the partner-type
        // user was updated.
        assertEquals(" ", value("SELECT fopenid FROM t_sec_user WHERE fid = ?", inner), "internal users keep their ids");
    }

    /** Job C7: where the open API services check function permission, a caller without the partner-user items is refused and writes nothing. */
    @Test
    void refusesPartnerUserCallsWithoutTheItems() {
        // caller has no roles; inserting the two open API service rows with forgauthorfilter '1'
        // is what turns on the permission checks for these calls.
        long id = user(), caller = user();
        exec("UPDATE t_sec_user SET fusertype = '3', fphone = ? WHERE fid = ?", "q" + id, id);
        exec("INSERT INTO t_open_apiservice (fid, fnumber, forgauthorfilter) VALUES (?, 'getBizPartnerUserInfo', '1'), (?, 'updateBizPartnerUserInfo', '1')",
                DB.genLongId("t_open_apiservice"), DB.genLongId("t_open_apiservice"));
        // From here the service runs as caller, so the checks apply to that user.
        PermFixture.ctx(caller);
        try {
            assertEquals(Map.of("success", "false", "error", "您没有商务伙伴用户的查询权限。", "errorCode", "0"), users().getBizPartnerUserInfo(new HashMap<>()));
            Map<String, Object> partnerUser = new HashMap<>(map("phone", "q" + id, "partnerEid", "78"));
            assertEquals("您没有商务伙伴用户的修改权限。", users().updateBizPartnerUserInfo(map("data", List.of(map("partnerUsers", List.of(partnerUser))))).get("error"));
            // feid still blank proves the refused update wrote nothing.
            assertEquals(" ", value("SELECT feid FROM t_sec_user WHERE fid = ?", id));
            // Granting the view item on bos_bizpartneruser at the root org is enough for the query
            // to return data.
            PermFixture.assign(caller, root, PermFixture.appRole("BASEAPP", "bos_bizpartneruser", PermFixture.VIEW), false);
            assertTrue(users().getBizPartnerUserInfo(new HashMap<>()).containsKey("data"));
        } finally {
            // Restores user 1 as caller and removes the service rows so other tests run without
            // the checks.
            PermFixture.ctx(1L);
            exec("DELETE FROM t_open_apiservice WHERE fnumber IN ('getBizPartnerUserInfo', 'updateBizPartnerUserInfo')");
        }
    }

    @Test
    void changesPasswords() {
        long id = user();
        // noId has id 0 and missing a generated id with no user row; both fail.
        UserParam noId = param(0, null), missing = param(DB.genLongId("t_sec_user"), null);
        users().changePsw(List.of(noId, missing));
        assertFalse(noId.isSuccess());
        assertFalse(missing.isSuccess());
        // Eleven changes, each using the previous new password as the old one and starting from
        // the initial password; afterwards fpswhisstr holds a comma-separated history of ten
        // entries.
        for (int i = 0; i < 11; i++) {
            UserParam change = param(id, map("oldPsw", i == 0 ? "Init#2024" : "P" + (i - 1), "newPsw", "P" + i));
            users().changePsw(List.of(change));
            assertTrue(change.isSuccess(), change.getMsg());
        }
        assertEquals(10, value("SELECT fpswhisstr FROM t_sec_user WHERE fid = ?", id).toString().split(",").length, "ten kept");

        // After eleven changes the initial password no longer verifies as the old password.
        UserParam wrong = param(id, map("oldPsw", "Init#2024", "newPsw", "x"));
        users().changePsw(List.of(wrong));
        assertFalse(wrong.isSuccess(), "the old default no longer verifies");
        // reset sends no newPsw, so the password returns to the service default.
        UserParam reset = param(id, map("oldPsw", "P10"));
        users().changePsw(List.of(reset));
        assertTrue(reset.isSuccess(), reset.getMsg());
        assertEquals(users().getUserDefaultPsw(), value("SELECT fpassword FROM t_sec_user WHERE fid = ?", id), "no new password: the default");
    }
}
