/*
 * Computes, per app, which menus a non-super user may not open, by checking the view permission of
 * each menu's form. Each app's answer is kept in UserMenuCache unless the user holds a timed
 * grant.
 */
package kd.bos.permission.service.user;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.service.FunctionPermission;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.util.StringUtils;

/** The menus of apps a user may not open. */
public class UserMenuService {
    /**
     * Permission item checked against each menu's form.
     */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** By app id, the menus whose form the user has no view permission for in that app; nothing for a super user. */
    public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
        Map<String, Set<String>> result = new HashMap<>(8);
        if (null == appIdSet || appIdSet.isEmpty() || SuperUserCache.isSuperUser(userId)) {
            return result;
        }
        PermissionService service = PermissionServiceImplFactory.getImpl(null);
        Map<String, List<AppMenuInfo>> allMenus = null;
        for (String appId : appIdSet) {
            Set<String> menuIds = UserMenuCache.getNoPermMenus(userId, appId);
            // Null means not cached; a cached empty set is a hit meaning every menu of that app is
            // open to the user.
            if (null == menuIds) {
                // All app menus are loaded at most once per call, and only on the first cache
                // miss.
                allMenus = null == allMenus ? AppMetadataCache.getAllAppMenus() : allMenus;
                menuIds = new LinkedHashSet<>();
                for (AppMenuInfo menu : allMenus.getOrDefault(AppMetadataCache.getAppNumberById(appId), List.of())) {
                    // Menus without a form are never blocked.
                    if (StringUtils.isNotEmpty(menu.getFormId()) && !service.hasSpecificPerm(userId, appId, menu.getFormId(), VIEW_PERM_ITEM)) {
                        menuIds.add(menu.getId());
                    }
                }
                // Not cached for users with a timed grant, so their answer is computed again on
                // each call.
                if (!FunctionPermission.hasTimedGrant(userId)) {
                    UserMenuCache.putNoPermMenus(userId, appId, menuIds);
                }
            }
            // Apps where the user may open every menu get no entry.
            if (!menuIds.isEmpty()) {
                result.put(appId, menuIds);
            }
        }
        return result;
    }
}
