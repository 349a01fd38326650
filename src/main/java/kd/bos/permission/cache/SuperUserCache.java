/*
 * Looks up whether perm_superuser holds a row for the user and keeps the answer in the user cache
 * type, so later checks read the cache instead of querying.
 */
package kd.bos.permission.cache;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Whether a user is a super user (perm_superuser), cached per user. */
public class SuperUserCache {

    public static boolean isSuperUser(long userId) {
        String key = "superuser_" + userId;
        String cached = CacheMrg.getCache(CacheMrg.getType4User(), key);
        if (cached == null) {
            // The answer is stored as "1" or "0" so a cached negative answer is not mistaken for a
            // cache miss, which is null.
            cached = QueryServiceHelper.exists("perm_superuser", new QFilter[]{new QFilter("user", "=", userId)}) ? "1" : "0";
            CacheMrg.putCache(CacheMrg.getType4User(), key, cached);
        }
        return "1".equals(cached);
    }
}
