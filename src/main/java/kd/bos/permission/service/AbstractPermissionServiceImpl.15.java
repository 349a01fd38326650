package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Every method delegates to static helpers, caches or services, and this class keeps no fields of
 * its own. Subclasses inherit these behaviours as the default PermissionService implementation.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
    /**
     * Runs three checks in a fixed order, and each one returns at its first failure: the group
     * must exist, it must belong to the current admin scheme, and the user's range must cover it.
     * On success the result carries the loaded group, so callers need not load it again.
     */
    private PermResult checkAdminCommonInfo(Long userId, Long adminGroupId, String type) {
        DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId,
            "perm_admingroup");
        if (adminGroup == null) {
            return PermResult.fail(
                ResManager.loadKDString("该管理员组不存在。", "AbstractPermissionServiceImpl_42", "bos-mservice-permission"));
        }
        // Reads the scheme id through the "adminscheme" reference on the group record.
        long adminSchemeId = adminGroup.getLong("adminscheme.id");
        long currentAdminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
        // The scheme match is checked before the range check. The range check below is then called
        // with the current scheme id, which at that point equals this group's scheme.
        if (currentAdminSchemeId != adminSchemeId) {
            return PermResult.fail(ResManager.loadKDString("该管理员组不属于当前虚拟管理员控制策略。",
                "AbstractPermissionServiceImpl_43", "bos-mservice-permission"));
        }
        // Only runs for a group that exists and belongs to the current scheme, so a false result
        // here means the group is out of the user's range.
        boolean verifyAdminGroupRange =
            AdminGroupService.verifyAdminGroupRange(userId, currentAdminSchemeId, adminGroupId, type);
        if (!verifyAdminGroupRange) {
            return PermResult.fail(
                ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。",
                    "AbstractPermissionServiceImpl_45", "bos-mservice-permission"));
        }
        return PermResult.ok(adminGroup);
    }

    public PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms,
        Set<String> delPerms) {
        return AdminGroupService.saveAdminGroupPerm(type, adminGroupId, addPerms, delPerms);
    }





    public HasPermDimObjResult getHasPermDimObjs(long userId, final String appId, final String dimType) {
        // Try-with-resources closes the span even when the cache lookup throws.
        try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs")) {
            // Tags are strings, so the primitive id is converted first.
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("dimType", dimType);
            return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, appId, dimType);
        }
    }


    /**
     * This variant takes an app id; the overloads further down without one go through a different
     * cache entry point.
     */
    public Map<String, Boolean> getMultiPermItemInfos(final long pUserId, final String pAppId, String pFormNum) {
        return BatchCheckPermCache.getMultiPermItemInfos(pUserId, pAppId, pFormNum);
    }

    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum,
        Set<String> pPermItems) {
        return BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pAppId, pFormNum, pPermItems);
    }

    /************************** 业务角色接口 *****************************/
    public BizRoleInfo[] queryBizRoles(QFilter q) {
        return BizRoleService.queryBizRoles(q);
    }

    public BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
        return BizRoleService.getBizRoleInfoById(bizRoleId);
    }

    public List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
        return BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
    }

    public List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
        return BizRoleService.getBizRoleDisPermByBizRoleId(bizRoleId);
    }

    public List<Long> getUsersByBizRoleID(Long bizRoleId) {
        return BizRoleService.getUsersByBizRoleID(bizRoleId);
    }

    public List<Long> getUsersByBizRoleNum(String bizRoleNum) {
        return BizRoleService.getUsersByBizRoleNum(bizRoleNum);
    }

    public List<Long> getBizRolesByUserID(Long userID) {
        return BizRoleService.getBizRolesByUserID(userID);
    }

    public boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        return BizRoleService.newBizRole(bizRoleInfo, processInfo);
    }


    public boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        return BizRoleService.modifyBizRole(bizRoleInfo, processInfo);
    }

    public boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList,
        StringBuilder processInfo) {
        return BizRoleService.modifyBizRoleCommRoles(bizRoleId, commonRoleList, processInfo);
    }

    public boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList,
        StringBuilder processInfo) {
        return BizRoleService.modifyBizRoleOrgs(bizRoleId, bizRoleOrgList, processInfo);
    }

    /**
     * The addOrRemove flag is passed through to choose between granting and revoking the listed
     * permissions.
     */
    public boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList,
        boolean addOrRemove, StringBuilder processInfo) {
        return BizRoleService.bizRoleAssignFuncPerm(bizRoleId, bizRolePermList, addOrRemove, processInfo);
    }

    public boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList,
        boolean addOrRemove, StringBuilder processInfo) {
        return BizRoleService.bizRoleDisFuncPerm(bizRoleId, bizRoleDisPermList, addOrRemove, processInfo);
    }

    /**
     * The assignInfo map is keyed by a Long id, with an Object[] value per entry; the array's
     * layout is defined by BizRoleService.
     */
    public boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        return BizRoleService.userBundleBizRole(userId, assignInfo, processInfo);
    }

    public boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
        return BizRoleService.userUnBundleBizRole(userId, bizRoleIds, processInfo);
    }

    public boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        return BizRoleService.bizRoleBundleUser(bizRoleId, assignInfo, processInfo);
    }

    public boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
        return BizRoleService.bizRoleUnBundleUser(bizRoleId, userIds, processInfo);
    }

    public boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
        return BizRoleService.clearBizRoleUserBundingByBizRoleId(bizRoleId, processInfo);
    }

    public boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
        return BizRoleService.clearBizRoleUserBundingByUserId(userId, processInfo);
    }

    public boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
        return BizRoleService.delBizRoleById(bizRoleId, processInfo);
    }

    public boolean delBizRoleByNum(String number, StringBuilder processInfo) {
        return BizRoleService.delBizRoleByNum(number, processInfo);
    }

    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(final long pUserId, String pFormNum,
        Set<String> pPermItems) {
        // This overload always turns the menu/app check on. Call the four-argument form to skip
        // it.
        return this.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, true);
    }

    public Map<String, Boolean> checkMultiPermItemInfos(final long pUserId, String pFormNum, Set<String> pPermItems,
        boolean pNeedCheckMenuApp) {
        return BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, pNeedCheckMenuApp);
    }

    /**
     * Kept only for existing callers; it is marked deprecated.
     */
    @Deprecated
    public String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
        return EntityMapHelper.changeCheckPermEntity(pSrcEntNum, pSrcAppId);
    }

    public List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
        return EntityMapHelper.getAllCheckPermEntityMap();
    }

    public PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
        return EntityMapHelper.saveCheckPermEntMap(pEntityMapList, isAdd);
    }

    /**
     * Each Object[] row is a mapping handed straight to the upgrade util. Progress text goes into
     * the caller's pProcessInfo.
     */
    public PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewMapList, pProcessInfo);
    }

    /**
     * Same contract as appendPermItemAuthUpgrade: the rows are passed on as-is, and messages land
     * in pProcessInfo.
     */
    public PermResult appendPermItemAuthByAppUpgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo) {
        return AppendPermItemAuthByAppUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, pProcessInfo);
    }

    /**
     * Same contract again: the rows are passed through unchanged, and messages go to pProcessInfo.
     */
    public PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
        return AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
    }

    public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        List<Object> result = DataRuleCache.getHasPermPkIdsForMulBdProp(userId, appId,dataEntityType,mulBaseDataPropKey,selectedPkIds,dimObjIds,customParam);
        return result;
    }

    public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // The string is used directly as an entity number, with no form lookup; compare the
        // getAblePkIdsForMulBdProp overload below.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<Object> result = this.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
        return result;
    }

    public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        List<Object> result = DataRuleCache.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
        return result;
    }

    public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // Same direct entity-number lookup as the has-permission overload above.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<Object> result = this.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
        return result;
    }

    public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        Map<String, Object> result = DataRuleCache.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
        return result;
    }

    /**
     * Unlike the other String overloads, this one treats its string as a form number, not an
     * entity number. Passing an entity number that is not also a form number will not resolve
     * here.
     */
    public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // the given number is a form number; resolve it to the entity type behind the form
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        Map<String, Object> result = this.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
        return result;
    }

    public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        Set<String> result = DataRuleCache.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
        return result;
    }

    public boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey, Map<String, Object> customParam) {
        // The declared type is MainEntityType, so the lookup's result is used as a main entity
        // type before being passed on as IDataEntityType.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        boolean result = this.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
        return result;
    }

    public boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
        boolean result = DataRuleCache.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
        return result;
    }

    public List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
        return AdminSchemeHelper.queryAllSysApp(returnNum, includeSpecificApp);
    }

    public Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq req) {
        // Only the app id set is read from the request.
        return AppHelper.getExtAppAndOrgnlAppRel(req.getAppIdSet());
    }

    public Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq req) {
        // Capacity 8 leaves room for the two entries put here without a resize.
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        // A null or empty set becomes an empty list, so the helper always receives a List under
        // "entityNumList". A non-empty set is copied, which means later changes to the request do
        // not reach the helper.
        extAppAndOrgnlAppRelParamMap.put("entityNumList", CollectionUtils.isEmpty(req.getEntityNumSet()) ? new ArrayList<>(1) : new ArrayList<>(req.getEntityNumSet()));
        // The map is passed as the request holds it, including when it is null.
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", req.getExtAppOrgnlAppMap());
        return FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
    }


    public Map<String, PermissionControlType> getPermControlType() {
        return PermCommonUtil.getPermControlType();
    }

    public PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
        return PermUpgradeService.upgradePreProcess(fileList);
    }


    public boolean notNeedCheckPermForEntityInApp(String pCurViewAppId, String pEntityNum) {
        return AppHelper.notNeedCheckPermForEntityInApp(pCurViewAppId, pEntityNum);
    }

    public void checkAdminPermItems(Long adminId, String appId, String entityNum, Set<String> permItemSet, Map<String, Boolean> permItemIdHasRightMap) {
        AdminPermService.checkAdminPermItems(adminId, appId, entityNum, permItemSet, permItemIdHasRightMap);
    }
}
