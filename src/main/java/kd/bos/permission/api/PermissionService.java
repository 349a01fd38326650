package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;

/** The permission service the host reaches through ServiceFactory. */
public interface PermissionService {

    @Deprecated
    boolean hasSpecificPerm(long userId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);

    @Deprecated
    HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId);

    @Deprecated
    List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean mustQuery);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean mustQuery, boolean includeDisable);

    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum, String permItemId);

    HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId);

    @Deprecated
    int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId);

    int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId);

    @Deprecated
    DataRule getOperationRule(String entityNum, String operationKey);

    @Deprecated
    DataRule getOperationRule(String appId, String entityNum, String operationKey);

    boolean isAdminUserWithParaMap(long userId, String type, Map<String, Object> paraMap);

    boolean isAdminUserWithParaMap(long userId, AdminType adminType, Map<String, Object> paraMap);

    FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum);

    PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req);

    List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId);

    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    @Deprecated
    boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd);

    boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    @Deprecated
    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub);

    PermResult userDirectAssignPerm(UserDirectAssignReq req);

    String getUsableEntitiesInfo(Long userId);

    String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req);

    @Deprecated
    FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum);

    FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum);

    QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum);

    QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds);

    QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam);

    QFilter getDataPermWithOrg(long userId, String appId, String entityNum);

    Set<Long> getAppUser(String appId);

    Set<String> getRolesByUser(Long userId);

    Map<Long, Set<String>> getOrgRolesByUser(Long userId);

    boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo);

    boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo);

    @Deprecated
    boolean deleteUser(List<Long> ids, StringBuilder errorInfo);

    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId);

    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId, StringBuilder sbNotMatchTips);

    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    QFilter getDataRule(long userID, String appId, String entityNum, String permItemId);

    QFilter getDataRuleForBdProp(long userID, String appId, IDataEntityType dataEntityType, String propName, String permItemId, List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam);

    QFilter getDataRuleForBdProp(long userID, String appId, String entityNum, String propName, String permItemId, List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam);

    QFilter getDataRuleWithoutDim(long userID, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userID, String appId, String entityNum, String permItemId, List<Long> dimObjIds);

    boolean matchDataRule(long userID, String appId, String entityNum, String permItemId, QFilter[] filters);

    String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam);

    Map<Object, Boolean> matchDataRule(long userID, String appId, String entityNum, String permItemId, QFilter[] filters, Map<String, Object> customParam);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds, Map<String, Object> custParam);

    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam);

    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum, Set<String> pPermItems);

    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems);


    /** Whether the user holds the permission item on the entity in the app, whatever the dimension object. */
    boolean checkPermission(long userId, String appId, String entityNum, String permItemId);

    /** Whether each of the rows (by primary key) matches the user's data rule for the permission item. */
    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, Object[] pkIds, Map<String, Object> paramMap);

    // the members the host's PermissionServiceHelper offers besides those above

    boolean isAdminUser(long userId);

    boolean isAdminUser(long userId, String type);

    AdminType getAdminType(long userId);

    boolean hasEnableOldAdmin();

    boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo);

    Map<String, List<String>> getCheckPermAllUserAppEntMap();

    boolean clearAllCache();
}
