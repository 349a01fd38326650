package kd.bos.permission.cache;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The menus each user has no permission for, by app; cached per user. */
public class UserMenuCache {

    /** The cached no-permission menus of the user in the app, null when not cached. */
    public static Set<String> getNoPermMenus(Long userId, String appId) {
        String json = CacheMrg.getCache(CacheMrg.getType4UserMenu(), String.valueOf(userId));
        JSONArray menus = null == json ? null : JSON.parseObject(json).getJSONArray(appId);
        return null == menus ? null : new LinkedHashSet<>(menus.toJavaList(String.class));
    }

    public static synchronized void putNoPermMenus(Long userId, String appId, Set<String> menuIds) {
        String key = String.valueOf(userId);
        String json = CacheMrg.getCache(CacheMrg.getType4UserMenu(), key);
        JSONObject map = null == json ? new JSONObject() : JSON.parseObject(json);
        map.put(appId, menuIds);
        CacheMrg.putCache(CacheMrg.getType4UserMenu(), key, map.toJSONString());
    }

    public static void removeCache(Long userId) {
        CacheMrg.removeCache(CacheMrg.getType4UserMenu(), String.valueOf(userId));
    }

    public static void removeUserMenuAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserMenu());
    }
}
