/*
 * Builds per-business-role snapshots for the permission log. Base info and, on request, permission
 * sets and holders are fetched in bulk for all ids at once. One map is then assembled per id, with
 * any missing set replaced by an empty one. orEmpty is shared with PermRoleLogHelper.
 */
package kd.bos.permission.log.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;

/** Images of business roles for the permission log and the save/delete diffs. */
public class PermBusiRoleLogHelper {

    /**
     * Business role id -> baseInfoDB (BusiRole, absent once deleted) and, with includePerm,
     * comRoleSetDB, dimObjSetDB, bcFuncPermSetDB, disFuncPermSetDB; with includeUser, roleUserIdSet
     * (users holding the role directly or through a user group, as strings). Every given id gets an entry.
     */
    public static Map<String, Object> busiRoleEventImage(Set<String> busiRoleIdSet, boolean includePerm, boolean includeUser) {
        // Every helper call is keyed by role id string ("id"). The permission maps are fetched
        // only with includePerm, stay null otherwise, and are read only under that same flag.
        Map<String, ? extends Set<?>> baseMap = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleIdSet, "id");
        Map<String, ? extends Set<?>> comRoleMap = includePerm ? PermBusiRoleHelper.getComRoleSetMap(busiRoleIdSet, "id") : null;
        Map<String, ? extends Set<?>> dimObjMap = includePerm ? PermBusiRoleHelper.getDimObjSetMap(busiRoleIdSet, "id") : null;
        Map<String, ? extends Set<?>> bcMap = includePerm ? PermBusiRoleHelper.getBcFuncPermSetMap(busiRoleIdSet, "id") : null;
        Map<String, ? extends Set<?>> disMap = includePerm ? PermBusiRoleHelper.getDisFuncPermSetMap(busiRoleIdSet, "id") : null;
        Map<String, Set<String>> userMap = new HashMap<>(8);
        if (includeUser) {
            // Every id must be a numeric string, or Long.valueOf throws NumberFormatException.
            Set<Long> ids = busiRoleIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            // UNION merges direct holders with the members of user groups that hold the role, and
            // drops duplicate role-user pairs; a user holding role 9 both directly and through a
            // group yields one row.
            SqlBuilder sql = new SqlBuilder().append("select fbizroleid, fuserid from t_perm_userbizrole where").appendIn("fbizroleid", ids)
                    .append(" union select g.fbizroleid, s.fuserid from t_perm_usrgrpbizrole g join t_sec_usergroupstaff s on s.fusergroupid = g.fusrgrpid where")
                    .appendIn("g.fbizroleid", ids);
            DB.query(DBRoute.permission, sql, rs -> {
                while (rs.next()) {
                    // Both columns are read as strings, so the keys match the String ids of
                    // busiRoleIdSet.
                    userMap.computeIfAbsent(rs.getString("fbizroleid"), k -> new HashSet<>(8)).add(rs.getString("fuserid"));
                }
                return null;
            });
        }
        Map<String, Object> result = new HashMap<>(busiRoleIdSet.size());
        for (String id : busiRoleIdSet) {
            Map<String, Object> image = new HashMap<>(8);
            Set<?> base = baseMap.get(id);
            // Only the first element of the base set is stored; a null or empty set leaves
            // baseInfoDB out.
            if (null != base && !base.isEmpty()) {
                image.put("baseInfoDB", base.iterator().next());
            }
            if (includePerm) {
                image.put("comRoleSetDB", orEmpty(comRoleMap, id));
                image.put("dimObjSetDB", orEmpty(dimObjMap, id));
                image.put("bcFuncPermSetDB", orEmpty(bcMap, id));
                image.put("disFuncPermSetDB", orEmpty(disMap, id));
            }
            if (includeUser) {
                image.put("roleUserIdSet", orEmpty(userMap, id));
            }
            result.put(id, image);
        }
        return result;
    }

    /**
     * Returns the id's set, or a new empty set when the id has none, so image values are never
     * null; map itself must not be null.
     */
    static Set<?> orEmpty(Map<String, ? extends Set<?>> map, String id) {
        Set<?> set = map.get(id);
        return null == set ? new HashSet<>(0) : set;
    }
}
