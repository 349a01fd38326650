/*
 * Caches, per user id, the org ids the user may log in to, as a JSON array. The list comes from
 * his permitted bos_org objects. When that result says he holds all objects, every org of view
 * "15" is listed instead.
 */
package kd.bos.permission.cache;

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.service.FunctionPermission;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/** The orgs each user may log in to (those he holds any function permission on), cached per user. */
public class UserHasPermOrgCache {

    public static List<Long> getUserLoginOrgs(long userId) {
        String key = String.valueOf(userId);
        String cached = CacheMrg.getCache(CacheMrg.getType4UserLoginOrgs(), key);
        if (cached != null) {
            return JSON.parseArray(cached, Long.class);
        }
        HasPermDimObjResult result = UserHasPermDimObjCache.getUserHasPermDimObjs(userId, "bos_org");
        List<Long> orgIds = result.hasAllDimObjPerm() ? OrgUnitServiceHelper.getAllOrg("15") : result.getHasPermDimObjs();
        // While the user has a timed grant the list is not stored, so each call recomputes it.
        if (!FunctionPermission.hasTimedGrant(userId)) {
            CacheMrg.putCache(CacheMrg.getType4UserLoginOrgs(), key, JSON.toJSONString(orgIds));
        }
        return orgIds;
    }

    public static void clearUserLoginOrgs(Set<Long> userIds) {
        userIds.forEach(userId -> CacheMrg.removeCache(CacheMrg.getType4UserLoginOrgs(), String.valueOf(userId)));
    }
}
