package kd.bos.permission.cache;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

/** The menus each user has no permission for, by app; cached per user. */
public class UserMenuCache {

    /** The cached no-permission menus of the user in the app, null when not cached. */
    public static Set<String> getNoPermMenus(Long userId, String appId) {
        String menus = CacheMrg.getCacheField(CacheMrg.getType4UserMenu(), String.valueOf(userId), appId);
        return null == menus ? null : new LinkedHashSet<>(JSON.parseArray(menus, String.class));
    }

    public static void putNoPermMenus(Long userId, String appId, Set<String> menuIds) {
        CacheMrg.putCacheField(CacheMrg.getType4UserMenu(), String.valueOf(userId), appId, menuIds);
    }

    public static void removeCache(Long userId) {
        CacheMrg.removeCache(CacheMrg.getType4UserMenu(), String.valueOf(userId));
    }

    public static void removeUserMenuAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserMenu());
    }
}
