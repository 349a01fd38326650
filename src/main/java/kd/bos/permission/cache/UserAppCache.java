/*
 * Builds the list of app ids a user may use and caches it as a JSON array under the user id. A
 * super user gets every known app. Other users get the apps of their usable grants, an admin's
 * charged apps, and the all-user apps outside their black set. The list is written to the cache
 * only when the user has no timed grant. removeCache drops one user's entry and removeUserAppCache
 * drops the whole cache type.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.AppInfo;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.FunctionPermission;
import kd.bos.permission.util.PermissionServiceImplFactory;

/**
 * The business apps each user may use, cached per user: every app for a super user; otherwise the
 * apps he holds permission items in, an admin's charged apps, and the all-user apps not black-listed
 * for him.
 */
public class UserAppCache {

    public static List<String> getCache(GetPermLevelHashReq req) {
        String key = String.valueOf(req.getUserId());
        // With useCache false the cached list is not read, but the freshly built list may still be
        // written back below.
        String cached = req.isUseCache() ? CacheMrg.getCache(CacheMrg.getType4UserApp(), key) : null;
        if (cached != null) {
            return JSON.parseArray(cached, String.class);
        }
        long userId = req.getUserId();
        Set<String> allAppIds = AppHelper.getAllAppIdNumberMap().keySet();
        // The LinkedHashSet drops duplicates across the three sources and keeps first-seen order,
        // so an app that comes from a grant and is also an all-user app appears once, at its grant
        // position.
        Set<String> appIds = new LinkedHashSet<>();
        if (SuperUserCache.isSuperUser(userId)) {
            appIds.addAll(allAppIds);
        } else {
            FunctionPermission.getUsableGrants(userId).forEach(g -> appIds.add(g[1]));
            if (AdminUserCache.isAdminUserWithParaMap(key, null)) {
                appIds.addAll(AdminPermCache.getAdminChargeApps(userId, null));
            }
            Set<String> blackSet = ((AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null)).getAppBlackSet(userId);
            for (String appId : allAppIds) {
                AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
                if (null != appInfo && appInfo.isAllUserApp() && !blackSet.contains(appId)) {
                    appIds.add(appId);
                }
            }
        }
        List<String> result = new ArrayList<>(appIds);
        if (!FunctionPermission.hasTimedGrant(userId)) {
            CacheMrg.putCache(CacheMrg.getType4UserApp(), key, JSON.toJSONString(result));
        }
        return result;
    }

    public static void removeCache(Long userId) {
        CacheMrg.removeCache(CacheMrg.getType4UserApp(), String.valueOf(userId));
    }

    public static void removeUserAppCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserApp());
    }
}
