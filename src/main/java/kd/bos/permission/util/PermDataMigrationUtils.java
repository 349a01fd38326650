package kd.bos.permission.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;

/**
 * Moves permission data between databases as SQL scripts: for each table, a DELETE of the exported
 * keys followed by one INSERT per row (values as literals), so a script can be run again.
 */
public class PermDataMigrationUtils {
    private static final Log LOG = LogFactory.getLog(PermDataMigrationUtils.class);

    /**
     * The script of the operation rules (t_perm_opruleobj ids) with their conditions; the exempt users,
     * user groups and roles only when asked. Without the enabled status the flags are left out, so the
     * target's defaults apply.
     */
    public static StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser,
            boolean containExUserGrp, boolean containExRole) {
        StringBuilder sb = new StringBuilder();
        List<Object> ids = rulesId.stream().map(Long::valueOf).collect(Collectors.toList());
        Set<String> skip = containEnabledStatus ? Collections.emptySet() : Set.of("fobjenabled", "fenable");
        dump(sb, "t_perm_opruleobj", "fid", ids, null, skip);
        dump(sb, "t_perm_opruleobj_l", "fid", ids, null, skip);
        dump(sb, "t_perm_oprule", "fid", ids, null, skip);
        if (containExUser) {
            dump(sb, "t_perm_opruleexuser", "fid", ids);
        }
        if (containExUserGrp) {
            dump(sb, "t_perm_opruleexusrgrp", "fid", ids);
        }
        if (containExRole) {
            dump(sb, "t_perm_opruleexrole", "fid", ids);
        }
        return sb;
    }

    /**
     * The script of common roles with their groups and function permissions, and as the flags ask their
     * field permissions (include_field), data rules (include_dr), users (include_dimuser) and user groups
     * (include_dimug). Roles: the ids "roleIds", all roles when null; only those of the control type
     * "controltype" unless it is "ALL", only preset (system) roles when "isPreset" is "1".
     */
    @SuppressWarnings("unchecked")
    public static StringBuilder generateComRolesSql(Map<String, Object> paraMap) {
        Collection<String> roleIds = (Collection<String>) paraMap.get("roleIds");
        String controlType = (String) paraMap.get("controltype");
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT fid FROM t_perm_role WHERE 1 = 1");
        if (roleIds != null) {
            sql.append(" AND fid IN (").append(SqlUtil.wrapInParam(roleIds, params)).append(')');
        }
        if (controlType != null && !"ALL".equalsIgnoreCase(controlType)) {
            sql.append(" AND fdimtypeid = ?");
            params.add(controlType);
        }
        if ("1".equals(paraMap.get("isPreset"))) {
            sql.append(" AND fissystem = '1'");
        }
        List<Object> ids = roleIds != null && roleIds.isEmpty() ? new ArrayList<>() : column(sql.toString(), params);
        StringBuilder sb = new StringBuilder();
        appendComRoles(sb, ids);
        if (Boolean.TRUE.equals(paraMap.get("include_field"))) {
            List<Object> fieldPermIds = dump(sb, "t_perm_rolefieldperm", "froleid", ids, "ffieldpermid", Collections.emptySet());
            dump(sb, "t_perm_fieldperm", "fid", fieldPermIds);
            dump(sb, "t_perm_fieldpermdetail", "fid", fieldPermIds);
            List<Object> schemeIds = dump(sb, "t_perm_rolefieldscheme", "froleid", ids, "ffieldpermschemeid", Collections.emptySet());
            dump(sb, "t_perm_fieldpermscheme", "fid", schemeIds);
            dump(sb, "t_perm_fieldpermscheme_l", "fid", schemeIds);
            dump(sb, "t_perm_fieldpermschemeentry", "fid", schemeIds);
        }
        if (Boolean.TRUE.equals(paraMap.get("include_dr"))) {
            Set<Object> ruleIds = new LinkedHashSet<>(dump(sb, "t_perm_roledatarule", "froleid", ids, "fdataruleid", Collections.emptySet()));
            ruleIds.addAll(dump(sb, "t_perm_roledatarule_prop", "froleid", ids, "fdataruleid", Collections.emptySet()));
            List<Object> rulesIds = dump(sb, "t_perm_roledatarules", "froleid", ids, "fdatarulesid", Collections.emptySet());
            dump(sb, "t_perm_datarules", "fid", rulesIds);
            dump(sb, "t_perm_datarules_l", "fid", rulesIds);
            ruleIds.addAll(dump(sb, "t_perm_datarules_entry", "fid", rulesIds, "fdataruleid", Collections.emptySet()));
            for (String table : new String[]{"t_perm_datarule", "t_perm_datarule_l", "t_perm_datarule_entry", "t_perm_datarule_prop"}) {
                dump(sb, table, "fid", ruleIds);
            }
            List<Object> dataPermIds = dump(sb, "t_perm_roledataperm", "froleid", ids, "fdatapermid", Collections.emptySet());
            dump(sb, "t_perm_dataperm", "fid", dataPermIds);
        }
        if (Boolean.TRUE.equals(paraMap.get("include_dimuser"))) {
            dump(sb, "t_perm_userrole", "froleid", ids);
        }
        if (Boolean.TRUE.equals(paraMap.get("include_dimug"))) {
            dump(sb, "t_perm_usrgrprole", "froleid", ids);
        }
        return sb;
    }

    /** The script of business roles with their groups, entries, users and user groups, and the common roles they hold. */
    public static StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {
        StringBuilder sb = new StringBuilder();
        List<Object> ids = new ArrayList<>(bizRoleIds);
        List<Object> groupIds = dump(sb, "t_perm_bizrole", "fid", ids, "fgroupid", Collections.emptySet());
        dump(sb, "t_perm_bizrole_l", "fid", ids);
        dump(sb, "t_perm_bizrolegroup", "fid", groupIds);
        dump(sb, "t_perm_bizrolegroup_l", "fid", groupIds);
        List<Object> comRoleIds = dump(sb, "t_perm_bizrolecomrole", "fid", ids, "froleid", Collections.emptySet());
        for (String table : new String[]{"t_perm_bizroleperm", "t_perm_bizroledisperm", "t_perm_bizroleorg"}) {
            dump(sb, table, "fid", ids);
        }
        for (String table : new String[]{"t_perm_userbizrole", "t_perm_usrgrpbizrole", "t_perm_userrole"}) {
            dump(sb, table, "fbizroleid", ids);
        }
        appendComRoles(sb, comRoleIds);
        return sb;
    }

    /**
     * Writes the statements of the script into files in the folder, at most threshold statements a file
     * (all in one when threshold is not positive); the URLs of the files, in order.
     */
    public static List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {
        List<String> statements = split(sbSql.toString(), ';');
        int size = threshold > 0 ? threshold : Math.max(statements.size(), 1);
        List<String> files = new ArrayList<>();
        try {
            Path dir = Files.createDirectories(Paths.get(exportPath));
            String prefix = "perm_data_" + System.currentTimeMillis() + "_";
            for (int from = 0; from < statements.size(); from += size) {
                Path file = dir.resolve(prefix + (files.size() + 1) + ".sql");
                List<String> part = statements.subList(from, Math.min(from + size, statements.size()));
                Files.writeString(file, String.join(";\n", part) + ";\n", StandardCharsets.UTF_8);
                files.add(file.toUri().toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    /** Runs the statements of the files (URLs or paths) in one transaction; false, with nothing changed, when one fails. */
    public static boolean importDataBySqlFile(List<String> fileUrlList) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (String fileUrl : fileUrlList) {
                    for (String sql : split(read(fileUrl), ';')) {
                        DB.execute(DBRoute.permission, sql);
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                LOG.warn("PermDataMigrationUtils.importDataBySqlFile failed", e);
                return false;
            }
        }
        CacheMrg.clearAllCache();
        return true;
    }

    /** The text of a file given by URL or path. */
    private static String read(String file) throws IOException {
        try (InputStream in = file.contains(":/") ? new URL(file).openStream() : Files.newInputStream(Paths.get(file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The parts of a script (statements at ';', values at ','): split at each separator outside a quoted literal, blank ones dropped. */
    public static List<String> split(String script, char separator) {
        List<String> statements = new ArrayList<>();
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i <= script.length(); i++) {
            char c = i < script.length() ? script.charAt(i) : separator;
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                String sql = script.substring(from, Math.min(i, script.length())).trim();
                if (!sql.isEmpty()) {
                    statements.add(sql);
                }
                from = i + 1;
            }
        }
        return statements;
    }

    private static void appendComRoles(StringBuilder sb, List<Object> ids) {
        List<Object> groupIds = dump(sb, "t_perm_role", "fid", ids, "fgroupid", Collections.emptySet());
        dump(sb, "t_perm_role_l", "fid", ids);
        dump(sb, "t_perm_rolegroup", "fid", groupIds);
        dump(sb, "t_perm_rolegroup_l", "fid", groupIds);
        dump(sb, "t_perm_roleperm", "fcomroleid", ids);
        dump(sb, "t_perm_rolepermdetial", "froleid", ids);
    }

    private static void dump(StringBuilder sb, String table, String keyCol, Collection<?> keys) {
        dump(sb, table, keyCol, keys, null, Collections.emptySet());
    }

    /**
     * Appends the DELETE of the table's rows with the keys and an INSERT per row (the skipped columns
     * left out); the distinct values of collectCol in those rows (when given), blank ones dropped.
     */
    private static List<Object> dump(StringBuilder sb, String table, String keyCol, Collection<?> keys, String collectCol,
            Set<String> skip) {
        Set<Object> collected = new LinkedHashSet<>();
        if (keys.isEmpty()) {
            return new ArrayList<>(collected);
        }
        List<Object> params = new ArrayList<>();
        String in = " WHERE " + keyCol + " IN (" + SqlUtil.wrapInParam(keys, params) + ")";
        sb.append("DELETE FROM ").append(table).append(" WHERE ").append(keyCol).append(" IN (")
                .append(keys.stream().map(PermDataMigrationUtils::literal).collect(Collectors.joining(", "))).append(");\n");
        DB.query(DBRoute.permission, "SELECT * FROM " + table + in, params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i).toLowerCase();
                    Object value = rs.getObject(i);
                    if (col.equalsIgnoreCase(collectCol) && value != null && !value.toString().trim().isEmpty()) {
                        collected.add(value);
                    }
                    if (!skip.contains(col)) {
                        cols.add(col);
                        values.add(literal(value));
                    }
                }
                sb.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", cols)).append(") VALUES (")
                        .append(String.join(", ", values)).append(");\n");
            }
            return null;
        });
        return new ArrayList<>(collected);
    }

    private static List<Object> column(String sql, List<Object> params) {
        return DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        return value instanceof Number ? value.toString() : "'" + value.toString().replace("'", "''") + "'";
    }
}
