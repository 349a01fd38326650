/*
 * Runs before an upgrade imports permission data scripts. It parses each file's INSERT statements,
 * deletes the rows they would add again, and then clears all caches. The INSERT pattern extracts
 * the table, the column list and the value list. primaryKey reads a table's key columns from JDBC
 * metadata, once per table per call, and value turns each key's literal into a query parameter.
 */
package kd.bos.permission.servicehelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.util.PermDataMigrationUtils;

/** Steps run before an upgrade imports permission data scripts. */
public class PermUpgradeService {
    private static final Log LOG = LogFactory.getLog(PermUpgradeService.class);

    /**
     * Case-insensitive and dot-all, matched against the whole statement. Group 1 is the table,
     * group 2 the column list, and group 3 everything after the parenthesis following VALUES up to
     * the last closing one.
     */
    private static final Pattern INSERT = Pattern.compile("(?is)INSERT\\s+INTO\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\((.*)\\)");

    /**
     * Clears the way for the files' scripts (content: SQL statements): removes the rows their INSERTs
     * would add again, by the table's primary key, so the scripts can run; in one transaction. The data
     * of the result: file name -> the number of rows removed.
     */
    public static PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
        Map<String, Integer> removed = new LinkedHashMap<>();
        // A new transaction holds every delete of every file, so one failure undoes them all.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Map<String, List<String>> pkCols = new LinkedHashMap<>();
                for (PermUpgradePreProcessFile file : fileList) {
                    int count = 0;
                    for (String sql : PermDataMigrationUtils.split(file.getContent(), ';')) {
                        Matcher m = INSERT.matcher(sql);
                        // Statements that are not INSERTs of this form are skipped and delete
                        // nothing.
                        if (!m.matches()) {
                            continue;
                        }
                        String table = m.group(1).toLowerCase();
                        List<String> cols = PermDataMigrationUtils.split(m.group(2).toLowerCase(), ',');
                        List<String> values = PermDataMigrationUtils.split(m.group(3), ',');
                        // Key columns are looked up once per table within a call.
                        List<String> pk = pkCols.computeIfAbsent(table, PermUpgradeService::primaryKey);
                        List<Object> params = new ArrayList<>();
                        StringBuilder where = new StringBuilder();
                        // For example, key columns (fid, fentryid) build " WHERE fid = ? AND
                        // fentryid = ?", each parameter taken from the value at that column's
                        // position in the INSERT.
                        for (String col : pk) {
                            where.append(where.length() == 0 ? " WHERE " : " AND ").append(col).append(" = ?");
                            params.add(value(values.get(cols.indexOf(col))));
                        }
                        // A table without a primary key gets no delete and adds 0 to the count.
                        count += pk.isEmpty() ? 0 : DB.execute(DBRoute.permission, "DELETE FROM " + table + where, params.toArray());
                    }
                    removed.put(file.getFileName(), count);
                }
            } catch (Exception e) {
                // The transaction is rolled back and a failure returned, and the cache is left
                // untouched.
                tx.markRollback();
                LOG.warn("PermUpgradeService.upgradePreProcess failed", e);
                return PermResult.fail(ResManager.loadKDString("升级预处理失败：%s", "PermUpgradeService_0", "bos-mservice-permission", e.getMessage()));
            }
        }
        // Reached only after the transaction closed without a rollback.
        CacheMrg.clearAllCache();
        return PermResult.ok(removed);
    }

    private static List<String> primaryKey(String table) {
        // Metadata is read on a connection of its own; column names are lower-cased to match the
        // lower-cased INSERT columns.
        try (Connection con = DB.newConnection(); ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, table)) {
            List<String> cols = new ArrayList<>(1);
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            return cols;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of an SQL literal: NULL, a number or a quoted text. */
    private static Object value(String literal) {
        String s = literal.trim();
        if ("NULL".equalsIgnoreCase(s)) {
            return null;
        }
        // A quoted text loses its outer quotes and doubled quotes become one, so 'it''s' gives
        // it's; a number stays as its text.
        return s.startsWith("'") ? s.substring(1, s.length() - 1).replace("''", "'") : s;
    }
}
