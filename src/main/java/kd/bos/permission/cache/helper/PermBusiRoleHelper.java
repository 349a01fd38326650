/*
 * Loads business roles and their entry tables from the permission database with plain SQL,
 * grouping each result into sets under the role key the caller chooses. Each public reader hands
 * the private query method a SELECT over its entry table, aliased a and joined to the role through
 * ROLE_JOIN, along with a row mapper. query adds the key filter, binds the current language and
 * collects the mapped rows. Dimension entries take a second pass that swaps each stored dimension
 * id for the number read from that dimension's entity.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business roles (t_perm_bizrole) and their entries, keyed by the role's id, number or name
 * (keyType). A null key set reads every business role.
 */
public class PermBusiRoleHelper {

    /**
     * Row mapper for query: it reads the current row without advancing the result set, and it may
     * throw SQLException, which a plain java.util.function lambda could not.
     */
    @FunctionalInterface
    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Every SELECT passed to query must alias its entry table as a and then append this join. Its
     * single placeholder takes the language that query binds, and the left join lets coalesce fall
     * back to the role's base name and description when there is no translation.
     */
    private static final String ROLE_JOIN = " join t_perm_bizrole b on b.fid = a.fid left join t_perm_bizrole_l l on (l.fid = b.fid and l.flocaleid = ?)";

    public static Map<String, Set<BusiRole>> getRoleIdOrNumOrNameBusiRoleMap(Set<String> keySet, String keyType) {
        return query("select b.fid, b.fnumber, coalesce(l.fname, b.fname) fname, coalesce(l.fdescription, b.fdescription) fdescription, b.fusertype from t_perm_bizrole a"
                + ROLE_JOIN, keySet, keyType, rs -> {
                    BusiRole one = new BusiRole();
                    one.setId(rs.getLong("fid"));
                    one.setNumber(rs.getString("fnumber"));
                    one.setName(rs.getString("fname"));
                    one.setRemark(rs.getString("fdescription"));
                    one.setType(rs.getString("fusertype"));
                    return one;
                });
    }

    public static Map<String, Set<BusiRoleComRole>> getComRoleSetMap(Set<String> keySet, String keyType) {
        // The common role is left-joined, so a link whose role row is gone still appears, with a
        // null common-role number and enable flag.
        return query("select b.fid, b.fnumber, coalesce(l.fname, b.fname) fname, a.fentryid, a.froleid, r.fnumber rnumber, r.fenable renable from t_perm_bizrolecomrole a"
                + ROLE_JOIN + " left join t_perm_role r on r.fid = a.froleid", keySet, keyType, rs -> {
                    BusiRoleComRole one = new BusiRoleComRole();
                    one.setEntryId(rs.getString("fentryid"));
                    one.setBusiRoleNum(rs.getString("fnumber"));
                    one.setComRoleId(rs.getString("froleid"));
                    one.setComRoleNumber(rs.getString("rnumber"));
                    one.setComRoleEnable(rs.getString("renable"));
                    return one;
                });
    }

    /** The isolation dimensions; the dimension number is read from the dimension's own entity. */
    public static Map<String, Set<BusiRoleDimObj>> getDimObjSetMap(Set<String> keySet, String keyType) {
        // At this point dimNum holds the stored dimension id, which the passes below replace with
        // the number. includeSub is true only for the text "1".
        Map<String, Set<BusiRoleDimObj>> result = query("select b.fid, b.fnumber, coalesce(l.fname, b.fname) fname, a.fentryid, a.forgid, a.fdimtype, a.fisincludesuborg from t_perm_bizroleorg a"
                + ROLE_JOIN, keySet, keyType, rs -> {
                    BusiRoleDimObj one = new BusiRoleDimObj();
                    one.setEntryId(rs.getString("fentryid"));
                    one.setBusiRoleNum(rs.getString("fnumber"));
                    one.setDimTypeSmall(rs.getString("fdimtype"));
                    one.setDimNum(rs.getString("forgid"));
                    one.setIncludeSub("1".equals(rs.getString("fisincludesuborg")));
                    return one;
                });
        Map<String, Set<BusiRoleDimObj>> byType = new HashMap<>(2);
        // Entries of all roles are regrouped by dimension type, so one query per type fetches
        // every number. The type value itself is used as the name of the entity to query, and
        // Long.valueOf requires each stored id to be numeric text.
        result.values().forEach(set -> set.forEach(x -> byType.computeIfAbsent(x.getDimTypeSmall(), k -> new HashSet<>()).add(x)));
        for (Map.Entry<String, Set<BusiRoleDimObj>> entry : byType.entrySet()) {
            Set<Long> ids = entry.getValue().stream().map(x -> Long.valueOf(x.getDimNum())).collect(Collectors.toSet());
            Map<String, String> idNumMap = new HashMap<>(ids.size());
            for (DynamicObject dyn : QueryServiceHelper.query(entry.getKey(), "id, number", new QFilter[] {new QFilter("id", "in", ids)})) {
                idNumMap.put(dyn.getString("id"), dyn.getString("number"));
            }
            // An id with no row in the entity leaves dimNum null. For example, ids "101" and "102"
            // under bos_org, where only 101 exists with number "ORG01", end as "ORG01" and null.
            entry.getValue().forEach(x -> x.setDimNum(idNumMap.get(x.getDimNum())));
        }
        // the sets were filled before the numbers changed the hash codes
        result.replaceAll((k, v) -> new HashSet<>(new ArrayList<>(v)));
        return result;
    }

