package kd.bos.permission.service;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.duplicator.UserRoleDuplicator;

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
                UserRoleDuplicator.copyRows(table, "fid", sourceUserId, targetUserId, null);
            }
        }
        DataRuleCache.removeAllCache();
    }
}
