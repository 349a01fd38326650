// Stand-in for the host platform: base-data control; an entity is under it when t_bd_basedatactrl lists it.
package kd.bos.servicehelper.basedata;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataServiceHelper {
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return DB.query(DBRoute.basedata, "SELECT 1 FROM t_bd_basedatactrl WHERE fentitynumber = ?", new Object[]{entityNumber},
                rs -> rs.next());
    }
}
