package kd.bos.permission.cache.util;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;

/** Upgrade: whoever holds (or is shielded from) a permission item on an entity gets the same on another item or entity. */
public class AppendPermItemAuthUpgradeUtil {
    private static final Log LOG = LogFactory.getLog(AppendPermItemAuthUpgradeUtil.class);

    /** The function grants and shields: table, app column, entity column, permission item column, primary key. */
    private static final String[][] GRANT_TABLES = {
        {"t_perm_rolepermdetial", "fappid", "fentitynum", "fitemid", "fentryid"},
        {"t_perm_userpermdetail", "fbizappid", "fentitytypeid", "fpermitemid", "fentryid"},
        {"t_perm_disfunperm", "fbizappid", "fentitytypeid", "fpermitemid", "fid"},
        {"t_perm_bizroleperm", "fbizappid", "fentitytypeid", "fpermitemid", "fentryid"},
        {"t_perm_bizroledisperm", "fbizappid", "fentitytypeid", "fpermitemid", "fentryid"},
        {"t_perm_admingroupfunperm", "fappid", "fentitynum", "fpermitemid", "fid"},
        {"t_perm_admintypefunperm", "fappid", "fentitynum", "fpermitemid", "fentryid"},
    };

    /** Rows {old entity, old item, new entity, new item}: each grant of the old item on the old entity gets one of the new, in the same app. */
    public static PermResult upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
        return upgrade(oldEntPerItem2NewMapList, pProcessInfo, r -> new String[]{null, str(r[0]), str(r[1]), null, str(r[2]), str(r[3])});
    }

    /**
     * Appends, in one transaction, for each row the mapping gives as {old app, old entity, old item, new app,
     * new entity, new item} (a null app or item: any, and kept as it is); the number of grants added.
     */
    static PermResult upgrade(List<Object[]> rows, StringBuilder info, Function<Object[], String[]> mapping) {
        int total = 0;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (Object[] row : rows) {
                    String[] map = mapping.apply(row);
                    for (String[] table : GRANT_TABLES) {
                        int count = append(table, map);
                        total += count;
                        if (count > 0) {
                            info.append(ResManager.loadKDString("%1$s：%2$s/%3$s/%4$s 追加到 %5$s/%6$s/%7$s，%8$s 条。\n",
                                    "AppendPermItemAuthUpgradeUtil_0", "bos-mservice-permission", table[0], map[0], map[1], map[2],
                                    map[3], map[4], map[5], count));
                        }
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                LOG.warn("AppendPermItemAuthUpgradeUtil.upgrade failed", e);
                info.append(ResManager.loadKDString("升级失败：%s\n", "AppendPermItemAuthUpgradeUtil_1", "bos-mservice-permission", e.getMessage()));
                return PermResult.fail(e.getMessage());
            }
        }
        CacheMrg.clearAllCache();
        return PermResult.ok(total);
    }

    static String str(Object value) {
        return value == null ? null : value.toString();
    }

    /** Copies the table's rows of the old grant to the new one, unless an equal row (pk and fseq aside) is there; the number added. */
    private static int append(String[] t, String[] map) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(t[0]).append(" WHERE ").append(t[2]).append(" = ?");
        params.add(map[1]);
        for (int i : new int[]{0, 2}) {
            if (map[i] != null) {
                sql.append(" AND ").append(t[i == 0 ? 1 : 3]).append(" = ?");
                params.add(map[i]);
            }
        }
        List<Map<String, Object>> rows = DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
        int count = 0;
        for (Map<String, Object> row : rows) {
            if (map[3] != null) {
                row.put(t[1], map[3]);
            }
            row.put(t[2], map[4]);
            if (map[5] != null) {
                row.put(t[3], map[5]);
            }
            List<Object> values = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (!e.getKey().equals(t[4]) && !"fseq".equals(e.getKey())) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(e.getKey()).append(e.getValue() == null ? " IS NULL" : " = ?");
                    if (e.getValue() != null) {
                        values.add(e.getValue());
                    }
                }
            }
            if (DB.query(DBRoute.permission, "SELECT 1 FROM " + t[0] + where, values.toArray(), rs -> rs.next())) {
                continue;
            }
            Object pk = row.get(t[4]);
            row.put(t[4], pk instanceof Number ? (Object) DB.genLongId(t[0]) : DB.genStringId(t[0]));
            DB.execute(DBRoute.permission, "INSERT INTO " + t[0] + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
            count++;
        }
        return count;
    }
}
