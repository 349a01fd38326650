package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.App;

/** The registered apps (t_meta_bizapp) and the extension apps' original apps, read afresh on each call. */
public class AppHelper {

    /** The app of the number or, failing that, of the id; null when there is none. */
    public static AppInfo getMetaAppInfo(String appNumOrId) {
        if (StringUtils.isEmpty(appNumOrId)) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumOrId);
        if (appInfo != null) {
            return appInfo;
        }
        String number = AppMetadataCache.getAppNumberById(appNumOrId);
        return number == null ? null : AppMetadataCache.getAppInfo(number);
    }

    /** Every app id -> its original app id (itself unless it extends another app). */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return getExtAppAndOrgnlAppRel(new HashSet<>(1));
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        Set<String> appIds = new HashSet<>(1);
        appIds.add(appId);
        return getExtAppAndOrgnlAppRel(appIds);
    }

    /** App id -> original app id for the given apps; every app when the set is null or empty. */
    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIds) {
        Map<String, String> result = new HashMap<>(16);
        for (String[] app : apps()) {
            if (appIds == null || appIds.isEmpty() || appIds.contains(app[0])) {
                result.put(app[0], StringUtils.isBlank(app[2]) ? app[0] : app[2].trim());
            }
        }
        return result;
    }

    public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIds) {
        return getExtAppAndOrgnlAppRel(appIds);
    }

    /** Original app id -> the ids of the apps extending it, for the given original apps that have extensions. */
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> oriAppIds) {
        Map<String, Set<String>> result = new HashMap<>(8);
        for (String[] app : apps()) {
            if (StringUtils.isNotBlank(app[2]) && oriAppIds.contains(app[2].trim())) {
                result.computeIfAbsent(app[2].trim(), k -> new HashSet<>(4)).add(app[0]);
            }
        }
        return result;
    }

    /** Apps whose field ("id" or "number") is one of the values, by that value. */
    public static Map<String, Set<App>> getAppMap(Set<String> values, String field) {
        Map<String, Set<App>> result = new HashMap<>(8);
        for (String[] app : apps()) {
            String key = "number".equals(field) ? app[1] : app[0];
            if (values != null && values.contains(key)) {
                App one = new App();
                one.setAppId(app[0]);
                one.setAppNumber(app[1]);
                one.setAppName(app[3]);
                result.computeIfAbsent(key, k -> new HashSet<>(1)).add(one);
            }
        }
        return result;
    }

    public static Map<String, String> getAllAppIdNameMap() {
        Map<String, String> result = new LinkedHashMap<>(16);
        apps().forEach(app -> result.put(app[0], app[3]));
        return result;
    }

    public static Map<String, String> getAllAppIdNumberMap() {
        Map<String, String> result = new LinkedHashMap<>(16);
        apps().forEach(app -> result.put(app[0], app[1]));
        return result;
    }

    /** Whether everyone may use the entity in the app: an all-user app that does not check the entity. */
    public static boolean notNeedCheckPermForEntityInApp(String appId, String entityNum) {
        return PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
    }

    /** Every app as {id, number, original app id, name in the request's language}, in app order. */
    private static List<String[]> apps() {
        return DB.query(DBRoute.meta, "SELECT a.fid, a.fnumber, a.fmasterid, l.fname FROM t_meta_bizapp a"
                + " LEFT JOIN t_meta_bizapp_l l ON l.fid = a.fid AND l.flocaleid = ? ORDER BY a.fseq, a.fnumber",
                new Object[]{RequestContext.get().getLang().name()}, rs -> {
                    List<String[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                    }
                    return list;
                });
    }
}
