// Stand-in for the host platform: the clouds and apps disabled in system management (fenable '0').
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ManageServiceHelper {
    public static Set<String> getDisabledCloudIds() {
        return ids("SELECT fid FROM t_meta_bizcloud WHERE fenable = '0'");
    }

    public static Set<String> getDisabledAppIds() {
        return ids("SELECT fid FROM t_meta_bizapp WHERE fenable = '0'");
    }

    private static Set<String> ids(String sql) {
        return DB.query(DBRoute.meta, sql, rs -> {
            Set<String> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }
}
