// Stand-in for the host platform: gray (grayscale) release of apps to users (t_meta_grayappgroup).
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class GrayStrategy {
    /** The apps released to the user in the account: app id -> gray group. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return DB.query(DBRoute.meta, "SELECT fappid, fgroup FROM t_meta_grayappgroup WHERE fuserid = ? AND faccountid = ?",
                new Object[]{userId, accountId}, rs -> {
                    Map<String, String> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }
}
