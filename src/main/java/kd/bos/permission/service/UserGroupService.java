/*
 * Reads and changes user-group memberships in t_sec_usergroupstaff. Every public changing call
 * turns its requests into rows of {first id, ids to add, ids to remove, first-id-is-user flag},
 * and the private change method applies them in one transaction. Only the pairs that really change
 * are recorded in a per-user diff map, using UserRoleService.addDiff. That diff decides the
 * dataChange flag, whether caches are cleared, and what UserRoleService.permLog writes. The two
 * lookups share one query helper that groups the rows of an id pair by their first column.
 */
package kd.bos.permission.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;

/**
 * Members of user groups (t_sec_usergroupstaff). The changing calls answer ok with the data
 * {"dataChange": whether a membership changed}; those with a permission log clear the caches
 * themselves and log each changed user.
 */
public class UserGroupService {
    private static final Log log = LogFactory.getLog(UserGroupService.class);

    /**
     * Passes no log request and clearCache false, so this path neither clears the permission
     * caches nor writes a log; the caller only gets the dataChange flag.
     */
    public static PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        return change(Collections.singletonList(new Object[]{req.getUserId(), req.getAddUserGroupIdSet(), req.getDelUserGroupIdSet(), true}), null, false);
    }

    /**
     * A null list is treated as empty, which reaches change with no rows and answers ok with
     * dataChange false; the trailing true marks the first id as a user id.
     */
    public static PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq) {
        return change((null == reqList ? List.<UserAssignUserGroupReq>of() : reqList).stream().map(r -> new Object[]{r.getUserId(), r.getAddUserGroupIdSet(), r.getDelUserGroupIdSet(), true})
                .toList(), permLogReq, true);
    }

    /**
     * The group id comes first here and the flag is false, so change reads the sets as user ids.
     */
    public static PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        return change(Collections.singletonList(new Object[]{req.getUserGroupId(), req.getAddUserIdSet(), req.getDelUserIdSet(), false}), null, false);
    }

    public static PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
        return change((null == reqList ? List.<UserGroupAssignUserReq>of() : reqList).stream().map(r -> new Object[]{r.getUserGroupId(), r.getAddUserIdSet(), r.getDelUserIdSet(), false})
                .toList(), permLogReq, true);
    }

    /** The members of each user group. */
    public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
        return members(new SqlBuilder().append("SELECT fusergroupid, fuserid FROM t_sec_usergroupstaff WHERE").appendIn(" fusergroupid", usrGrpIdSet));
    }

    /** The user groups of each user. */
    public static Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
        return members(new SqlBuilder().append("SELECT fuserid, fusergroupid FROM t_sec_usergroupstaff WHERE").appendIn(" fuserid", userIdSet));
    }

    /**
     * Both lookups use this; column 1 becomes the key and column 2 goes into its set, so rows (7,
     * 1), (7, 2) give {7: {1, 2}}, and an id with no rows has no key at all.
     */
    private static Map<Long, Set<Long>> members(SqlBuilder sql) {
        return DB.query(DBRoute.base, sql, rs -> {
            Map<Long, Set<Long>> map = new HashMap<>(8);
            while (rs.next()) {
                map.computeIfAbsent(rs.getLong(1), k -> new HashSet<>(8)).add(rs.getLong(2));
            }
            return map;
        });
    }

    /**
     * Each change is {user or group id, ids to add, ids to remove, true when the first id is a user};
     * all in one transaction.
     */
    @SuppressWarnings("unchecked")
    private static PermResult change(List<Object[]> changes, PermLogReq permLogReq, boolean clearCache) {
        // The whole batch is rejected before any write if one first id is null; null add or remove
        // sets are allowed and count as empty.
        if (changes.stream().anyMatch(one -> null == one[0])) {
            return PermResult.fail(ResManager.loadKDString("用户和用户组不能为空。", "UserGroupService_0", "bos-mservice-permission"));
        }
        Map<Long, Map<String, Object>> userDiffMap = new HashMap<>(8);
        try (TXHandle tx = TX.required()) {
            try {
                for (Object[] one : changes) {
                    boolean byUser = (boolean) one[3];
                    // Pass i=1 adds and i=2 removes, so an id in both sets of one request is
                    // inserted and then deleted, ending as a non-member while the diff lists both
                    // changes.
                    for (int i = 1; i <= 2; i++) {
                        for (Long otherId : null == one[i] ? new HashSet<Long>(0) : (Set<Long>) one[i]) {
                            // Normalises either direction to a (user, group) pair, so the same SQL
                            // serves both kinds of request.
                            Long userId = byUser ? (Long) one[0] : otherId;
                            Long groupId = byUser ? otherId : (Long) one[0];
                            // The existence check makes adds and removes idempotent; user 5 adding
                            // {10, 11} when already in 10 inserts only 11 and records only "11".
                            boolean exists = 0 < DB.query(DBRoute.base, "SELECT COUNT(1) FROM t_sec_usergroupstaff WHERE fuserid = ? AND fusergroupid = ?",
                                    new Object[]{userId, groupId}, rs -> rs.next() ? rs.getInt(1) : 0);
                            if (1 == i && !exists) {
                                DB.execute(DBRoute.base, "INSERT INTO t_sec_usergroupstaff (fid, fusergroupid, fuserid) VALUES (?, ?, ?)",
                                        new Object[]{DB.genLongId("t_sec_usergroupstaff"), groupId, userId});
                                UserRoleService.addDiff(userDiffMap, userId, "addUserGroup", String.valueOf(groupId));
                            } else if (2 == i && exists) {
                                DB.execute(DBRoute.base, "DELETE FROM t_sec_usergroupstaff WHERE fuserid = ? AND fusergroupid = ?",
                                        new Object[]{userId, groupId});
                                UserRoleService.addDiff(userDiffMap, userId, "delUserGroup", String.valueOf(groupId));
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Any runtime failure rolls back every change in the batch and returns fail with
                // its message; caches are left alone and nothing is logged.
                tx.markRollback();
                log.warn("UserGroupService.change error.", e);
                return PermResult.fail(e.getMessage());
            }
        }
        // Caches are cleared only on the WithPermLog paths, and only when at least one membership
        // actually changed.
        if (clearCache && !userDiffMap.isEmpty()) {
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
        }
        // permLog returns at once when there is no log request, so the non-logging calls write
        // nothing here.
        UserRoleService.permLog(permLogReq, userDiffMap);
        Map<String, Object> data = new HashMap<>(2);
        data.put("dataChange", !userDiffMap.isEmpty());
        return PermResult.ok(data);
    }
}
