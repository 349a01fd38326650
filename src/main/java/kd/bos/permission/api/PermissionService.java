/*
 * Declares, without implementing, the permission API. It covers function-permission checks and
 * permitted-org queries; grants by role, business role, user group and direct assignment, with
 * their shields and copies; admin ranges; field, data and operation rules; privacy encryption and
 * signatures; and migration helpers. Most operations come as overload families, where extra
 * parameters such as appId, orgViewType or dimType, a customParam map, or source and bizRoleId
 * refine the same call. Results use this package's value types (HasPermOrgResult,
 * FieldControlRule, BizRoleInfo, AdminAppResult) or QFilter conditions. Many writes return a
 * boolean and take a StringBuilder parameter such as processInfo or errorInfo.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;

/** The permission service the host reaches through ServiceFactory. */
public interface PermissionService {

    /**
     * Deprecated form without appId. The overloads below add appId, and optionally orgViewType.
     */
    @Deprecated
    boolean hasSpecificPerm(long userId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);

    /**
     * Deprecated form without appId. The getAllPermOrgs family that follows covers orgViewType, a
     * dimType with orgView, a Set of orgViews, needFilterOrgView, mustQuery and includeDisable.
     * Each returns a HasPermOrgResult, whose org list is meaningful only when hasAllOrgPerm() is
     * false.
     */
    @Deprecated
    HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId);

    /**
     * Returns a bare List<Long>, so unlike HasPermOrgResult it has no separate flag for holding
     * every org.
     */
    @Deprecated
    List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId);

    /**
     * Adds a mustQuery flag; the overload after it also adds includeDisable.
     */
    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean mustQuery);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean mustQuery, boolean includeDisable);

    /**
     * Takes dimType and orgView as two Strings. The next overload adds needFilterOrgView between
     * orgView and appId.
     */
    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId, String entityNum, String permItemId);

    /**
     * Has the same parameter types as the five-argument getAllPermOrgs but a different name, and
     * takes a boxed Long userId.
     */
    HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId);

    /**
     * Deprecated. It returns an int and has no appId. checkPermission below takes dimType and a
     * dimension object id instead of an orgId.
     */
    @Deprecated
    int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId);

    /**
     * Returns an int, whereas the four-argument checkPermission with appId, entityNum and
     * permItemId returns a boolean.
     */
    int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId);

    /**
     * Both getOperationRule forms are deprecated. The getOperationRuleFilter overloads that take
     * sbNotMatchTips but no orgId return a QFilter instead of a DataRule.
     */
    @Deprecated
    DataRule getOperationRule(String entityNum, String operationKey);

    @Deprecated
    DataRule getOperationRule(String appId, String entityNum, String operationKey);

    /**
     * The admin type is given as a String here and as AdminType in the next overload. Both take an
     * extra parameter map.
     */
    boolean isAdminUserWithParaMap(long userId, String type, Map<String, Object> paraMap);

    boolean isAdminUserWithParaMap(long userId, AdminType adminType, Map<String, Object> paraMap);

    /**
     * Returns the per-dimension-object FieldControlRules. fieldControlRules2RuleMap turns a
     * request into a PermRes wrapping a String-keyed map of FieldControlRule.
     */
    FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum);

    PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req);

    List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId);

    /**
     * The overloads take assignInfo either as Map<Long, List<Long>> or as Map<Long,
     * List<Object[]>>. Generic type arguments are erased, so two overloads with identical
     * parameter positions would clash. The Object[] forms therefore put assignInfo before dimType.
     */
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    /**
     * These deprecated forms add source and bizRoleId after ifAdd to the three shapes above.
     */
    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    /**
     * Has the same three parameter shapes as roleAssignOrgUser, including the reordering of
     * dimType for the Object[] form that erasure requires.
     */
    boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    @Deprecated
    boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    /**
     * assignInfo maps a Long key to String role ids. The Object[] overload again moves dimType
     * after the map so that its erased signature differs.
     */
    boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    @Deprecated
    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    /**
     * The deprecated forms take the nested appEntityPermItemMap shape that roleAssignFuncPerm and
     * userDisFuncPerm also use. The remaining form takes one UserDirectAssignReq and returns a
     * PermResult.
     */
    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub);

    PermResult userDirectAssignPerm(UserDirectAssignReq req);

    /**
     * Returns the usable-entity information as a single String, given either a user id or a
     * GetUsableEntitiesInfoReq.
     */
    String getUsableEntitiesInfo(Long userId);

    String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req);

    /**
     * Deprecated form without appId. The overload below adds pAppId.
     */
    @Deprecated
    FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum);

    FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum);

    /**
     * These QFilter overloads differ only by an optional list of org ids. The deprecated
     * getDataPermission further down returns a DataPermissionResult instead.
     */
    QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum);

    QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds);

    /**
     * Has the same inputs as getDataPermission without orgIds, plus an optional customParam map.
     */
    QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam);

    QFilter getDataPermWithOrg(long userId, String appId, String entityNum);

    Set<Long> getAppUser(String appId);

    Set<String> getRolesByUser(Long userId);

    Map<Long, Set<String>> getOrgRolesByUser(Long userId);

    /**
     * Each delete returns a boolean and takes a StringBuilder errorInfo alongside the id list.
     */
    boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo);

    boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo);

    @Deprecated
    boolean deleteUser(List<Long> ids, StringBuilder errorInfo);

    /**
     * Both orgId forms are deprecated. The overloads that follow drop orgId, and one of them adds
     * a Long userId.
     */
    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId);

    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId, StringBuilder sbNotMatchTips);

    /**
     * The result is keyed by Object to match the List<Object> pkIds. Mismatch text goes to the
     * sbNotMatchTips parameter.
     */
    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    QFilter getDataRule(long userID, String appId, String entityNum, String permItemId);

    /**
     * One overload names the entity by IDataEntityType and the other by entity number. Both take
     * refDataPKs, an isGetBdPropAllData flag and custParam.
     */
    QFilter getDataRuleForBdProp(long userID, String appId, IDataEntityType dataEntityType, String propName, String permItemId, List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam);

    QFilter getDataRuleForBdProp(long userID, String appId, String entityNum, String propName, String permItemId, List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam);

    /**
     * Takes explicit dimObjIds, with or without a customParam map.
     */
    QFilter getDataRuleWithoutDim(long userID, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userID, String appId, String entityNum, String permItemId, List<Long> dimObjIds);

    /**
     * The boolean form takes filters only. The Map<Object, Boolean> overload adds customParam and
     * reports each key separately.
     */
    boolean matchDataRule(long userID, String appId, String entityNum, String permItemId, QFilter[] filters);

    String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam);

    Map<Object, Boolean> matchDataRule(long userID, String appId, String entityNum, String permItemId, QFilter[] filters, Map<String, Object> customParam);

    /**
     * The WithoutDim variants take a List<Long> of dimension objects, with an optional custParam
     * map.
     */
    Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds, Map<String, Object> custParam);

    /**
     * Takes and returns List<CheckDimObjParam>, so the answers come back in the same parameter
     * type as the queries. A later overload adds pNeedCheckMenuApp.
     */
    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam);

    /**
     * Checks a Set of permission items at once and returns a map of item to boolean, with or
     * without pAppId.
     */
    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum, Set<String> pPermItems);

    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems);


    /** Whether the user holds the permission item on the entity in the app, whatever the dimension object. */
    boolean checkPermission(long userId, String appId, String entityNum, String permItemId);

    /** Whether each of the rows (by primary key) matches the user's data rule for the permission item. */
    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, Object[] pkIds, Map<String, Object> paramMap);

    // function checks, permitted orgs and objects, binding and user kind, role assignment and lookups, apps and menus

    PermResult checkPermission(CheckPermissionReq req);

    /**
     * Deprecated form without appId. The overload below takes appId; hasViewPermission pairs the
     * same way.
     */
    @Deprecated
    boolean hasNewPermission(long userId, String entityNum);

    boolean hasNewPermission(long userId, String appId, String entityNum);

    @Deprecated
    boolean hasViewPermission(long userId, String entityNum);

    boolean hasViewPermission(long userId, String appId, String entityNum);

    /**
     * Returns a DimensionPermOrgResult, which pairs a HasPermOrgResult for the main dimension with
     * one for the assist dimension.
     */
    DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId);

    /**
     * Narrows the permitted-org query to one field, given by fieldKey.
     */
    HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityNum, String permItemId, String fieldKey);

    @Deprecated
    List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId);

    /**
     * These int overloads take boxed Long ids. They identify the target as one orgId, one orgId
     * with its view type, a Map of org id to view type, or a dimType with a list of object ids.
     */
    int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum, String permItemId);

    /**
     * Deprecated. Here dimType is the last parameter and there is no appId.
     */
    @Deprecated
    int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType);

    List<Long> getUserOrgs(long userId);

    /**
     * The binding checks take only a form or entity number, with no user id.
     */
    boolean isBindingAddNewPerm(String entityNum);

    boolean hasBindingFunctionPerm(String formNum);

    boolean hasBindingFunctionPerm(String formNum, String permItemID);

    boolean isBindingViewPerm(String entityNum);

    List<String> getUserBizApps(Long pUserID);

    List<String> getUserBizApps(GetPermLevelHashReq req);

    Boolean checkUserBizApp(Long userID, String bizAppID);

    PermResult checkUserBizApp(CheckUserBizAppReq req);

    /**
     * For admin checks, isAdminUser(long, AdminType) is deprecated. isAdminUser(long),
     * isAdminUser(long, String) and the ParaMap variants are not.
     */
    boolean isSuperUser(long userId);

    @Deprecated
    boolean isAdminUser(long userId, AdminType adminType);

    /**
     * Returns a map keyed by String, with one Set<String> per key, for the apps given in appIdSet.
     */
    Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet);

    RoleInfo getRoleInfos(String roleId);

    Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet);

    /**
     * Uses boxed ids. getOrgRolesByUser returns the same kind of String role ids, grouped by a
     * Long key.
     */
    Set<String> getRoles(Long pUserId, Long pOrgId);

    /**
     * Returns a HasPermDimObjResult, whose list of dimension objects applies only when
     * hasAllDimObjPerm() is false.
     */
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);

    /**
     * Has a mustQueryAll variant and a variant without it. getUserHasPermDimObjs is the
     * counterpart for a given dimType.
     */
    HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll);

    HasPermOrgResult getUserHasPermOrgs(long userId);

    HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType);

    /**
     * Looks up users by a common role's String id or by its number.
     */
    List<Long> getUsersByRoleID(String roleId);

    List<Long> getUsersByRoleNum(String roleNum);

    UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId);

    AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId);

    Set<String> getAppBlackSet(Long userId);

    /**
     * Adds dimType and an appointOrg flag to the org-to-view-type map form of checkPermission.
     */
    int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId, boolean appointOrg);

    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam, boolean pNeedCheckMenuApp);

    /**
     * The list-view form takes no dimension ids. The bill-view form takes a main and an assist
     * dimension object id, as getHasPermItems with dimId and assistDimId does.
     */
    Map<String, Boolean> getListViewHasPermBtnList(long userId, String appId, String formNum);

    Map<String, Boolean> getBillViewHasPermBtnList(long userId, long dimObjId, long assistDimObjId, String appId, String formNum);

    /**
     * Deprecated. The overloads below add either a paramMap or main and assist dimension ids.
     */
    @Deprecated
    Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum);

    Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum, Map<String, Object> paramMap);

    Map<String, Boolean> getHasPermItems(Long userId, long dimId, long assistDimId, String appId, String formNum);

    /**
     * Both take a list of requests plus one PermLogReq and return a PermResult. justDrPermLog
     * takes a before and an after LogDrInfo with the affected user ids.
     */
    PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq);

    PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq);

    PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq);

    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String dimType);

    Map<String, Boolean> getMultiPermItemInfos(long pUserId, String pAppId, String pFormNum);

    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems, boolean pNeedCheckMenuApp);

    // the members the host's PermissionServiceHelper offers besides those above

    boolean isAdminUser(long userId);

    boolean isAdminUser(long userId, String type);

    AdminType getAdminType(long userId);

    boolean hasEnableOldAdmin();

    /**
     * Takes roleId, a DataRulesInfo and an assignProp String, and returns a boolean with
     * processInfo for messages.
     */
    boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo);

    Map<String, List<String>> getCheckPermAllUserAppEntMap();

    /**
     * clearAllCache, clearHasEnableOldAdmin and clearAllUserAppCache each return a boolean.
     */
    boolean clearAllCache();

    // business roles (kd.bos.permission.cache.BizRoleService)

    BizRoleInfo[] queryBizRoles(QFilter q);

    /**
     * queryBizRoles returns an array for a QFilter. The getters by bizRoleId return one
     * BizRoleInfo or its grant and shield lists.
     */
    BizRoleInfo getBizRoleInfoById(Long bizRoleId);

    List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId);

    List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId);

    List<Long> getUsersByBizRoleID(Long bizRoleId);

    List<Long> getUsersByBizRoleNum(String bizRoleNum);

    /**
     * Both methods below take a Long user id and return List<Long>.
     */
    List<Long> getBizRolesByUserID(Long userID);

    List<Long> getUserBizRoles(Long pUserID);

    /**
     * newBizRole and modifyBizRole take a whole BizRoleInfo. modifyBizRoleCommRoles and
     * modifyBizRoleOrgs take only one of its lists, together with the role id.
     */
    boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo);

    boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo);

    boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo);

    boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo);

    /**
     * Grant and shield lists use the separate BizRolePerm and BizRoleDisPerm types, with
     * addOrRemove choosing the direction.
     */
    boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo);

    boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo);

    /**
     * assignInfo maps a Long id to an untyped Object[], so the element layout is not checked by
     * the compiler. bizRoleBundleUser takes the same map shape from the other side.
     */
    boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo);

    boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo);

    boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo);

    boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo);

    /**
     * These clear every user binding for one business role, or every business-role binding for one
     * user.
     */
    boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo);

    boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo);

    /**
     * A business role can be deleted by Long id or by String number.
     */
    boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo);

    boolean delBizRoleByNum(String number, StringBuilder processInfo);

    /**
     * newRole, modifyRole and deleteRole take a RoleInfo. queryRoles returns an array for a
     * QFilter.
     */
    boolean newRole(RoleInfo roleInfo, StringBuilder processInfo);

    boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo);

    boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo);

    RoleInfo[] queryRoles(QFilter q);

    /**
     * Takes the nested appEntityPermItemMap shape with addOrRemove, as the business-role and
     * direct-grant methods do.
     */
    boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, StringBuilder processInfo);

    // settings and lookups

    boolean setOrgFuncAndViewScheme(String appId, String formNum, Long viewScheme);

    /**
     * The four setOrgFuncAndViewScheme overloads cover every mix of with or without formNum and
     * with or without orgFunc. queryViewSchemeCfg and deleteViewSchemeCfg also come with and
     * without formNum.
     */
    boolean setOrgFuncAndViewScheme(String appId, Long viewScheme);

    boolean setOrgFuncAndViewScheme(String appId, String formNum, Long orgFunc, Long viewScheme);

    boolean setOrgFuncAndViewScheme(String appId, Long orgFunc, Long viewScheme);

    Long queryViewSchemeCfg(String appId, String formNum);

    Long queryViewSchemeCfg(String appId);

    boolean deleteViewSchemeCfg(String appId, String formNum);

    boolean deleteViewSchemeCfg(String appId);

    /**
     * Looks up display names: control types by number, and permission items by id or by number.
     */
    String getPermCtrlTypeNameByNumber(String number);

    String getPermItemNameById(String id);

    String getPermItemNameByNumber(String number);

    /**
     * These return boolean switches. hasEnableOldAdmin above pairs with clearHasEnableOldAdmin.
     */
    boolean isEnableValidateTime();

    boolean isEnableSingleBizRole();

    boolean hasEnableOldDataRule();

    boolean clearHasEnableOldAdmin();

    boolean clearAllUserAppCache();

    /**
     * Takes a form id, a locale string and a user id, and returns a String-to-String map.
     */
    Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId);

    // migration, upgrade, app metadata

    StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser, boolean containExUserGrp, boolean containExRole);

    /**
     * Each generator returns a StringBuilder of the type exportDataBySqlFile takes. The
     * List<String> that export returns has the type importDataBySqlFile takes.
     */
    StringBuilder generateComRolesSql(Set<String> roleIds);

    StringBuilder generateBizRolesSql(Set<Long> bizRoleIds);

    List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold);

    boolean importDataBySqlFile(List<String> fileUrlList);

    /**
     * Each upgrade step takes untyped Object[] rows, so their layout is not checked by the
     * compiler. Each returns a PermResult and takes pProcessInfo.
     */
    PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo);

    PermResult appendPermItemAuthByAppUpgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo);

    PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo);

    PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList);

    /**
     * Deprecated. It returns a String array, while getAllCheckPermEntityMap and
     * saveCheckPermEntMap work with SaveEntityMapInfo lists.
     */
    @Deprecated
    String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId);

    List<SaveEntityMapInfo> getAllCheckPermEntityMap();

    PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd);

    /**
     * returnNum and includeSpecificApp shape the returned list of app Strings.
     */
    List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp);

    Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq req);

    Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq req);

    /**
     * Returns a map from a String key to PermissionControlType.
     */
    Map<String, PermissionControlType> getPermControlType();

    boolean notNeedCheckPermForEntityInApp(String pCurViewAppId, String pEntityNum);

    // admin ranges and admins

    List<Long> getAdminChargeOrgs(Long adminUserId);

    /**
     * getAdminChargeOrgs returns a bare list. These overloads return a HasPermOrgResult,
     * optionally with a parameter map.
     */
    HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll);

    HasPermOrgResult getAdminChargeOrgWithParaMap(Long adminUserId, String orgViewType, boolean mustQueryAll, Map<String, Object> paraMap);

    HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId);

    /**
     * Takes a parent org, the orgs to update and ifAdd, with an optional orgViewType.
     */
    boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd);

    boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd);

    /**
     * getAdminChargeUsers returns a list. getAdminChargeUser returns a UserScopeResult, given a
     * mustQueryAll flag or a GetAdminChargeUserReq.
     */
    List<Long> getAdminChargeUsers(Long adminId);

    UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll);

    UserScopeResult getAdminChargeUser(GetAdminChargeUserReq req);

    List<Long> getAdminExtraUser(Long adminUserId);

    List<Long> getAdminExtraUserWithParaMap(Long adminUserId, Map<String, Object> paraMap);

    List<Long> getUserBeyondChargeOrg(long adminId);

    /**
     * getAdminChargeApps returns a list of app ids. getAdminApps returns an AdminAppResult,
     * optionally with extension app ids.
     */
    List<String> getAdminChargeApps(Long adminUserId);

    List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap);

    AdminAppResult getAdminApps(Long userId);

    AdminAppResult getAdminApps(Long userId, boolean returnExtAppId);

    /**
     * These take the form's model and view, property names and the selected row indexes, and
     * return a two-level int array.
     */
    int[][] checkAdminChargeOrgsAndHint(IDataModel model, IFormView view, String orgIdProperty, String orgDymProperty, int[] selectrows, long currUserId, String opName);

    int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String userIdProperty, String userDymProperty, int[] selectrows, long currUserId, String opName);

    int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String entryentityFlag, String userIdProperty, String userDymProperty, int[] selectrows, long currUserId, String opName);

    List<AdminInfo> getTopAdminInfo();

    /**
     * Each admin write returns a PermResult. saveAdminGroupPerm takes separate Sets of permissions
     * to add and to remove.
     */
    PermResult addOrDelAdmin(Set<Long> userIds, Long adminGroupId, boolean add);

    PermResult addOrDelAdminGroup(String type, AdminGroupReq adminGroupInfo);

    PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms, Set<String> delPerms);

    void modifyUserAsOrgAdmin(List<AdminParam> paramList);

    /**
     * Returns void and takes permItemIdHasRightMap, so the only way an answer can reach the caller
     * is through that map or an exception.
     */
    void checkAdminPermItems(Long adminId, String appId, String entityNum, Set<String> permItemSet, Map<String, Boolean> permItemIdHasRightMap);

    // field, data and operation rules

    FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum);

    /**
     * Deprecated. It returns the same Map<Long, FieldControlRule> shape that
     * FieldControlRules.getDimObjRules holds.
     */
    @Deprecated
    Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum);

    /**
     * Deprecated. It wraps the filter in a DataPermissionResult and takes an orgId and a
     * permItemId, unlike the QFilter overloads of getDataPermission.
     */
    @Deprecated
    DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum, String permItemId);

    QFilter getViewPermFilter(Long userId, String appId, String entityNum);

    /**
     * Takes the selected primary keys and dimension object ids, and returns a loosely typed
     * String-to-Object map.
     */
    Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam);

    boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey, Map<String, Object> customParam);

    /**
     * modifyDataRule takes the old rule's id together with the new DataRuleInfo. delDataRule and
     * queryDataRule select rules by a QFilter array.
     */
    boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo);

    boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo);

    boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo);

    DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo);

    /**
     * This deprecated group covers user and role data-rule queries and assignments and the overall
     * data-rule filters.
     */
    @Deprecated
    DataRulesInfo queryUserDataRules(Long userID, Long viewSchemeID, String resourceType);

    @Deprecated
    DataRulesInfo queryRoleDatatRules(String roleId);

    @Deprecated
    boolean userAssignDataRules(Long userID, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo);

    @Deprecated
    boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo);

    @Deprecated
    QFilter getUserOverAllDataRule(Long userId, String entityNum);

    @Deprecated
    QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum);

    String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    /**
     * isOpRuleDirector checks one org. getOpRuleDirectorChargeOrgs returns the org list for the
     * same user, app, entity and operation.
     */
    boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey);

    List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey);

    // direct grants, shields and copies; master data by reflection; user groups

    @Deprecated
    void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm);

    /**
     * The overloads add, in turn, a licErrorMsg builder and a copyBizRole flag. The last one
     * copies to a list of target users and names its builder licAssignMsg.
     */
    @Deprecated
    void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm, StringBuilder licErrorMsg);

    void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licErrorMsg);

    void copyUserPermission(long sourceUserId, List<Long> targetUserIds, boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licAssignMsg);

    /**
     * Both source and bizRoleId forms are deprecated. The form below takes dimType and a list of
     * dimension object ids.
     */
    @Deprecated
    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    @Deprecated
    boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);

    boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo);

    /**
     * The user type is written with its full package name, and each master-data call returns a
     * boolean or the queried object, with errorInfo as a parameter.
     */
    boolean createUser(kd.bos.permission.model.User user, StringBuilder errorInfo);

    boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo);

    boolean createBizpartnerUser(BizpartnerUser bizpartnerUser, StringBuilder errorInfo);

    boolean modifyUser(kd.bos.permission.model.User user, StringBuilder errorInfo);

    boolean modifyBizpartner(Bizpartner bizpartner, StringBuilder errorInfo);

    boolean modifyBizpartnerUser(BizpartnerUser bizpartnerUser, StringBuilder errorInfo);

    kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo);

    Bizpartner queryBizpartner(Long id, StringBuilder errorInfo);

    BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo);

    boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap, StringBuilder errorInfo);

    /**
     * Single-request forms return a PermResult. The WithPermLog forms take a list of requests plus
     * a PermLogReq.
     */
    PermResult userAssignUserGroup(UserAssignUserGroupReq req);

    PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> req, PermLogReq permLogReq);

    PermResult userGroupsAssignUser(UserGroupAssignUserReq req);

    PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq);

    /**
     * These are inverse lookups: group id to user ids, and user id to group ids.
     */
    Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet);

    Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet);

    /**
     * The schemeId and String form returns a JSONObject. The map of PrivacyDataModel lists returns
     * a SchemeDataProcessingResult. encryptData has the same pair of forms.
     */
    JSONObject decryptData(long schemeId, String bizData);

    SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData);

    JSONObject encryptData(long schemeId, String bizData);

    SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData);

    List<DynamicObject> getSchemes();

    boolean checkSchemeEnable(long schemeId);

    /**
     * generateSignature has six overloads: data as a String or a String map, with the scheme given
     * by long id, by number, or by tenantId and accountId.
     */
    JSONObject generateSignature(String data, long schemeId);

    JSONObject generateSignature(String data, String schemeNumber);

    JSONObject generateSignature(String data, String tenantId, String accountId);

    JSONObject generateSignature(Map<String, String> data, long schemeId);

    JSONObject generateSignature(Map<String, String> data, String schemeNumber);

    JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId);

    /**
     * Takes algorithm and length as Strings, while getSupportAlgorithms returns Integer lists
     * keyed by a String.
     */
    long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length);

    Map<String, List<Integer>> getSupportAlgorithms();
}
