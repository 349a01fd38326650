package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;

/** A user's data permission on an entity: the data rules on its view permission item as a filter rows must meet. */
public class DataPermission {

    /** The filter on the org's rows (any rows when orgId is 0). */
    public static DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum) {
        DataPermissionResult result = new DataPermissionResult();
        result.setFilter(DataRuleCache.toFilter(DataPermissionCache.getViewRules(userId, appId, entityNum), entityNum,
                0L == orgId ? null : List.of(orgId), false));
        return result;
    }

    /** The filter over all the user's orgs, the rules of each org not tied to its rows. */
    public static QFilter getDataPerm(long userId, String appId, String entityNum) {
        return DataRuleCache.toFilter(DataPermissionCache.getViewRules(userId, appId, entityNum), entityNum, null, false);
    }

    /** The filter on the rows of the given orgs, each org's rules applied to its own rows. */
    public static QFilter getDataPerm(long userId, String appId, String entityNum, List<Long> orgIds) {
        return DataRuleCache.toFilter(DataPermissionCache.getViewRules(userId, appId, entityNum), entityNum, orgIds, true);
    }

    public static QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        return getDataPerm(userId, appId, entityNum, null);
    }

    /** Gives the target user the source user's own data rules and data permissions (those it lacks). */
    public static void copyUserDataPerm(long sourceUserId, long targetUserId) {
        try (TXHandle tx = TX.required()) {
            for (String table : new String[]{"t_perm_userdatarule", "t_perm_userdatarule_prop", "t_perm_userdataperm", "t_perm_useroveralldr"}) {
                copyUserRows(table, sourceUserId, targetUserId);
            }
        }
        DataRuleCache.removeAllCache();
    }

    /** Copies the source user's rows of the table (user column fuserid, key fid) to the target user, but for rows it already has. */
    static void copyUserRows(String table, long sourceUserId, long targetUserId) {
        List<Object[]> rows = new ArrayList<>(8);
        String[] cols;
        try (DataSet ds = DB.queryDataSet("DataPermission.copyUserRows", DBRoute.permission, "select * from " + table + " where fuserid = ?",
                new Object[]{sourceUserId})) {
            cols = ds.getFieldNames();
            for (Row r : ds) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    row[i] = "fuserid".equalsIgnoreCase(cols[i]) ? (Object) targetUserId : r.get(i);
                }
                rows.add(row);
            }
        }
        StringBuilder same = new StringBuilder("select 1 from " + table + " where 1 = 1");
        for (String col : cols) {
            if (!"fid".equalsIgnoreCase(col)) {
                same.append(" and ").append(col).append(" = ?");
            }
        }
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(cols.length);
            for (int i = 0; i < cols.length; i++) {
                if ("fid".equalsIgnoreCase(cols[i])) {
                    row[i] = row[i] instanceof Number ? (Object) DB.genLongId(table) : DB.genStringId(table);
                } else {
                    key.add(row[i]);
                }
            }
            boolean exists = DB.query(DBRoute.permission, same.toString(), key.toArray(), rs -> rs.next());
            if (!exists) {
                DB.execute(DBRoute.permission, "insert into " + table + " (" + String.join(", ", cols) + ") values ("
                        + String.join(", ", Collections.nCopies(cols.length, "?")) + ")", row);
            }
        }
    }
}
