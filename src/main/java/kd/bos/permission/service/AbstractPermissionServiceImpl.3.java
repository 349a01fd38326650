package kd.bos.permission.service;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Map;
import kd.bos.entity.AppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    private int checkPermissionPrivate(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
        String entityNum, String permItemId) {
        // Returns 1 for permitted and 0 for denied. Every argument is recorded on the trace span
        // before any check runs.
        try (TraceSpan span = Tracer.create("Permission", "checkPermission")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgViewType", String.valueOf(orgViewType));
            span.addTag("dimType", String.valueOf(dimType));
            span.addTag("dimObjId", String.valueOf(dimObjId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);
            // 1, 先判断功能有没有绑定权限
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            if (!hasBindingFunPerm) {
                // 没有绑定
                return 1;
            }
            // 二，权限项是否在元数据里定义的是否有效，要判断权限标识在元数据里已定义
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            if (!validPermItemId) {
                // 非法的权限标识
                return 0;
            }
            // 三，判断这个权限标识是否在元数据里绑定
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            if (!isBinding) {
                // 这个权限标识没绑定
                return 1;
            }

            // For the same item id that isBindingAddNewPerm checks, with an org dimension and a
            // nonzero org, the org's state is checked before the super-user shortcut below. Even
            // super users are refused on an org that fails these filters. An org id of 0 skips
            // this block.
            if ("47156aff000000ac".equals(permItemId) && ("bos_org".equals(dimType) || "DIM_ORG".equals(dimType))
                && dimObjId != 0L) {
                List<Long> filterOrgList = Lists.newArrayList(new Long[] {dimObjId});

                // 判断用户是否为超级管理员，超级管理员只需要判断组织是否停用
                if (SuperUserCache.isSuperUser(userId)) {
                    String funId = PermCommonUtil.getOriginalOrgFuncId(entityNum);
                    if (StringUtils.isEmpty(funId)) {
                        // 通用的单据类型，判断禁用/冻结状态
                        List<Long> notFreezAdminOrgList = OrgUnitServiceHelper.filterOrg(filterOrgList, 1L, false, true);
                        List<Long> notEnableBizUnitList = OrgUnitServiceHelper.filterOrg(filterOrgList, 15L, true, true);
                        // A super user whose entity has no original org function id is decided
                        // here alone: allowed if the org survives either filter. A null filter
                        // result counts as not containing the org.
                        if ((notFreezAdminOrgList != null && notFreezAdminOrgList.contains(dimObjId))
                            || (notEnableBizUnitList != null && notEnableBizUnitList.contains(dimObjId))) {
                            return 1; // 有权限
                        } else {
                            return 0; // 无权限
                        }
                    }
                }

                // A super user whose entity has an original org function id falls through to these
                // view-based filters, then is granted at the super-user check.
                String viewNum = PermCommonUtil.getPermOrgViewScheme(entityNum);
                long viewId = OrgViewSchemaHelper.getViewId(viewNum);

                // 判断新增功能权限
                String orgFunc = PermCommonUtil.getPermOrgFuncId(entityNum);
                if ("01".equals(orgFunc)) {
                    List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
                    if (!notFreezeList.contains(dimObjId)) {
                        return 0;
                    }
                } else {
                    // 需要进一步过滤：组织是否启用，是否冻结
                    List<Long> enableList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, true, false);
                    if (!enableList.contains(dimObjId)) {
                        return 0;
                    }
                    List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
                    if (!notFreezeList.contains(dimObjId)) {
                        return 0;
                    }
                }
            }

            // 二，判断是否是超级用户，如果是它就有绝对权限
            if (SuperUserCache.isSuperUser(userId)) {
                return 1; // 有权限
            }

            // 将疑似应用编码转换为应用ID
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 获取判断权限所属的应用ID
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            if (PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum)) {
                // 全体用户应用直接有权限
                return 1;
            }

            // 云星空用户可访问管理员相关表单
            if (PermCommonUtil.isCosmicUser(userId) && (entityNum.equals("perm_admintype") // 管理员类型表单
                || entityNum.equals("perm_adminscheme") // 管理员类型方案表单
                || entityNum.equals("perm_pswstrategy"))) { // 密码策略表单
                return 1;
            }
            // 四，判断是否是管理员，如果是的话需要判断当前用户所属的管理员类型是否有这张单据当前权限标识的权限
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                boolean adminPermResult = false;
                adminPermResult = AdminPermService.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
                if (adminPermResult) {
                    return 1;// 有权限
                }
                // A failed admin check normally falls through to the ordinary function check.
                // Admin type "10" instead stops here with 0 when business operations by admins are
                // not allowed.
                if (isAdminUser(userId, "10") && !AdminUtil.isAllowAdminBizOperate()) {
                    return 0; // 不允许业务管理员进行业务操作时无权限
                }
            }
            // 普通功能权限校验
            int result = FunctionPermission.check(userId, orgViewType, dimType, dimObjId, checkPermAppId, entityNum,
                permItemId);
            return result;
        }
    }

    /**
     * Delegates with no org view type, which is the same result as view type "15".
     */
    public int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, null, appId, entityNum, permItemId);
    }

    public int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
        String permItemId) {
        // View type "15" is handled the same as passing no view type.
        if ("15".equals(orgViewType)) {
            orgViewType = null;
        }
        int result = checkPermission(userId, orgViewType, "bos_org", orgId, appId, entityNum,
            permItemId);
        return result;
    }

    @Override
    public int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
        String permItemId) {
        return checkPermission(userId, null, dimType, dimObjId, appId, entityNum, permItemId);
    }

    public int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum,
        String permItemId) {
        // An empty map returns 0 even for a super user, because this test runs before the
        // super-user check.
        if (CollectionUtils.isEmpty(orgIdViewTypeMap)) {
            return 0;
        }
        // Super users get 1 here before the entity binding or the item id is looked at.
        boolean superUser = isSuperUser(userId);
        if (superUser) {
            return 1;
        }
        boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
        if (!hasBindingFunPerm) {
            // 没有绑定
            return 1;
        }
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        if (!validPermItemId) {
            // 非法的权限标识
            return 0;
        }
        // Any-of semantics: the first org that grants returns 1, and 0 only if every org is
        // denied. Each entry reruns the full single-org check, including binding and validity.
        for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
            Long orgId = entry.getKey();
            String orgViewType = entry.getValue();
            int tempCheckResult = checkPermission(userId, orgId, orgViewType, appId, entityNum, permItemId);
            if (tempCheckResult == 1) {
                return 1;
            }
        }
        return 0;
    }

    public int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum,
        String permItemId) {
        // Same ordering as the map overload: an empty list gives 0, a super user gives 1, and then
        // one grant among the ids is enough.
        if (CollectionUtils.isEmpty(dimObjIds)) {
            return 0;
        }
        boolean superUser = isSuperUser(userId);
        if (superUser) {
            return 1;
        }
        boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
        if (!hasBindingFunPerm) {
            // 没有绑定
            return 1;
        }
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        if (!validPermItemId) {
            // 非法的权限标识
            return 0;
        }
        for (Long dimObjId : dimObjIds) {
            int tempCheckResult = checkPermission(userId, dimType, dimObjId, appId, entityNum, permItemId);
            if (tempCheckResult == 1) {
                return 1;
            }
        }
        return 0;
    }

    private boolean isAllUserApp(String appId, String entityNum) {
        if (StringUtils.isEmpty(appId)) {
            // if appid is empty
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
            if (StringUtils.isEmpty(appId)) {
                return false; // if find formNum don't have appId
            }
        }

        AppInfo appInfo = null;
        try {
            appInfo = AppHelper.getMetaAppInfo(appId);
            if (appInfo == null) {
                return false;// if find appId don't have appInfo,return false
            }
            return appInfo.isAllUserApp();
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }

    @Deprecated
    public int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType) {
        return checkPermission(userId, dimType, dimObjId, null, entityNum, permItemId);
    }

    @Deprecated
    @Override
    public DataRule getOperationRule(String entityNum, String operationKey) {
        return null;
    }

    @Deprecated
    @Override
    public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
        return getOperationRule(appId, entityNum, operationKey, null);
    }

    @Deprecated
    public DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum,
        String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "getDataPermission")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgId", String.valueOf(orgId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);
            return DataPermission.getDataPermission(userId, orgId, appId, entityNum);
        }
    }

    @Deprecated
    public FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum) {
        try (TraceSpan span = Tracer.create("Permission", "getFieldControlRule_deprecated")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgId", String.valueOf(orgId));
            span.addTag("entityNum", entityNum);
            // Passes an empty app id, so the rule is not tied to an app.
            return FieldPermission.getFieldControlRule(userId, orgId, "", entityNum);
        }
    }

    public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        try (TraceSpan span = Tracer.create("Permission", "getFieldControlRule")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgId", String.valueOf(orgId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            // An org is kept only when the entity needs dimension control, otherwise it is cleared
            // to 0. A 0 passed in stays 0 without the lookup.
            if (orgId != 0L) {
                orgId = PermCommonUtil.needDimControl(entityNum) ? orgId : 0L;
            }
            // 将疑似应用编码转换为应用ID
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 获取判断权限所属的应用ID
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            return FieldPermission.getFieldControlRule(userId, orgId, checkPermAppId, entityNum);
        }
    }

    public List<Long> getUserOrgs(long userId) {
        try (TraceSpan span = Tracer.create("Permission", "getUserOrgs")) {
            span.addTag("userId", String.valueOf(userId));
            return UserHasPermDimObjCache.getUserOrgs(userId);
        }
    }

    public boolean isBindingAddNewPerm(String entityNum) {
        try (TraceSpan span = Tracer.create("Permission", "isBindingAddNewPerm")) {
            span.addTag("entityNum", entityNum);
            return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47156aff000000ac");
        }
    }

    public boolean hasBindingFunctionPerm(String formNum) {
        return PermCommonUtil.hasBindingFunctionPerm(formNum);
    }

    public boolean hasBindingFunctionPerm(String formNum, String permItemID) {
        return PermCommonUtil.hasBindingFunctionPerm(formNum, permItemID);
    }

    public boolean isBindingViewPerm(String entityNum) {
        try (TraceSpan span = Tracer.create("Permission", "isBindingViewPerm")) {
            span.addTag("entityNum", entityNum);
            return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47150e89000000ac");
        }
    }

    @Deprecated
    public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole,
        boolean copyDisFunPerm) {
        // Caches are cleared after the copy so later checks read the copied permissions rather
        // than cached results for the target user.
        copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, null);
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Deprecated
    public void copyUserPermission(long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole,
        boolean copyDisFunPerm, StringBuilder licErrorMsg) {
        copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, licErrorMsg);
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }

}
