/*
 * Reads a user's role assignments as rows of role id, dimension object id and dimension type. The
 * rows come from his direct and user-group assignments and from the common roles of his business
 * roles, and each of these two row lists is cached separately per user. The public lookups filter
 * the rows by object and dimension type, or group them by object. The lookups from a role to its
 * users query the database directly, with no cache.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * The common roles of users on dimension objects: assigned to them or their user groups, and those
 * of their business roles (on the business roles' objects); cached per user.
 */
public class UserRoleCache {
    /**
     * UNION ALL keeps duplicate rows, such as the same role given both directly and through a
     * group; callers collect role ids into sets, so the role counts once.
     */
    private static final String ROLES = "SELECT froleid, forgid, fdimtype FROM t_perm_userrole WHERE fuserid = ?"
            + " UNION ALL SELECT g.froleid, g.forgid, g.fdimtype FROM t_sec_usergroupstaff s"
            + " JOIN t_perm_usrgrprole g ON g.fusrgrpid = s.fusergroupid WHERE s.fuserid = ?";
    /**
     * The LEFT JOIN keeps a business role that has no object rows; its object and type come back
     * null and are stored as empty strings.
     */
    private static final String BIZ_ROLES = "SELECT c.froleid, o.forgid, o.fdimtype FROM (SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = ?"
            + " UNION SELECT g.fbizroleid FROM t_sec_usergroupstaff s JOIN t_perm_usrgrpbizrole g ON g.fusrgrpid = s.fusergroupid"
            + " WHERE s.fuserid = ?) ub JOIN t_perm_bizrolecomrole c ON c.fid = ub.fbizroleid LEFT JOIN t_perm_bizroleorg o ON o.fid = ub.fbizroleid";
    /**
     * Both placeholders take the same role id; UNION removes a user who is found both directly and
     * through a group.
     */
    private static final String ROLE_USERS = "SELECT fuserid FROM t_perm_userrole WHERE froleid = ?"
            + " UNION SELECT s.fuserid FROM t_perm_usrgrprole g JOIN t_sec_usergroupstaff s ON s.fusergroupid = g.fusrgrpid WHERE g.froleid = ?";

    public static Set<String> getRolesByUserId(Long userId) {
        return getRolesByUserId(userId, null, null, true, true);
    }

    /** The user's roles (comRole: his and his groups'; bizRole: his business roles'), on the object and dimension type when given. */
    public static Set<String> getRolesByUserId(Long userId, Long dimObjId, String dimType, boolean comRole, boolean bizRole) {
        // A null or empty dimType turns off the type filter; otherwise each row's type must be one
        // of the suitable dimension types.
        List<String> dimTypes = StringUtils.isEmpty(dimType) ? null : Arrays.asList(PermCommonUtil.getSuitableDimType(dimType));
        Set<String> roleIds = new LinkedHashSet<>();
        for (String[] row : rows(userId, comRole, bizRole)) {
            // A null dimObjId matches rows of any object, including rows whose object is empty.
            if ((null == dimObjId || String.valueOf(dimObjId).equals(row[1])) && (null == dimTypes || dimTypes.contains(row[2]))) {
                roleIds.add(row[0]);
            }
        }
        return roleIds;
    }

    /** The user's roles by dimension object. */
    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long userId) {
        Map<Long, Set<String>> map = new HashMap<>(8);
        for (String[] row : rows(userId, true, true)) {
            // Rows with an empty object have no id to key on and are left out.
            if (!row[1].isEmpty()) {
                map.computeIfAbsent(Long.valueOf(row[1]), k -> new LinkedHashSet<>()).add(row[0]);
            }
        }
        return map;
    }

    public static Set<String> getRoles(Long userId, Long orgId) {
        return getRolesByUserId(userId, orgId, null, true, true);
    }

    /** The users holding the role, directly or through a user group. */
    public static List<Long> getUsersByRoleId(String roleId) {
        return DB.query(DBRoute.permission, ROLE_USERS, new Object[]{roleId, roleId}, rs -> {
            List<Long> userIds = new ArrayList<>();
            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }
            return userIds;
        });
    }

    public static List<Long> getUsersByRoleNum(String roleNum) {
        String roleId = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_role WHERE fnumber = ?", new Object[]{roleNum},
                rs -> rs.next() ? rs.getString(1) : null);
        // An unknown role number yields an empty list, not null.
        return null == roleId ? new ArrayList<>(0) : getUsersByRoleId(roleId);
    }

    /** Rows {role, object, dimension type} of the user, read through the cache. */
    private static List<String[]> rows(Long userId, boolean comRole, boolean bizRole) {
        List<String[]> rows = new ArrayList<>();
        if (comRole) {
            // A split limit of -1 keeps trailing empty fields, so "R1|5|" splits into three parts
            // and row[2] exists as "".
            read(userId, "role_", ROLES).forEach(r -> rows.add(r.split("\\|", -1)));
        }
        if (bizRole) {
            read(userId, "bizrole_", BIZ_ROLES).forEach(r -> rows.add(r.split("\\|", -1)));
        }
        return rows;
    }

    private static List<String> read(Long userId, String prefix, String sql) {
        String key = prefix + userId;
        String cached = CacheMrg.getCache(CacheMrg.getType4UserRole(), key);
        if (cached != null) {
            return JSON.parseArray(cached, String.class);
        }
        List<String> rows = DB.query(DBRoute.permission, sql, new Object[]{userId, userId}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                // Each row is encoded as role|object|type, with role and type trimmed and SQL
                // nulls turned into empty strings; for example, role "R1 ", a null object and type
                // "bos_org" become "R1||bos_org".
                list.add(rs.getString(1).trim() + "|" + (null == rs.getObject(2) ? "" : rs.getLong(2)) + "|"
                        + (null == rs.getString(3) ? "" : rs.getString(3).trim()));
            }
            return list;
        });
        CacheMrg.putCache(CacheMrg.getType4UserRole(), key, JSON.toJSONString(rows));
        return rows;
    }
}