    public static Map<String, Set<BusiRoleBcFuncPerm>> getBcFuncPermSetMap(Set<String> keySet, String keyType) {
        // Both permission readers share permSql and fillPerm; only the entry table and the
        // concrete class differ.
        return query(permSql("t_perm_bizroleperm"), keySet, keyType, rs -> fillPerm(new BusiRoleBcFuncPerm(), rs));
    }

    public static Map<String, Set<BusiRoleDisFuncPerm>> getDisFuncPermSetMap(Set<String> keySet, String keyType) {
        return query(permSql("t_perm_bizroledisperm"), keySet, keyType, rs -> fillPerm(new BusiRoleDisFuncPerm(), rs));
    }

    /** Numbers of the business roles each common role belongs to; roles in none are absent. */
    public static Map<String, Set<String>> getComRoleIdBizRoleNumMap(Set<String> comRoleIdSet) {
        // A common role linked to several business roles collects each of their numbers in its
        // set.
        SqlBuilder sql = new SqlBuilder().append("select c.froleid, b.fnumber from t_perm_bizrolecomrole c join t_perm_bizrole b on b.fid = c.fid where")
                .appendIn("c.froleid", comRoleIdSet);
        return DB.query(DBRoute.permission, sql, rs -> {
            Map<String, Set<String>> map = new HashMap<>(8);
            while (rs.next()) {
                map.computeIfAbsent(rs.getString("froleid"), k -> new HashSet<>(2)).add(rs.getString("fnumber"));
            }
            return map;
        });
    }

    private static String permSql(String table) {
        // The permission item and the app are left-joined, so their numbers are null when the
        // referenced row is missing.
        return "select b.fid, b.fnumber, coalesce(l.fname, b.fname) fname, a.fentryid, a.fpermitemid, a.fentitytypeid, a.fbizappid, p.fnumber pnumber, app.fnumber appnumber from "
                + table + " a" + ROLE_JOIN + " left join t_perm_permitem p on p.fid = a.fpermitemid left join t_meta_bizapp app on app.fid = a.fbizappid";
    }

    private static <T extends PermItem> T fillPerm(T one, ResultSet rs) throws SQLException {
        one.setAppId(rs.getString("fbizappid"));
        one.setAppNumber(rs.getString("appnumber"));
        one.setEntityNumber(rs.getString("fentitytypeid"));
        one.setPermItemId(rs.getString("fpermitemid"));
        one.setPermItemNumber(rs.getString("pnumber"));
        // Any T that is not BusiRoleBcFuncPerm is cast to BusiRoleDisFuncPerm. Only these two
        // types may be passed; any other PermItem subtype fails with ClassCastException.
        if (one instanceof BusiRoleBcFuncPerm) {
            ((BusiRoleBcFuncPerm) one).setEntryId(rs.getString("fentryid"));
            ((BusiRoleBcFuncPerm) one).setBusiRoleNum(rs.getString("fnumber"));
        } else {
            ((BusiRoleDisFuncPerm) one).setEntryId(rs.getString("fentryid"));
            ((BusiRoleDisFuncPerm) one).setBusiRoleNum(rs.getString("fnumber"));
        }
        return one;
    }

    private static <T> Map<String, Set<T>> query(String select, Set<String> keySet, String keyType, RowReader<T> reader) {
        // The language name is bound to the placeholder that ROLE_JOIN puts into every caller's
        // SELECT.
        SqlBuilder sql = new SqlBuilder().append(select, RequestContext.get().getLang().name());
        // keyType "id" filters on b.fid, "number" on b.fnumber, and any other value on the
        // translated name with its fallback. keyAlias below picks the same column for the result
        // key, so the two choices must stay in step.
        String keyCol = "id".equals(keyType) ? "b.fid" : "number".equals(keyType) ? "b.fnumber" : "coalesce(l.fname, b.fname)";
        if (null != keySet) {
            // With keyType "id" the keys are turned into Longs before filtering, so each key must
            // be numeric text such as "1001".
            sql.append(" where").appendIn(keyCol, "id".equals(keyType)
                    ? keySet.stream().map(Long::valueOf).collect(Collectors.toList()) : new ArrayList<>(keySet));
        }
        String keyAlias = "id".equals(keyType) ? "fid" : "number".equals(keyType) ? "fnumber" : "fname";
        return DB.query(DBRoute.permission, sql, rs -> {
            Map<String, Set<T>> map = new HashMap<>(8);
            while (rs.next()) {
                // Rows that share a key fall into one set. With keyType "name", for example, two
                // roles with the same translated name end up together under that name.
                map.computeIfAbsent(rs.getString(keyAlias), k -> new HashSet<>(8)).add(reader.read(rs));
            }
            return map;
        });
    }
}
