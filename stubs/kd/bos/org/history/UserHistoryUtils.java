// Stand-in for the host platform: the user history, a snapshot of each changed user's positions.
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inserts one history row per distinct user, sharing one timestamp, holding that user's positions
 * (org, in-charge, part-time) as JSON.
 */
public class UserHistoryUtils {
    public static void saveUserHistory(List<Long> userIds) {
        Date now = new Date();
        List<Object[]> rows = new ArrayList<>();
        for (Long userId : new LinkedHashSet<>(userIds)) {
            List<Object> positions = new ArrayList<>();
            for (DynamicObject p : QueryServiceHelper.query("bos_userposition", "org, isincharge, ispartjob",
                    new QFilter[]{new QFilter("user", "=", userId)})) {
                positions.add(List.of(p.getLong("org"), p.getBoolean("isincharge"), p.getBoolean("ispartjob")));
            }
            rows.add(new Object[]{DB.genLongId("t_sec_userhistory"), userId, now, JSON.toJSONString(positions)});
        }
        DB.executeBatch(DBRoute.base, "INSERT INTO t_sec_userhistory (fid, fuserid, fchangetime, fcontent) VALUES (?, ?, ?, ?)", rows);
    }
}
