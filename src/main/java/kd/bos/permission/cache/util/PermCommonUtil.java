package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Common lookups of the permission module: the apps an entity's permission is checked in, the
 * entity's permission metadata (control type, dimension fields, org view and function, bound items),
 * the module's switches (t_perm_param, key -> value; see isParamOn) and small shared helpers.
 */
public class PermCommonUtil {
    /** Number of the system cloud: administrators' function permissions are checked on its apps. */
    private static final String SYS_CLOUD_NUMBER = "SYS";
    /** The org view (and org function) used when an org field sets none: the business unit view. */
    private static final String DEFAULT_VIEW = "15";

    // ---------------------------------------------------------------- apps

    /** The app id of an app id or app number; the value itself when it names no app. */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
        AppInfo appInfo = AppHelper.getMetaAppInfo(appIdOrNum);
        return appInfo == null ? appIdOrNum : appInfo.getId();
    }

    public static String getCheckPermAppId(String appId, String entityNum) {
        return getCheckPermAppId(appId, entityNum, null);
    }

    /**
     * The app whose grants decide on the entity when it is used in the app: the app's original app when the
     * entity belongs to it or is assigned to it (perm_bizobjapp), else the entity's own (original) app; the
     * entity's app when no app is given. paramMap may carry "entOriAppIdMap" and "extAppOrgnlAppMap"
     * (see FormHelper.getAppIdByFormNum) to spare the lookups.
     */
    public static String getCheckPermAppId(String appId, String entityNum, Map<String, Object> paramMap) {
        String entityAppId = entityOriAppId(entityNum, paramMap);
        if (StringUtils.isEmpty(appId)) {
            return entityAppId == null ? appId : entityAppId;
        }
        String oriAppId = oriAppId(appId, paramMap);
        if (entityAppId == null || oriAppId.equals(entityAppId) || relatedAppIds(entityNum).contains(oriAppId)) {
            return oriAppId;
        }
        return entityAppId;
    }

    /** The app of data permissions: the same as function permissions' (getCheckPermAppId). */
    public static String getCheckPermAppId2(String appId, String entityNum) {
        return getCheckPermAppId(appId, entityNum, null);
    }

    public static String getCheckPermAppId2(String appId, String entityNum, Map<String, Object> paramMap) {
        return getCheckPermAppId(appId, entityNum, paramMap);
    }

    public static String getCheckPermAppId_old(String appId, String entityNum) {
        return getCheckPermAppId_old(appId, entityNum, null);
    }

    /** The app of operation rules, which are kept per app: the given app's original app, the entity's app when none is given. */
    public static String getCheckPermAppId_old(String appId, String entityNum, Map<String, Object> paramMap) {
        if (StringUtils.isEmpty(appId)) {
            String entityAppId = entityOriAppId(entityNum, paramMap);
            return entityAppId == null ? appId : entityAppId;
        }
        return oriAppId(appId, paramMap);
    }

    /** Every app the entity's permission is checked in: its own (original) app, then the apps it is assigned to. */
    public static List<String> getAllCheckPermAppIds(String entityNum) {
        List<String> appIds = new ArrayList<>(4);
        String own = entityOriAppId(entityNum, null);
        if (StringUtils.isNotEmpty(own)) {
            appIds.add(own);
        }
        relatedAppIds(entityNum).stream().filter(x -> StringUtils.isNotBlank(x) && !appIds.contains(x)).forEach(appIds::add);
        return appIds;
    }

    /** The original app of the entity's app (paramMap's "entOriAppIdMap" when it holds the entity); null for no app. */
    @SuppressWarnings("unchecked")
    private static String entityOriAppId(String entityNum, Map<String, Object> paramMap) {
        Map<String, String> entOriAppIdMap = paramMap == null ? null : (Map<String, String>) paramMap.get("entOriAppIdMap");
        if (entOriAppIdMap != null && entOriAppIdMap.containsKey(entityNum)) {
            return entOriAppIdMap.get(entityNum);
        }
        String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        return appId == null ? null : oriAppId(appId, paramMap);
    }

    /** The original app of the app (paramMap's "extAppOrgnlAppMap" when given); the app itself when it extends none. */
    @SuppressWarnings("unchecked")
    private static String oriAppId(String appId, Map<String, Object> paramMap) {
        Map<String, String> extAppOrgnlAppMap = paramMap == null ? null : (Map<String, String>) paramMap.get("extAppOrgnlAppMap");
        String oriAppId = (extAppOrgnlAppMap == null ? AppHelper.getExtAppAndOrgnlAppRel(appId) : extAppOrgnlAppMap).get(appId);
        return oriAppId == null ? appId : oriAppId;
    }

    /** The apps the entity is assigned to besides its own (perm_bizobjapp). */
    private static List<String> relatedAppIds(String entityNum) {
        return DB.query(DBRoute.permission, "SELECT fbizappid FROM t_perm_bizobjapp WHERE fbizobjid = ?", new Object[]{entityNum}, rs -> {
            List<String> ids = new ArrayList<>(2);
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }

    /** Whether everyone holds every permission on the entity in the app: an all-user app that does not check the entity. */
    public static boolean checkPermInAllUserApp(String appId, String entityNum) {
        AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
        if (appInfo == null || !appInfo.isAllUserApp()) {
            return false;
        }
        List<String> checked = getCheckPermAllUserAppEntMap().get(appInfo.getId());
        return checked == null || !checked.contains(entityNum);
    }

    /** All-user app id -> the entities of it whose permission is still checked (t_perm_alluserappent). */
    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        return DB.query(DBRoute.permission, "SELECT fappid, fentitynum FROM t_perm_alluserappent", null, rs -> {
            Map<String, List<String>> map = new HashMap<>(8);
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>(8)).add(rs.getString(2));
            }
            return map;
        });
    }

    /** Whether the app belongs to the system cloud (the cloud numbered SYS). */
    public static boolean isInSysCloud(String appId) {
        return DB.query(DBRoute.meta, "SELECT 1 FROM t_meta_bizapp a INNER JOIN t_meta_bizcloud c ON c.fid = a.fbizcloudid"
                + " WHERE a.fid = ? AND UPPER(c.fnumber) = ?", new Object[]{appId, SYS_CLOUD_NUMBER}, rs -> rs.next());
    }

    /** Whether an enabled admin domain (perm_admindomain) holds function permissions of the app. */
    public static boolean isAdminDomainApp(String appId) {
        return QueryServiceHelper.exists("perm_admindomain",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("entryentity.app", "=", appId)});
    }

    /** Whether administrators' own function permissions decide on the entity in the app: apps of the system cloud and of admin domains. */
    public static boolean needCheckAdminPerm(String appId, String entityNum) {
        return StringUtils.isNotEmpty(appId) && (isInSysCloud(appId) || isAdminDomainApp(appId));
    }

    public static List<String> getCloudIdsFromStdBlackList() {
        return listParam("stdBlackListCloudIds");
    }

    public static List<String> getAppIdsFromStdBlackList() {
        return listParam("stdBlackListAppIds");
    }

    // ---------------------------------------------------------------- the entity's permission metadata

    /** Whether the form's entity controls function permission and has permission items bound; an entity without metadata has none. */
    public static boolean hasBindingFunctionPerm(String formNum) {
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        return EntityMetadataCache.getEntityNumbers().contains(entityNum)
                && FormHelper.getPermissionControlType(entityNum).isControlFunction()
                && !EntityMetadataCache.getPermissionItems(entityNum).isEmpty();
    }

    /** Whether the item is one of the bound permission items of the form's controlling entity. */
    public static boolean hasBindingFunctionPerm(String formNum, String permItemId) {
        return hasBindingFunctionPerm(formNum)
                && EntityMetadataCache.getPermissionItems(FormMetadataCache.getFormConfig(formNum).getEntityTypeId()).contains(permItemId);
    }

    /** Whether the item is a permission item (perm_permitem). */
    public static boolean isValidPermItemId(String permItemId) {
        return StringUtils.isNotBlank(permItemId) && QueryServiceHelper.exists("perm_permitem", permItemId);
    }

    /** The control type number (dimension) of the entity. */
    public static String getDimTypeByEntityNum(String entityNum) {
        return FormHelper.getPermissionControlType(entityNum).getDimension();
    }

    /** Whether permissions on the entity are held per control object: it controls function with a dimension and a dimension field. */
    public static boolean needDimControl(String entityNum) {
        PermissionControlType ctrl = FormHelper.getPermissionControlType(entityNum);
        return ctrl.isControlFunction() && StringUtils.isNotBlank(ctrl.getDimension()) && !"DIM_NULL".equals(ctrl.getDimension())
                && StringUtils.isNotBlank(getCheckPermDimObjFieldKey(entityNum));
    }

    public static String getCheckPermDimObjFieldKey(String entityNum) {
        return getCheckPermDimObjFieldKey(entityType(entityNum), "1");
    }

    /**
     * The field holding the control object of the main ("1") or assist ("2") dimension: the data dimension
     * fields of the control type, the main org for an org dimension without one; empty when the entity
     * has no dimension (or no assist field).
     */
    public static String getCheckPermDimObjFieldKey(MainEntityType entityType, String dimIndex) {
        PermissionControlType ctrl = entityType.getPermissionControlType();
        String dim = ctrl.getDimension();
        if (StringUtils.isBlank(dim) || "DIM_NULL".equals(dim)) {
            return "";
        }
        if ("2".equals(dimIndex)) {
            return StringUtils.isBlank(ctrl.getDataAssistDimensionField()) ? "" : ctrl.getDataAssistDimensionField();
        }
        if (StringUtils.isNotBlank(ctrl.getDataDimensionField())) {
            return ctrl.getDataDimensionField();
        }
        return "DIM_ORG".equals(dim) && StringUtils.isNotBlank(entityType.getMainOrg()) ? entityType.getMainOrg() : "";
    }

    public static String getCheckPermOrg(String entityNum, String dimIndex) {
        return getCheckPermOrg(entityType(entityNum), dimIndex);
    }

    /** The org field checked for the main ("1") or assist ("2") dimension (see getCheckPermDimObjFieldKey). */
    public static String getCheckPermOrg(MainEntityType entityType, String dimIndex) {
        return getCheckPermDimObjFieldKey(entityType, dimIndex);
    }

    public static String getPermOrgViewScheme(String entityNum) {
        return getPermOrgViewScheme(entityNum, "1");
    }

    /** The org view number of the main ("1") or assist ("2") dimension field (the main org when the main one is unset). */
    public static String getPermOrgViewScheme(String entityNum, String dimIndex) {
        MainEntityType type = entityType(entityNum);
        return getPermOrgViewSchemeByOrgField(type, dimField(type, dimIndex));
    }

    /** The org view number the org field shows: its view scheme, else its org function, else the business unit view. */
    public static String getPermOrgViewSchemeByOrgField(MainEntityType entityType, String fieldKey) {
        IDataEntityProperty prop = StringUtils.isBlank(fieldKey) ? null : entityType.findProperty(fieldKey);
        if (prop instanceof OrgProp) {
            OrgProp orgProp = (OrgProp) prop;
            if (orgProp.getOrgViewScheme() != null) {
                DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "number",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(orgProp.getOrgViewScheme().getId()))});
                if (view != null) {
                    return view.getString("number");
                }
            }
            if (StringUtils.isNotBlank(orgProp.getOrgFunc())) {
                return orgProp.getOrgFunc();
            }
        }
        return DEFAULT_VIEW;
    }

    /** The org function set on the entity's main dimension org field; null when it sets none. */
    public static String getOriginalOrgFuncId(String entityNum) {
        MainEntityType type = entityType(entityNum);
        String field = dimField(type, "1");
        IDataEntityProperty prop = StringUtils.isBlank(field) ? null : type.findProperty(field);
        return prop instanceof OrgProp && StringUtils.isNotBlank(((OrgProp) prop).getOrgFunc()) ? ((OrgProp) prop).getOrgFunc() : null;
    }

    /** The org function the entity's permission is checked with: the field's own, else the one of its org view. */
    public static String getPermOrgFuncId(String entityNum) {
        String orgFunc = getOriginalOrgFuncId(entityNum);
        return orgFunc != null ? orgFunc : getPermOrgViewScheme(entityNum);
    }

    /** The id of the org view of the number; null when there is none. */
    public static Object getViewIdByNumber(String viewNumber) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[]{new QFilter("number", "=", viewNumber)});
        return view == null ? null : view.get("id");
    }

    /** Org view number -> its name, for the views. */
    public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViews) {
        Map<String, String> result = new LinkedHashMap<>(4);
        for (DynamicObject view : QueryServiceHelper.query("bos_org_viewschema", "number, name",
                new QFilter[]{new QFilter("number", "in", orgViews)})) {
            result.put(view.getString("number"), view.getString("name"));
        }
        return result;
    }

    /** Entity number -> permission control type, for every entity of the metadata. */
    public static Map<String, PermissionControlType> getPermControlType() {
        Map<String, PermissionControlType> result = new LinkedHashMap<>(64);
        EntityMetadataCache.getEntityNumbers().forEach(n -> result.put(n, EntityMetadataCache.getDataEntityType(n).getPermissionControlType()));
        return result;
    }

    public static String[] getSuitableDimType(String dimType) {
        return getSuitableDimType(dimType, false);
    }

    /**
     * {control type number, entity of its control objects} of a control type given in either form
     * (DIM_ORG or bos_org), only enabled types when onlyEnable; for no such type {DIM_ORG, bos_org} for the
     * org dimension, else {dimType, dimType}.
     */
    public static String[] getSuitableDimType(String dimType, boolean onlyEnable) {
        return DB.query(DBRoute.permission, "SELECT fnumber, fentitynum FROM t_perm_ctrltype WHERE (fnumber = ? OR fentitynum = ?)"
                + (onlyEnable ? " AND fenable = '1'" : ""), new Object[]{dimType, dimType},
                rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)}
                        : "DIM_ORG".equals(dimType) || "bos_org".equals(dimType) ? new String[]{"DIM_ORG", "bos_org"} : new String[]{dimType, dimType});
    }

    private static MainEntityType entityType(String entityNum) {
        return EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(entityNum).getEntityTypeId());
    }

    /** The dimension field of the index, the main org standing in for an unset main one. */
    private static String dimField(MainEntityType type, String dimIndex) {
        String field = getCheckPermDimObjFieldKey(type, dimIndex);
        return StringUtils.isBlank(field) && !"2".equals(dimIndex) ? type.getMainOrg() : field;
    }

    // ---------------------------------------------------------------- users, admins and base data

    public static boolean isSuperUser(long userId) {
        return SuperUserCache.isSuperUser(userId);
    }

    /** Whether the user is the built-in account that the method is named after (its login name). */
    public static boolean isCosmicUser(long userId) {
        return QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", userId), new QFilter("username", "=", "cosmic")});
    }

    /** The id of the enabled admin scheme (perm_adminscheme); 0 when none is enabled. */
    public static Long cunrrentAdminStrategy() {
        DynamicObject scheme = QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter[]{new QFilter("enable", "=", "1")});
        return scheme == null ? 0L : scheme.getLong("id");
    }

    /** User type id -> name (bos_usertype). */
    public static Map<Long, String> getBosUserTypeMap() {
        Map<Long, String> result = new LinkedHashMap<>(8);
        QueryServiceHelper.query("bos_usertype", "id, name", null).forEach(x -> result.put(x.getLong("id"), x.getString("name")));
        return result;
    }

    /** The objects of the ids of the request, by id: admin groups, apps, business objects, permission items, orgs and users. */
    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        GetBaseDataDynMapResp resp = new GetBaseDataDynMapResp();
        resp.setAdmGrpDynMap(load("perm_admingroup", req.getAdmGrpIdSet()));
        resp.setAppDynMap(load("bos_devportal_bizapp", req.getAppIdSet()));
        resp.setEntDynMap(load("bos_entityobject", req.getEntNumSet()));
        resp.setPermItemDynMap(load("perm_permitem", req.getPermItemIdSet()));
        resp.setOrgDynMap(load("bos_org", req.getOrgIdSet()));
        resp.setUserDynMap(load("bos_user", req.getUserIdSet()));
        return resp;
    }

    private static Map<Object, DynamicObject> load(String entityNum, Set<?> ids) {
        return ids == null || ids.isEmpty() ? new HashMap<>(0)
                : BusinessDataServiceHelper.loadFromCache(entityNum, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Makes the users' open forms check their permissions afresh (of the app id -> entity number pairs
     * only, when given): when permission change notices are on, or always when force.
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntities, boolean force) {
        if (userIds == null || userIds.isEmpty() || !(force || isEnableAuthorityChangeNotice())) {
            return;
        }
        if (appEntities == null || appEntities.isEmpty()) {
            FormConfigFactory.cancelShowFormRights(userIds);
        } else {
            FormConfigFactory.cancelShowFormDataRights(userIds, appEntities);
        }
    }

    /**
     * Writes an entry of the app log (ILogService) for the current user: the name and the description
     * (formatted with opDescParams) from the texts when given, else opName and opDesc; the request's org
     * when orgId is null. opKey, result ("0" failed) and itemKey have no place in the app log.
     */
    public static void addLog(String opKey, String opName, String bizObjId, Long orgId, String result, String itemKey,
            MultiLangEnumBridge opNameText, MultiLangEnumBridge opDescText, String[] opDescParams, String opDesc, Date opTime,
            String clientIp, String bizAppId) {
        RequestContext rc = RequestContext.get();
        AppLogInfo info = new AppLogInfo();
        info.setUserID(rc.getCurrUserId());
        info.setBizAppID(bizAppId);
        info.setBizObjID(bizObjId);
        info.setOrgID(orgId == null ? rc.getOrgId() : orgId);
        info.setOpTime(opTime == null ? TimeServiceHelper.now() : opTime);
        info.setClientType(rc.getClient());
        info.setClientIP(clientIp);
        info.setOpName(opNameText == null ? opName : opNameText.loadKDString());
        info.setOpDescription(opDescText == null ? opDesc : String.format(opDescText.loadKDString(), (Object[]) opDescParams));
        ServiceFactory.getService(ILogService.class).addLog(info);
    }

    // ---------------------------------------------------------------- switches (t_perm_param)

    /** Old admin mode (perm_admin) instead of admin groups; parameter enableOldAdmin, default off; cached until CacheMrg.clearHasEnableOldAdmin. */
    public static boolean hasEnableOldAdmin() {
        String type = CacheMrg.getType4HasEnableOldAdmin();
        String key = RequestContext.get().getAccountId();
        String cached = CacheMrg.getCache(type, key);
        if (cached == null) {
            cached = String.valueOf(isParamOn("enableOldAdmin", false));
            CacheMrg.putCache(type, key, cached);
        }
        return Boolean.parseBoolean(cached);
    }

    /** Old data rules (record 1 of perm_olddataruleenable); on when there is no record. */
    public static boolean hasEnableOldDataRule() {
        DynamicObject obj = QueryServiceHelper.queryOne("perm_olddataruleenable", "enable_olddatarule", new QFilter[]{new QFilter("id", "=", 1L)});
        return obj == null || obj.getBoolean("enable_olddatarule");
    }

    /** Permission changes are logged; parameter enablePermLog, default on. */
    public static boolean isEnablePermLog() {
        return isParamOn("enablePermLog", true);
    }

    /** Users' open forms are told of permission changes; parameter enableAuthorityChangeNotice, default off. */
    public static boolean isEnableAuthorityChangeNotice() {
        return isParamOn("enableAuthorityChangeNotice", false);
    }

    /** Role data rules are kept in the new model; parameter enableRoleDataRuleNewModel, default on. */
    public static boolean hasEnableRoleDataRuleNewModel() {
        return isParamOn("enableRoleDataRuleNewModel", true);
    }

    /** Lists show administrators only what they are in charge of; parameter enableJustShowAdminCharged, default off. */
    public static boolean isEnableJustShowAdminCharged() {
        return isParamOn("enableJustShowAdminCharged", false);
    }

    /** The start and end time of assignments are checked; parameter enableValidateTime, default on. */
    public static boolean isEnableValidateTime() {
        return isParamOn("enableValidateTime", true);
    }

    /** A user may hold one business role only; parameter enableSingleBizRole, default off. */
    public static boolean isEnableSingleBizRole() {
        return isParamOn("enableSingleBizRole", false);
    }

    /** Admin groups holding all function permissions hold them on every system cloud app; parameter superAdminStrategy, default on. */
    public static boolean isSuperAdminStrategy() {
        return isParamOn("superAdminStrategy", true);
    }

    /** The key management server's public key kept for this account (parameter kmsPublicKey); null or blank when none is kept. */
    public static String getKmsPublicKey() {
        return getParam("kmsPublicKey");
    }

    /** Keeps the key management server's public key for this account; "" forgets it. */
    public static void saveKmsPublicKey(String publicKey) {
        if (DB.execute(DBRoute.permission, "UPDATE t_perm_param SET fvalue = ? WHERE fkey = ?", new Object[]{publicKey, "kmsPublicKey"}) == 0) {
            DB.execute(DBRoute.permission, "INSERT INTO t_perm_param (fkey, fvalue) VALUES (?, ?)", new Object[]{"kmsPublicKey", publicKey});
        }
    }

    /** The switch of the key: "1" or "true" is on; defaultValue when it is not set. */
    static boolean isParamOn(String key, boolean defaultValue) {
        String value = getParam(key);
        return value == null ? defaultValue : "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
    }

    private static List<String> listParam(String key) {
        String value = getParam(key);
        return value == null ? new ArrayList<>(0) : Arrays.stream(value.split(",")).map(String::trim).filter(x -> !x.isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static String getParam(String key) {
        return DB.query(DBRoute.permission, "SELECT fvalue FROM t_perm_param WHERE fkey = ?", new Object[]{key},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
