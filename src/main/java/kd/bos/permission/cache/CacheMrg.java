/*
 * Keeps string values in local memory caches of region "permission", one cache per type string,
 * created on first use through region. region records each type it is asked for, so that
 * clearAllCache can clear every type used so far, except the old-admin switch, which only
 * clearHasEnableOldAdmin clears. When a key is removed from a function-grant type, or that type is
 * cleared, every type of derived results (dimension objects, apps, menus, login orgs, data rules,
 * data and field permissions) is cleared too, since those results cannot be traced to single keys.
 * The field helpers store a JSON object under a key and read or change one field of it.
 */
package kd.bos.permission.cache;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * The module's cache: string values by type and key, one cache region a type. Clearing a type of
 * function grants also clears the results computed from them.
 */
public class CacheMrg {
    /**
     * One default configuration is shared by every region.
     */
    private static final CacheConfigInfo CONFIG = new CacheConfigInfo();
    /**
     * Filled only by region, so it names just the types touched since startup; a concurrent set
     * lets many threads add at once.
     */
    private static final Set<String> TYPES = ConcurrentHashMap.newKeySet();
    private static final String TYPE_ENABLE_OLD_ADMIN = "perm_enableOldAdmin";
    /**
     * Function-grant sources whose changes invalidate GRANT_RESULT_TYPES.
     */
    private static final Set<String> GRANT_TYPES = Set.of(getType4CommRoleFunPermService(),
            getType4UserDirectFunPermService(), getType4BizRoleFunPermService(), getType4UserRole());
    private static final List<String> GRANT_RESULT_TYPES = List.of(getHasPermDimObjs(), getType4UserApp(),
            getType4UserMenu(), getType4UserLoginOrgs(), getType4DataRule(), getType4DataPerm(), getType4FieldPerm());

    public static String getType4FieldPerm() {
        return "perm_fieldPerm";
    }

    public static String getType4CommRoleFunPermService() {
        return "perm_commRoleFunPerm";
    }

    public static String getType4UserDirectFunPermService() {
        return "perm_userDirectFunPerm";
    }

    public static String getType4BizRoleFunPermService() {
        return "perm_bizRoleFunPerm";
    }

    public static String getType4DataPerm() {
        return "perm_dataPerm";
    }

    public static String getType4DataPermObj() {
        return "perm_dataPermObj";
    }

    public static String getType4DataRule() {
        return "perm_dataRule";
    }

    public static String getType4DataRuleObj() {
        return "perm_dataRuleObj";
    }

    public static String getType4CustomDataRule() {
        return "perm_customDataRule";
    }

    public static String getType4UserApp() {
        return "perm_userApp";
    }

    public static String getType4UserMenu() {
        return "perm_userMenu";
    }

    public static String getType4User() {
        return "perm_user";
    }

    public static String getType4UserRole() {
        return "perm_userRole";
    }

    public static String getHasPermDimObjs() {
        return "perm_hasPermDimObjs";
    }

    public static String getType4UserLoginOrgs() {
        return "perm_userLoginOrgs";
    }

    public static String getTypeAdminChargeUsers() {
        return "perm_adminChargeUsers";
    }

    public static String getType4AdminGroupUser() {
        return "perm_adminGroupUser";
    }

    public static String getType4AdminChargeOrgs() {
        return "perm_adminChargeOrgs";
    }

    /** The cached switch "old admin mode enabled", kept apart from clearAllCache. */
    public static String getType4HasEnableOldAdmin() {
        return TYPE_ENABLE_OLD_ADMIN;
    }

    public static String getCache(String type, String key) {
        return region(type).get(key);
    }

    public static void putCache(String type, String key, String value) {
        region(type).put(key, value);
    }

    /** The field of the JSON object cached under the type and key (JSON text for an array); null when either is absent. */
    public static String getCacheField(String type, String key, String field) {
        String json = getCache(type, key);
        // A parse error on a non-JSON value is not caught here.
        return null == json ? null : JSON.parseObject(json).getString(field);
    }

    /** Sets the field of the JSON object cached under the type and key. */
    public static synchronized void putCacheField(String type, String key, String field, Object value) {
        String json = getCache(type, key);
        JSONObject map = null == json ? new JSONObject() : JSON.parseObject(json);
        map.put(field, value);
        putCache(type, key, map.toJSONString());
    }

    public static void removeCache(String type, String key) {
        region(type).remove(key);
        // Even a single grant key clears whole result regions, since the results cannot be traced
        // back to that key.
        if (GRANT_TYPES.contains(type)) {
            GRANT_RESULT_TYPES.forEach(t -> region(t).clear());
        }
    }

    public static void clearCache(String type) {
        region(type).clear();
        if (GRANT_TYPES.contains(type)) {
            GRANT_RESULT_TYPES.forEach(t -> region(t).clear());
        }
    }

    /** Clears every cache of the module but the old-admin switch (clearHasEnableOldAdmin). */
    public static void clearAllCache() {
        // Example: if only perm_userApp and perm_enableOldAdmin were ever used, only perm_userApp
        // is cleared; regions never created hold nothing.
        TYPES.stream().filter(t -> !TYPE_ENABLE_OLD_ADMIN.equals(t)).forEach(t -> region(t).clear());
    }

    public static void clearHasEnableOldAdmin() {
        region(TYPE_ENABLE_OLD_ADMIN).clear();
    }

    private static LocalMemoryCache region(String type) {
        // The type is recorded before the region is fetched, so clearAllCache covers every region
        // this method returns.
        TYPES.add(type);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("permission", type, CONFIG);
    }
}
