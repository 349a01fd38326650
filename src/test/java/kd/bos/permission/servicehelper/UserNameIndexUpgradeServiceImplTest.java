/*
 * Checks the upgrade hook run before user.sql. The hook removes t_sec_user_u rows that have no
 * t_sec_user row, and it swaps the plain user-name index IDX_T_SEC_User_U_UserName for the unique
 * UX_T_SEC_User_U_UserName only when no user name repeats. After each test, restore() drops the
 * unique index, recreates the plain one and deletes the three generated users' rows, so every run
 * starts from the same schema.
 */
package kd.bos.permission.servicehelper;

import static kd.bos.permission.PermFixture.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UserNameIndexUpgradeServiceImplTest {
    /**
     * orphan gets a t_sec_user_u row but no t_sec_user row, which is what makes it an orphan.
     */
    private final long user1 = DB.genLongId("t_sec_user"), user2 = DB.genLongId("t_sec_user");
    private final long orphan = DB.genLongId("t_sec_user");

    /**
     * Both sides are upper-cased, so a difference in the case the database stores the index name
     * in does not matter.
     */
    private static boolean index(String name) {
        return DB.query(DBRoute.basedata, "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = UPPER(?)",
                new Object[]{name}, rs -> rs.next());
    }

    private void addUser(long id, String userName) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_sec_user (fid, fnumber) VALUES (?, ?)", new Object[]{id, userName});
        DB.execute(DBRoute.basedata, "INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", new Object[]{id, userName});
    }

    @AfterEach
    void restore() {
        DB.execute(DBRoute.basedata, "DROP INDEX IF EXISTS UX_T_SEC_User_U_UserName");
        DB.execute(DBRoute.basedata, "CREATE INDEX IF NOT EXISTS IDX_T_SEC_User_U_UserName ON t_sec_user_u (fusername)");
        DB.execute(DBRoute.basedata, "DELETE FROM t_sec_user_u WHERE fid IN (?, ?, ?)", new Object[]{user1, user2, orphan});
        DB.execute(DBRoute.basedata, "DELETE FROM t_sec_user WHERE fid IN (?, ?, ?)", new Object[]{user1, user2, orphan});
    }

    @Test
    void dropsOrphansAndMakesTheIndexOnlyWhenNamesAreUnique() {
        addUser(user1, "a2_zhang");
        addUser(user2, "a2_li");
        // This gives two copies of 'a2_zhang': the orphan row, and user2 renamed from a2_li.
        // Deleting the orphan still leaves user1 and user2 sharing the name, so the first run must
        // keep the plain index.
        DB.execute(DBRoute.basedata, "INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", new Object[]{orphan, "a2_zhang"});
        DB.execute(DBRoute.basedata, "UPDATE t_sec_user_u SET fusername = ? WHERE fid = ?", new Object[]{"a2_zhang", user2});

        UserNameIndexUpgradeServiceImpl service = new UserNameIndexUpgradeServiceImpl();
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "sys", "user.sql").isSuccess());
        assertEquals(0, count("SELECT COUNT(*) FROM t_sec_user_u WHERE fid = ?", orphan));
        assertFalse(index("UX_T_SEC_User_U_UserName"), "a repeated user name keeps the unique index out");
        assertTrue(index("IDX_T_SEC_User_U_UserName"));

        // With user2 back to 'a2_li', every name is unique. The second run therefore creates the
        // unique index and drops the plain one, and the third run finds the unique index already
        // present and still succeeds.
        DB.execute(DBRoute.basedata, "UPDATE t_sec_user_u SET fusername = ? WHERE fid = ?", new Object[]{"a2_li", user2});
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "sys", "user.sql").isSuccess());
        assertTrue(index("UX_T_SEC_User_U_UserName"));
        assertFalse(index("IDX_T_SEC_User_U_UserName"));
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "sys", "user.sql").isSuccess(), "a second run skips the index");
        assertTrue(index("UX_T_SEC_User_U_UserName"));
    }
}
