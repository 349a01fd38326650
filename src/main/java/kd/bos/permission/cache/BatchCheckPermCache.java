/*
 * Checks several permission items of one form's entity for a user in one call and returns a map
 * from item id to granted or not. Each method first resolves the form's entity through
 * FormMetadataCache, then asks the PermissionService once per item and app. The overloads differ
 * in the app checked: the app resolved from appId and the entity, the app exactly as given, or any
 * of the entity's checking apps plus, on request, the apps with a menu for the form.
 */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;

/** Several permission items of a form checked at once, through the permission service. */
public class BatchCheckPermCache {

    /**
     * Passes no paramMap, so the checking app is resolved without app relations.
     */
    public static Map<String, Boolean> getCache4UserHasPermBtns(boolean isList, long userId, long dimObjId, long assistDimObjId,
            String appId, String formNum) {
        return getCache4UserHasPermItems(isList, userId, dimObjId, assistDimObjId, appId, formNum, null);
    }

    public static Map<String, Boolean> getCache4UserHasPermItems(boolean isList, Long userId, long dimId, long assistDimId,
            String appId, String formNum) {
        return getCache4UserHasPermItems(isList, userId, dimId, assistDimId, appId, formNum, null);
    }

    /**
     * By permission item of the form's entity, whether the user holds it in the app: on any object
     * for a list, on the main or the assist object for a bill. paramMap carries the app relations
     * for resolving the checking app.
     */
    public static Map<String, Boolean> getCache4UserHasPermItems(boolean isList, Long userId, long dimId, long assistDimId,
            String appId, String formNum, Map<String, Object> paramMap) {
        // formNum must have a form config; the items checked are those of its entity, not of the
        // form.
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        String checkAppId = null == paramMap ? PermCommonUtil.getCheckPermAppId(appId, entityNum)
                : PermCommonUtil.getCheckPermAppId(appId, entityNum, paramMap);
        // The dimension type is needed only for the per-object checks of a bill.
        String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        PermissionService service = PermissionServiceImplFactory.getImpl(null);
        Map<String, Boolean> result = new HashMap<>(8);
        for (String permItemId : EntityMetadataCache.getPermissionItems(entityNum)) {
            // Only a checkPermission result of 1 counts as granted. The assist object is tried
            // only when assistDimId is non-zero and the main check failed. Example: main object
            // gives 0 and assist object 5 gives 1, so the item maps to true.
            result.put(permItemId, isList ? service.hasSpecificPerm(userId, checkAppId, entityNum, permItemId)
                    : service.checkPermission(userId, dimType, dimId, checkAppId, entityNum, permItemId) == 1
                    || 0L != assistDimId && service.checkPermission(userId, dimType, assistDimId, checkAppId, entityNum, permItemId) == 1);
        }
        return result;
    }

    /**
     * List mode with no objects: each item of the entity is checked with hasSpecificPerm only.
     */
    public static Map<String, Boolean> getMultiPermItemInfos(long userId, String appId, String formNum) {
        return getCache4UserHasPermItems(true, userId, 0L, 0L, appId, formNum, null);
    }

    /**
     * Checks exactly the given items in appId as passed, without resolving a checking app.
     */
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNum, Set<String> permItems) {
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        PermissionService service = PermissionServiceImplFactory.getImpl(null);
        Map<String, Boolean> result = new HashMap<>(8);
        permItems.forEach(permItemId -> result.put(permItemId, service.hasSpecificPerm(userId, appId, entityNum, permItemId)));
        return result;
    }

    /** As above in every app checking the form's entity and, with needCheckMenuApp, every app with a menu of the form. */
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String formNum, Set<String> permItems, boolean needCheckMenuApp) {
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        // Copied into a set so menu apps can be added and an app found twice is checked once.
        Set<String> appIds = new HashSet<>(PermCommonUtil.getAllCheckPermAppIds(entityNum));
        if (needCheckMenuApp) {
            // Keeps menu entries of this form, skips apps AppHelper cannot find and adds the ids
            // of the rest.
            AppMetadataCache.getAllAppMenus().values().stream().flatMap(List::stream).filter(x -> Objects.equals(formNum, x.getFormId()))
                    .map(x -> AppHelper.getMetaAppInfo(x.getAppId())).filter(Objects::nonNull).map(AppInfo::getId).forEach(appIds::add);
        }
        Map<String, Boolean> result = new HashMap<>(8);
        // Every item starts false, so each appears in the result even when no app is found.
        permItems.forEach(permItemId -> result.put(permItemId, false));
        for (String appId : appIds) {
            // Merged with logical OR, so an item is true when any app grants it. Example: app A
            // false and app B true gives true.
            checkMultiPermItemInfos(userId, appId, formNum, permItems).forEach((item, has) -> result.merge(item, has, Boolean::logicalOr));
        }
        return result;
    }
}
