/*
 * Copies one user's rows of a per-user permission table to another user, skipping rows the target
 * already holds. copyRows first reads the table's columns from an empty query's metadata. It then
 * builds a NOT EXISTS match over every column except the key and fuserid, and selects the source
 * rows that are missing on the target. Each of these rows gets a new key and the target user, and
 * they are batch-inserted. copy applies this to t_perm_userrole.
 */
package kd.bos.permission.duplicator;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Copies one user's common-role assignments (t_perm_userrole) to another user. */
public class UserRoleDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        copyRows("t_perm_userrole", "fid", sourceUserId, targetUserId, null);
    }

    /**
     * Copies the source user's rows of the table (primary key pk, user column fuserid) to the target
     * user, but those the target already has with the same values in the other columns; with fidMap,
     * the column fid is mapped through it (0 when unmapped) and left out of the comparison.
     */
    public static void copyRows(String table, String pk, long sourceUserId, long targetUserId, Map<Long, Long> fidMap) {
        List<String> colList = new ArrayList<>();
        // WHERE 1 = 0 returns no rows but full metadata; the key column is kept out of cols and
        // only its type is recorded, so VARCHAR keys get string ids and any other type gets long
        // ids.
        boolean textPk = DB.query(DBRoute.permission, "SELECT * FROM " + table + " WHERE 1 = 0", rs -> {
            ResultSetMetaData md = rs.getMetaData();
            boolean text = false;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String col = md.getColumnLabel(i).toLowerCase();
                if (pk.equals(col)) {
                    text = md.getColumnType(i) == Types.VARCHAR;
                } else if (!"fuserid".equals(col)) {
                    colList.add(col);
                }
            }
            return text;
        });
        String[] cols = colList.toArray(new String[0]);
        // Two values count as the same when they are equal or both NULL, since = alone is never
        // true for NULL. With fidMap, fid holds a mapped header id, so it is left out of the
        // match.
        StringBuilder same = new StringBuilder();
        for (String col : cols) {
            if (null == fidMap || !"fid".equals(col)) {
                same.append(" AND (t.").append(col).append(" = s.").append(col).append(" OR t.").append(col)
                        .append(" IS NULL AND s.").append(col).append(" IS NULL)");
            }
        }
        // Example: the source has rows A and B, and the target already has a row with A's other
        // column values; only B comes back and is copied.
        List<Object[]> rows = DB.query(DBRoute.permission, "SELECT s." + String.join(", s.", cols) + " FROM " + table
                + " s WHERE s.fuserid = ? AND NOT EXISTS (SELECT 1 FROM " + table + " t WHERE t.fuserid = ?" + same + ")",
                new Object[]{sourceUserId, targetUserId}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[cols.length];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        list.add(row);
                    }
                    return list;
                });
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] param = new Object[cols.length + 2];
            // Each copy needs a fresh key, because the source row's key already exists in the
            // table.
            param[0] = textPk ? DB.genStringId(table) : DB.genLongId(table);
            param[1] = targetUserId;
            for (int i = 0; i < cols.length; i++) {
                // fid is read as a Number and mapped; with fidMap {10→20}, fid 10 becomes 20 and
                // an unmapped 11 becomes 0.
                param[i + 2] = null != fidMap && "fid".equals(cols[i]) ? fidMap.getOrDefault(((Number) row[i]).longValue(), 0L) : row[i];
            }
            params.add(param);
        }
        // executeBatch is skipped when there is nothing to copy.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.permission, "INSERT INTO " + table + " (" + pk + ", fuserid, " + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(cols.length + 2, "?")) + ")", params);
        }
    }
}
