// Stand-in for the host platform: the app metadata (t_meta_bizapp, t_meta_bizapp_l, t_meta_appmenu), read afresh on each call.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** The app of the number; null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        return DB.query(DBRoute.meta, "SELECT a.fid, a.fnumber, l.fname, a.fbizcloudid, a.forgfunc, a.fisalluserapp FROM t_meta_bizapp a"
                + " LEFT JOIN t_meta_bizapp_l l ON l.fid = a.fid AND l.flocaleid = ? WHERE a.fnumber = ?",
                new Object[]{RequestContext.get().getLang().name(), appNumber}, rs -> rs.next()
                        ? new AppInfo(rs.getString(1), rs.getString(2), new LocaleString(rs.getString(3)), rs.getString(4).trim(),
                                rs.getString(5).trim(), "1".equals(rs.getString(6)))
                        : null);
    }

    /** The number of the app id; null when there is none. */
    public static String getAppNumberById(String appId) {
        return DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_bizapp WHERE fid = ?", new Object[]{appId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The menus of every app, by app number, in menu order. */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        return DB.query(DBRoute.meta, "SELECT fid, fappid, fformid FROM t_meta_appmenu ORDER BY fappid, fseq", null, rs -> {
            Map<String, List<AppMenuInfo>> menus = new LinkedHashMap<>();
            while (rs.next()) {
                menus.computeIfAbsent(rs.getString(2), k -> new ArrayList<>()).add(new AppMenuInfo(rs.getString(1), rs.getString(2),
                        rs.getString(3).trim()));
            }
            return menus;
        });
    }
}
