/*
 * Reads the permissions granted straight to a user, grouped by the dimension object they apply to,
 * and copies one user's grants to other users. Every reader goes through query, which filters on
 * the user, appends dimid and includesub to the requested fields and orders by dimid; dimKey then
 * turns those two columns into the grouping key. copyUserPerm runs the chosen duplicators for each
 * target user and then clears all permission caches once.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.service.DataPermission;
import kd.bos.permission.service.FieldPermission;
import kd.bos.servicehelper.QueryServiceHelper;

/** What is granted to a user directly: function permissions, shields and field permissions by dimension object, and their copy. */
public class DirectAuthorizeHelper {

    /** "dimId|includeSub" (includeSub "1"/"0") -> "appId|entityNumber|permItemId" of the user's direct function permissions. */
    public static Map<String, Set<String>> getUserFunctionPerm(UserDirectPermReq req) {
        return dimPerms("perm_userpermdetail", req.getUserId());
    }

    /** The same for the user's shielded function permissions. */
    public static Map<String, Set<String>> getUserDisFunctionPerm(UserDirectPermReq req) {
        return dimPerms("perm_direct_disperm", req.getUserId());
    }

    /**
     * Groups a per-user entity's rows by dimension key; the inner LinkedHashSet keeps query order
     * and drops repeated triples. Example: a row with dimid 100, includesub true, app A, entity E,
     * item P gives {"100|1": {"A|E|P"}}.
     */
    private static Map<String, Set<String>> dimPerms(String entity, Long userId) {
        Map<String, Set<String>> result = new HashMap<>(8);
        for (DynamicObject row : query(entity, "bizapp, entitytype, permitem", userId)) {
            result.computeIfAbsent(dimKey(row), k -> new LinkedHashSet<>(16))
                    .add(row.getString("bizapp") + "|" + row.getString("entitytype") + "|" + row.getString("permitem"));
        }
        return result;
    }

    /** "dimId|includeSub" -> "appId|entityNumber" -> "fieldName|controlMode" of the user's direct field permissions. */
    public static Map<String, Map<String, Set<String>>> getUserFieldPerm(UserDirectPermReq req) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>(8);
        for (DynamicObject row : query("perm_userfieldperm", "bizapp, entitytype, fieldname, controlmode", req.getUserId())) {
            // A missing dimension key or app/entity key gets its map or set on first use, so no
            // key ever maps to an empty collection.
            result.computeIfAbsent(dimKey(row), k -> new HashMap<>(8))
                    .computeIfAbsent(row.getString("bizapp") + "|" + row.getString("entitytype"), k -> new LinkedHashSet<>(8))
                    .add(row.getString("fieldname") + "|" + row.getString("controlmode"));
        }
        return result;
    }

    /** appId -> entity numbers of the user's direct function permissions. */
    public static Map<String, Set<String>> getUserDirectAppEntSetMap(long userId) {
        Map<String, Set<String>> result = new HashMap<>(8);
        // The dimension columns come back from query but are not used, so an entity granted under
        // several dimensions is listed once for its app.
        for (DynamicObject row : query("perm_userpermdetail", "bizapp, entitytype", userId)) {
            result.computeIfAbsent(row.getString("bizapp"), k -> new LinkedHashSet<>(8)).add(row.getString("entitytype"));
        }
        return result;
    }

    private static List<DynamicObject> query(String entity, String fields, Long userId) {
        // Appending dimid and includesub to every field list lets dimKey read them from the rows
        // of any reader here.
        return QueryServiceHelper.query(entity, fields + ", dimid, includesub", new QFilter[]{new QFilter("user", "=", userId)}, "dimid");
    }

    private static String dimKey(DynamicObject row) {
        // Example: dimid 100 with includesub false gives "100|0", so the same dimension with and
        // without sub-objects stays under separate keys.
        return row.getLong("dimid") + "|" + (row.getBoolean("includesub") ? "1" : "0");
    }

    /** Copies what the request chooses from the source user to each target user. */
    public static PermResult copyUserPerm(UserPermCopyReq req) {
        // Targets are handled one by one; an exception from any copy leaves the loop and skips the
        // cache clear below.
        long sourceUserId = req.getSourceUserId();
        for (Long targetUserId : req.getTargetUserIds()) {
            // This one flag copies three kinds at once: direct function permissions, field
            // permissions and data permissions.
            if (req.copyUserPerm()) {
                UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
                FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
                DataPermission.copyUserDataPerm(sourceUserId, targetUserId);
            }
            if (req.copyDisFuncPerm()) {
                UserDisFunPermDuplicator.copy(sourceUserId, targetUserId);
            }
            if (req.copyRole()) {
                UserRoleDuplicator.copy(sourceUserId, targetUserId);
            }
            if (req.copyBizRole()) {
                UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
            }
        }
        // Runs once, only after every target has been handled.
        CacheMrg.clearAllCache();
        return PermResult.ok();
    }
}
