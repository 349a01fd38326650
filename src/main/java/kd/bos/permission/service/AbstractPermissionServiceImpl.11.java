package kd.bos.permission.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.query.UserDirectAssignPermQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Permission service base that mostly delegates to the rule and role caches. Before a data-rule
 * lookup it turns the incoming app id or app number into the app id that permission checks run
 * under.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    /**
     * Fallback view scheme id, returned whenever no form, table or app configuration yields one.
     */
    public static final Long DEFAULT_VIEWID = Long.valueOf("15");

    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        return OperationRuleObjCache.checkOperationRule(userId, entityNum, operationKey, pkIds, sbNotMatchTips);
    }

    @Override
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            // Order matters: the app id is resolved first because the check-permission app id is
            // derived from it. That derivation uses the form number as passed, before the next
            // line replaces it.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);
            // From here on, the form number is swapped for the entity type id of its form config,
            // and that id is what the rule cache is queried with.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            return (QFilter) OperationRuleObjCache.queryOperationRule(userId, checkPermAppId, entityNum, operationKey, sbNotMatchTips, true);
        }
    }

    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        // Delegates with a null user id.
        return getOperationRuleFilter(null, appId, entityNum, operationKey, sbNotMatchTips);
    }

    public UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        return UserDirectAssignPermQuery.getUserDirectAssignedMenuInfo(userId);
    }

    public AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        return UserDirectAssignPermQuery.getUserDirectAssignableMenuInfo(userId);
    }

    public boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return RoleCache.newRole(roleInfo, processInfo);
    }

    public boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return RoleCache.modifyRole(roleInfo, processInfo);
    }

    public boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return RoleCache.deleteRole(roleInfo, processInfo);
    }

    public RoleInfo[] queryRoles(QFilter q) {
        return RoleCache.queryRoles(q);
    }

    public boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, StringBuilder processInfo) {
        return RoleCache.roleAssignFuncPerm(roleId, appEntityPermItemMap, addOrRemove, processInfo);
    }

    public boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        return DataRuleCache.newDataRule(dataRuleInfo, processInfo);
    }

    public boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        return DataRuleCache.delDataRule(qfilter, processInfo);
    }

    public boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        return DataRuleCache.modifyDataRule(oldDataRuleId, dataRuleInfo, processInfo);
    }

    public DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        return DataRuleCache.queryDataRule(qfilter, processInfo);
    }

    @Deprecated
    public DataRulesInfo queryUserDatatRules(Long userID) {
        return DataRuleCache.queryUserDatatRules(userID);
    }

    @Deprecated
    public AssignDataRulesInfo queryUserDataRules(Long userID) {
        return DataRuleCache.queryUserDataRules(userID);
    }

    @Deprecated
    public DataRulesInfo queryUserDataRules(Long userID, Long viewSchemeID, String resourceType) {
        return DataRuleCache.queryUserDataRules(userID, viewSchemeID, resourceType);
    }

    @Deprecated
    public DataRulesInfo queryRoleDatatRules(String roleId) {
        return DataRuleCache.queryRoleDatatRules(roleId);
    }

    @Deprecated
    public boolean userAssignDataRules(Long userID, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo) {
        return DataRuleCache.userAssignDataRules(userID, dataRulesInfo, assignProp, processInfo);
    }

    @Deprecated
    public boolean userAssignDataRules(Long userID, AssignDataRulesInfo assignDataRulesInfo, String assignProp, StringBuilder processInfo) {
        return DataRuleCache.userAssignDataRules(userID, assignDataRulesInfo, assignProp, processInfo);
    }

    @Deprecated
    public boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo) {
        return DataRuleCache.roleAssignDataRules(roleId, dataRulesInfo, assignProp, processInfo);
    }

    @Override
    public QFilter getDataRule(long userID, String appId, String entityNum, String permItemId) {
        // Same normalization as the other data-rule lookups. Note this path uses
        // getCheckPermAppId2, while getOperationRuleFilter uses getCheckPermAppId_old.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        Map<String, Object> customMap = new HashMap(16);
        return DataRuleCache.getDataRule(userID, checkPermAppId, entityNum, permItemId, customMap);
    }

    @Override
    public QFilter getDataRuleForBdProp(long userID, String appId, IDataEntityType dataEntityType, String propName, String permItemId, List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam) {
        String entityNum = dataEntityType.getName();
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataRuleCache.getDataRuleForBdProp(userID, checkPermAppId, dataEntityType, propName, permItemId, refDataPKs, isGetBdPropAllData, custParam);
    }

    @Override
    public QFilter getDataRuleForBdProp(long userID, String appId, String entityNum, String propName, String permItemId, List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataRuleCache.getDataRuleForBdProp(userID, checkPermAppId, entityNum, propName, permItemId, refDataPKs, isGetBdPropAllData, custParam);
    }

    @Override
    public QFilter getDataRuleWithoutDim(long userID, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataRuleCache.getDataRuleWithoutDim(userID, checkPermAppId, entityNum, permItemId, dimObjIds, customParam);
    }

    @Override
    public QFilter getDataRuleWithoutDim(long userID, String appId, String entityNum, String permItemId, List<Long> dimObjIds) {
        return getDataRuleWithoutDim(userID, appId, entityNum, permItemId, dimObjIds, new HashMap());
    }

    @Override
    public boolean matchDataRule(long userID, String appId, String entityNum, String permItemId, QFilter[] filters) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        Map<String, Object> customParam = new HashMap<>();
        Map<Object, Boolean> matchDataRule = DataRuleCache.matchDataRule(userID, checkPermAppId, entityNum, permItemId, filters, customParam);
        // A null or empty per-row result counts as a match, so the call returns true.
        if (CollectionUtils.isEmpty(matchDataRule)) {
            return true;
        }
        // All rows are combined with AND, and a null row result counts as true. For example,
        // {1:true, 2:null} gives true, and {1:true, 2:null, 3:false} gives false.
        boolean finalResult = true;
        for (Boolean oneRowMatchResult : matchDataRule.values()) {
            if (oneRowMatchResult == null)
                oneRowMatchResult = Boolean.valueOf(true);
            finalResult = (finalResult && oneRowMatchResult.booleanValue());
        }
        return finalResult;
    }

    @Override
    public String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        // The app id is passed on as given, without the normalization the other data-rule methods
        // apply.
        return DataRuleCache.getDataRuleScript(userId, appId, entityNum, permItemId, customParam);
    }

    @Override
    public Map<Object, Boolean> matchDataRule(long userID, String appId, String entityNum, String permItemId, QFilter[] filters, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataRuleCache.matchDataRule(userID, checkPermAppId, entityNum, permItemId, filters, customParam);
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds) {
        Map<String, Object> custParam = new HashMap(16);
        return matchDataRuleWithoutDim(userID, appId, entityNum, permItemId, filters, dimObjIds, custParam);
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds, Map<String, Object> custParam) {
        // The app id is passed on unnormalized here as well.
        Map<Object, Boolean> matchDataRule = DataRuleCache.matchDataRuleWithoutDim(userID, appId, entityNum, permItemId, filters, dimObjIds, custParam);
        return matchDataRule;
    }

    /**
     * Returns null when no control type has this number. Otherwise it returns the name of the
     * first entry of the loaded map, so if several rows match, the map's iteration order decides
     * which one.
     */
    public String getPermCtrlTypeNameByNumber(String number) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_ctrltype", "name", QFilter.of("number = ?", new Object[]{number}).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap))
            return null;
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    /**
     * Same lookup pattern by id: null when nothing matches, otherwise the first entry's name.
     */
    public String getPermItemNameById(String id) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("id = ?", new Object[]{id}).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap))
            return null;
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    /**
     * Same lookup pattern by number.
     */
    public String getPermItemNameByNumber(String number) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("number = ?", new Object[]{number}).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap))
            return null;
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    public boolean setOrgFuncAndViewScheme(String appId, String formNum, Long viewScheme) {
        // A null orgFunc makes the four-argument overload derive it from the view scheme.
        return setOrgFuncAndViewScheme(appId, formNum, null, viewScheme);
    }

    public boolean setOrgFuncAndViewScheme(String appId, Long viewScheme) {
        // A single space as the form number marks an app-level entry. queryViewSchemeCfg(appId)
        // and deleteViewSchemeCfg(appId) look for exactly this value, so all three must use the
        // same value.
        return setOrgFuncAndViewScheme(appId, " ", null, viewScheme);
    }

    public boolean setOrgFuncAndViewScheme(String appId, String formNum, Long orgFunc, Long viewScheme) {
        // Nothing is written when the app id is empty or the view scheme is null.
        if (StringUtils.isEmpty(appId) || viewScheme == null) {
            logger.debug("\u5e94\u7528id\uff0c\u89c6\u56fe\u65b9\u6848id\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a");
            return false;
        }
        // When no org function is given, it is taken from the view scheme's tree type. If the
        // scheme row is not found, orgFunc stays null and is saved as null.
        if (orgFunc == null) {
            DynamicObjectCollection query = QueryServiceHelper.query("bos_org_viewschema", "treetypeid", new QFilter[]{
                    new QFilter("id", "=", viewScheme)});
            if (!query.isEmpty()) {
                orgFunc = ((DynamicObject) query.get(0)).getLong("treetypeid");
            }
        }
        try {
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_custviewscheme", "orgfunc, viewscheme", new QFilter[]{
                    new QFilter("bizapp", "=", appId),
                    new QFilter("bizobject", "=", formNum)});
            // Insert-or-update keyed on app and form. When several rows match, only the first is
            // updated.
            if (arrDObj == null || arrDObj.length == 0) {
                DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_custviewscheme");
                dObj.set("bizapp", appId);
                dObj.set("bizobject", formNum);
                dObj.set("orgfunc", orgFunc);
                dObj.set("viewscheme", viewScheme);
                SaveServiceHelper.save(new DynamicObject[]{dObj});
            } else {
                DynamicObject queryObject = arrDObj[0];
                queryObject.set("orgfunc", orgFunc);
                queryObject.set("viewscheme", viewScheme);
                SaveServiceHelper.save(new DynamicObject[]{queryObject});
            }
            return true;
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage(), e);
        }
        return false;
    }

    public boolean setOrgFuncAndViewScheme(String appId, Long orgFunc, Long viewScheme) {
        return setOrgFuncAndViewScheme(appId, " ", orgFunc, viewScheme);
    }

    /**
     * Resolution order: the view scheme set on the main org property of the form, then the
     * app+form row, then any row for the app, then the org function of the org property, and
     * finally DEFAULT_VIEWID. Empty form numbers and forms without a main org go straight to
     * DEFAULT_VIEWID.
     */
    public Long queryViewSchemeCfg(String appId, String formNum) {
        if (StringUtils.isEmpty(formNum)) {
            logger.debug("\u5b9e\u4f53\u7f16\u7801\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a");
            return DEFAULT_VIEWID;
        }
        // 取界面上此字段配置的视图权限方案id
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNum);
        String mainOrg = dataEntityType.getMainOrg();
        if (mainOrg == null)
            return DEFAULT_VIEWID;
        OrgProp orgProp = (OrgProp) dataEntityType.getProperty(mainOrg);
        OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
        if (orgViewScheme != null) {
            return Long.valueOf(orgViewScheme.getId());
        }
        // 取表里的应用+实体配置的视图权限方案id
        DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", new QFilter[]{
                new QFilter("bizapp", "=", appId),
                new QFilter("bizobject", "=", formNum)});
        if (!query.isEmpty()) {
            return ((DynamicObject) query.get(0)).getLong("viewscheme");
        }
        // 取表里的应用配置的视图权限方案id
        query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", new QFilter[]{
                new QFilter("bizapp", "=", appId)});
        if (!query.isEmpty()) {
            return ((DynamicObject) query.get(0)).getLong("viewscheme");
        }
        // 取组织树类型配置，作为默认权限方案
        String orgFunc = orgProp.getOrgFunc();
        if (StringUtils.isNotEmpty(orgFunc)) {
            // The org function string is parsed as the numeric scheme id.
            return Long.valueOf(orgFunc);
        }
        return DEFAULT_VIEWID;
    }

    /**
     * App-level lookup: only rows whose bizobject is the single-space marker count. After that it
     * falls back to the org function in the app metadata, then to DEFAULT_VIEWID.
     */
    public Long queryViewSchemeCfg(String appId) {
        if (StringUtils.isEmpty(appId)) {
            logger.debug("\u5e94\u7528id\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a");
            return DEFAULT_VIEWID;
        }
        // 取表中的应用配置的视图权限方案id
        DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", new QFilter[]{
                new QFilter("bizapp", "=", appId),
                new QFilter("bizobject", "=", " ")});
        if (!query.isEmpty()) {
            return ((DynamicObject) query.get(0)).getLong("viewscheme");
        }
        // 取组织树类型配置，作为默认权限方案
        AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
        if (appInfo == null) {
            return DEFAULT_VIEWID;
        }
        String orgFunc = appInfo.getOrgFunc();
        if (StringUtils.isNotEmpty(orgFunc)) {
            return Long.valueOf(orgFunc);
        }
        return DEFAULT_VIEWID;
    }

    public boolean deleteViewSchemeCfg(String appId, String formNum) {
        try {
            int result = DeleteServiceHelper.delete("perm_custviewscheme", new QFilter[]{
                    new QFilter("bizapp", "=", appId),
                    new QFilter("bizobject", "=", formNum)});
            // True only if at least one row was deleted. A delete that matches nothing returns
            // false after a debug log.
            if (result > 0)
                return true;
            logger.debug("\u6ca1\u6709\u7b26\u5408\u67e5\u8be2\u6761\u4ef6\u7684\u6570\u636e");
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage(), e);
        }
        return false;
    }

    public boolean deleteViewSchemeCfg(String appId) {
        // Uses the single-space form number that marks app-level entries.
        return deleteViewSchemeCfg(appId, " ");
    }

    /**
     * Returns an empty map when no enabled, status "C" statement exists for the form and locale,
     * or when the user has already agreed to its version. Otherwise it returns the keys pkid,
     * content and formid.
     */
    public Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId) {
        Map<String, String> userPrivacyStmt = new HashMap<>();
        QFilter formFilter = new QFilter("form", "=", formid);
        QFilter localeFilter = new QFilter("locale.number", "=", locale);
        QFilter[] filter = {
                formFilter,
                localeFilter,
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", Boolean.TRUE)
        };
        DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement",
                "id, number, name, version, locale, form, content_tag", filter);
        if (CollectionUtils.isEmpty(privacystmts))
            return userPrivacyStmt;

        DynamicObject privacystmt;

        if (privacystmts.size() == 1) {
            privacystmt = (DynamicObject) privacystmts.get(0);
        } else {
            // With several statements, the highest version wins. The first character is dropped
            // and the rest is read as a double, so "V2.1" (2.1) beats "V2.0" (2.0).
            privacystmt = (DynamicObject) privacystmts.stream().max(Comparator.comparing(dynamicObject -> Double.valueOf(dynamicObject.getString("version").substring(1)))).get();
        }
        Object pkid = privacystmt.get("id");
        String version = privacystmt.getString("version");

        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter privacystmtFilter = new QFilter("privacystmt", "=", pkid);
        QFilter[] filters = {
                userFilter,
                privacystmtFilter
        };
        DynamicObject[] privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmt",
                "id, privacystmt, isagree, modifytime", filters);

        boolean isNeedSign = false;
        // The current sign table is checked first. The history table is consulted only when the
        // current table has no rows for this user and statement.
        if (privacystmtSigns.length == 0) {
            privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmthistory",
                    "id, privacystmt, isagree, modifytime", filters);

            // Signing is needed unless the latest signature for the chosen version has isagree
            // "1". No signature at all gives null, which also means signing is needed.
            if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version)))
                isNeedSign = true;

        } else if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
            isNeedSign = true;
        }
        if (isNeedSign) {
            String content = privacystmt.getString("content_tag");
            userPrivacyStmt.put("pkid", pkid.toString());
            userPrivacyStmt.put("content", content);
            userPrivacyStmt.put("formid", formid);
        }
        return userPrivacyStmt;
    }

    /**
     * Among signatures that belong to the given statement version, picks the one with the greatest
     * modifytime and returns its isagree. Returns null when none match.
     */
    private String getLatestPrivacystmtSign(List<DynamicObject> privacystmtSigns, String version) {
        Optional<DynamicObject> optional = privacystmtSigns
                .stream()
                .filter(ps -> ps.getDynamicObject("privacystmt").getString("version").equals(version))
                .max(Comparator.comparing(p -> p.getString("modifytime")));
        if (optional.isPresent()) {
            DynamicObject privacystmtSign = optional.get();
            return privacystmtSign.getString("isagree");
        }
        return null;
    }
}
