package kd.bos.permission.duplicator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Copies one user's direct grants (t_perm_userperm and its rows t_perm_userpermdetail) to another user. */
public class UserDirectPermDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        UserRoleDuplicator.copyRows("t_perm_userperm", "fid", sourceUserId, targetUserId, null);
        // each source header maps to the target's header of the same object and dimension type
        Map<Long, Long> headerMap = DB.query(DBRoute.permission, "SELECT s.fid, t.fid FROM t_perm_userperm s JOIN t_perm_userperm t"
                + " ON t.fuserid = ? AND t.forgid = s.forgid AND t.fdimtype = s.fdimtype WHERE s.fuserid = ?",
                new Object[]{targetUserId, sourceUserId}, rs -> {
                    Map<Long, Long> map = new HashMap<>(8);
                    while (rs.next()) {
                        map.put(rs.getLong(1), rs.getLong(2));
                    }
                    return map;
                });
        UserRoleDuplicator.copyRows("t_perm_userpermdetail", "fentryid", sourceUserId, targetUserId, headerMap);
    }
}
