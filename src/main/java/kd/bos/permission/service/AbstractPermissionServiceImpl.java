package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_Pool", 2);
    private static ThreadPool copyPool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_copyPool", 2);

    private static final String SYSTERM_TYPE = "bos-mservice-permission";

    private static final String USER_ID = "userId";
    private static final String ENTITY_NUM = "entityNum";
    private static final String PERM_ITEM_ID = "permItemId";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "orgId";
    private static final String DIM_TYPE = "dimType";
    private static final String ORG_VIEW = "orgView";
    private static final String DIM_OBJ_ID = "dimObjId";
    private static final String COPY_DIS_FUN_PERM = "copyDisFunPerm";

    private String getErrorMessage() {
        return ResManager.loadKDString("反射获得的字段名在当前DynamicObject中找不到。", "AbstractPermissionServiceImpl_0", SYSTEM_TYPE);
    }

    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String BOS_USER_ENTITY = "bos_user";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_ENTRYENTITY = "entryentity";
    private static final String BD_BIZPARTNER_ENTITY = "bd_bizpartner";
    private static final String PROP_BIZOBJECT = "bizobject";
    private static final String PERM_CUSTVIEWSCHEME_ENTITY = "perm_custviewscheme";
    private static final String PROP_ORGFUNC = "orgfunc";
    private static final String PROP_VIEWSCHEME = "viewscheme";
    private static final String PROP_VERSION = "version";
    private static final String TRACESPAN_TYPE = "Permission";
    private static final String TAG_ORGVIEWTYPE = "orgViewType";
    public static final String USERAPP_ENTITYNUM = "perm_userapp";
    public static final String ADMIN_ENTITYNUM = "perm_admin";
    public static final String SUPERUSER_ENTITYNUM = "perm_superuser";
    public static final String ROLE_ENTITYNUM = "perm_role";
    public static final String PERM_ROLEPERM = "perm_roleperm";
    public static final String BIZPARTNERUSER_ENTITYNUM = "bos_bizpartneruser";
    public static final String CODERULE_ENTITYNUM = "bos_coderule";
    public static final String USERLICENSEGROUP_ENTITYNUM = "lic_userlicensegroup";
    public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";
    public static final String APPNUM_BASESERVICE = "base";
    public static final String BASEDATA_BIZAPPID = "0efa1992000000ac";
    public static final String CONFIGURATIONTOOL_BIZAPPID = "18XR3MJ0W0ET";
    public static final String SYSTEMMANAGEMENT_BIZAPPID = "18XSXYEL8//U";
    public static final String ADMINTYPE_SUPERADMIN = "10";
    public static final String ADMINTYPE_ORGADMIN = "20";
    public static final Long DEFAULT_VIEWID = Long.valueOf("15");
    public static final String GET_OPERATION_RULE = "getOperationRule";
    public static final String OPERATIONKEY = "operationKey";
    public static final String SYS_CLOUD_ID = "83bfebc800000bac";
    private static final String CHARGE_ALL_ORGANDBIZUNIT = "chargeAllOrgAndBizUnit";
    private static final String ENTITY_ADMINGROUP = "perm_admingroup";
    private static final String PROP_ADMIN_GROUP = "usergroup";

    /**
     * @param userId     用户内码
     * @param entityNum  实体标识
     * @param permItemId 权限项标识
     */
    @Override
    @Deprecated
    public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        // A null appId sends this call to the overload that tries every check-permission app of
        // the entity.
        return hasSpecificPerm(userId, null, entityNum, permItemId);
    }

    @Override
    public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId){

        PermResult permResult = checkPermission(new CheckPermissionReq(userId, orgViewType, appId, entityNum, permItemId));
        if(null != permResult && Objects.equals(Integer.valueOf(0), Integer.valueOf(permResult.getCode()))){
            return true;
        }

        return false;

    }


    public PermResult checkPermission(CheckPermissionReq req){

        // The span is closed by try-with-resources on every return path, including the early allow
        // and deny returns below.
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "checkPermission")) {

            Long userId = req.getUserId();
            String appId = req.getAppId();
            String entityNum = req.getEntityNum();
            String permItemId = req.getPermItemId();
            String orgViewType = req.getOrgViewType();

            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(TAG_ORGVIEWTYPE, orgViewType);
            span.addTag(APP_ID, appId);
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);

            // 1. 超级管理员允许
            boolean isSuperUser = isSuperUser(userId);
            // The super user check runs first, so a super user is allowed even for an invalid
            // permission item id or an unknown entity.
            if(isSuperUser){
                return PermResult.ok();
            }

            // 2. 实体未控制功能权限允许
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            // The result is reversed on purpose: an entity with no bound function permission
            // allows everyone, and no further checks run.
            if(!hasBindingFunPerm){ // 注意：这里要反向
                return PermResult.ok();
            }

            // 3. 其它情况，校验
            // 3.1 非法权限项
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            if(!validPermItemId){
                return PermResult.fail(String.format(ResManager.loadKDString("非法的权限项：%s。", "AbstractPermissionServiceImpl_1", SYSTERM_TYPE), permItemId));
            }

            // 二开兼容，释义：如果第一个参数是新appId，则直接用；如果第一个参数是旧appNum，需要转成appId
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

            // 兼容：视图编码15按未指定视图处理
            if("15".equals(orgViewType)){
                // View code "15" means the same as giving no view, so later lookups see null
                // rather than "15".
                orgViewType = null;
            }

            // 兼容：只能用实体标识，formId不行
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

            // 释义：获取用来鉴权（管理员权限/功能权限/数据范围权限）的appId
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
            // 释义：获取appInfo，主要是为了获取多语
            AppInfo appInfo = AppHelper.getMetaAppInfo(checkPermAppId);
            // If there is no AppInfo, the app id itself is shown as the app name in the denial
            // message.
            String appName = null == appInfo ? checkPermAppId : appInfo.getName().getLocaleValue();
            String entityName = FormHelper.getFormName(entityNum);
            String permItemName = PermItemHelper.getPermItemNameById(permItemId);
            // 3.1.2 管理员权限
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                boolean checkAdminPerm = false;
                checkAdminPerm = AdminPermService.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
                // 超管校验一次就结束了
                if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
                    return checkAdminPerm ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
                } else {
                    // 其它管理员：管理员权限校验通过则允许，否则继续校验功能权限
                    if (checkAdminPerm) {
                        // This branch runs only when the admin check passed, so it always returns
                        // ok. A failed check for other admin types falls through to the function
                        // permission check.
                        return checkAdminPerm ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
                    }
                }
            }

            // 3.2 功能权限
            String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
            String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
            //针对无鉴权维度的处理
            if(StringUtils.isEmpty(checkPermDimObjFieldKey)){
                // With no dimension field key, the check runs against dimension "DIM_NULL" and
                // object id 0. A return value of 1 means permitted, and any other value denies.
                boolean isPermitted = checkPermission(userId, orgViewType, "DIM_NULL", 0L, realAppId, entityNum, permItemId) == 1;
                return isPermitted ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
            }
            // 权限项未绑定功能权限则允许
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            // This is checked per permission item. The earlier check at step 2 only looked at the
            // entity as a whole.
            if (!isBinding) {
                return PermResult.ok();
            }
            // "DIM_ORG" and "bos_org" are both handled as organisation dimensions.
            if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                // A set is used, so when the main and assist dimensions resolve to the same view,
                // only one view is queried.
                Set<String> orgViewSet = new HashSet<>(2);
                // 主维度：
                String mainPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
                orgViewSet.add(mainPermCtrlOrgView);

                // 辅助维度：可能为空，或为固定值"null"
                String assistPermCtrlField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
                // The assist field may be empty or the literal string "null" in any letter case.
                // Both mean there is no assist dimension.
                if (StringUtils.isNotEmpty(assistPermCtrlField) && !"null".equalsIgnoreCase(assistPermCtrlField)) {
                    String assistPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
                    orgViewSet.add(assistPermCtrlOrgView);
                }

                HasPermOrgResult result = getAllPermOrgs(userId, orgViewSet, realAppId, entityNum, permItemId);
                // 拥有全部组织权限，不做限制
                if (result.hasAllOrgPerm()) {
                    return PermResult.ok();
                }

                List<Long> hasPermOrgs = result.getHasPermOrgs();
                Map<String, String> permOrgFuncNameMap = PermCommonUtil.getPermOrgFuncNameMap(orgViewSet);
                String permOrgFuncNameStr = getPermOrgFuncNameStr(permOrgFuncNameMap);
                return (null != hasPermOrgs && !hasPermOrgs.isEmpty()) ? PermResult.ok() : PermResult.fail(ResManager.loadKDString("无法打开菜单，请您联系管理员。可能是以下情况：\r\n1.授权组织被禁权；\r\n2.授权组织没有当前对象指定的组织职能类型。", "AbstractPermissionServiceImpl_3", SYSTERM_TYPE, permOrgFuncNameStr));
            }
            // Other dimension types use the same rule as organisations: allow on all-object
            // permission or a non-empty object list.
            HasPermDimObjResult result = getHasPermDimObjs(userId, realAppId, entityNum, permItemId);
            if (result.hasAllDimObjPerm()) {
                return PermResult.ok();
            }
            List<Long> hasPermDimObjs = result.getHasPermDimObjs();
            return (null != hasPermDimObjs && !hasPermDimObjs.isEmpty()) ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));

        }
    }

    private String getPermOrgFuncNameStr(Map<String, String> permOrgFuncNameMap){
        if(null != permOrgFuncNameMap && !permOrgFuncNameMap.isEmpty()){

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> permOrgFuncName : permOrgFuncNameMap.entrySet()) {
                sb.append(permOrgFuncName.getValue()).append(ResManager.loadKDString("、", "AbstractPermissionServiceImpl_5", SYSTERM_TYPE));
            }

            // This drops the last character, which is the trailing separator. For example, values
            // X and Y become "X、Y、" and then "X、Y".
            return sb.substring(0, sb.length() - 1);
        }

        // An empty or null map yields a single space, not an empty string.
        return " ";
    }

    /**
     * @param userId     用户内码
     * @param appId      应用标识
     * @param entityNum  实体标识
     * @param permItemId 权限项标识
     */
    @Override
    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        // A non-empty appId is checked directly. Otherwise, every check-permission app of the
        // entity is tried, and the first one that grants permission wins.
        if(StringUtils.isNotEmpty(appId)){
            return hasSpecificPerm(userId, null, appId, entityNum, permItemId);
        }
        List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
        if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()){
            // An entity with no check-permission apps denies, instead of falling back to an
            // app-less check.
            return false;
        }

        for (String checkPermAppId : allCheckPermAppIds) {
            if (StringUtils.isEmpty(checkPermAppId)) {
                continue;
            }
            boolean tempResult = hasSpecificPerm(userId, null, checkPermAppId, entityNum, permItemId);
            if (tempResult) {
                return true;
            }
        }
        return false;
    }


    /**
     * 查看【新增權限】是否有权限
     * @param userId 用戶ID
     * @param entityNum 实体编码
     */
    @Deprecated
    public boolean hasNewPermission(long userId, String entityNum){
        return hasSpecificPerm(userId, entityNum, "47156aff000000ac");
    }

    public boolean hasNewPermission(long userId, String appId, String entityNum){
        return hasSpecificPerm(userId, appId, entityNum, "47156aff000000ac");
    }

    /**
     * 查看【查看權限】是否有权限
     * @param userId 用戶ID
     * @param entityNum 实体编码
     */
    @Deprecated
    public boolean hasViewPermission(long userId, String entityNum){
        return hasSpecificPerm(userId, entityNum, "47150e89000000ac");
    }

    public boolean hasViewPermission(long userId, String appId, String entityNum){
        return hasSpecificPerm(userId, appId, entityNum, "47150e89000000ac");
    }

    /**
     * 获取用户拥有指定数据权限的数据权限范围
     *
     * @param userId     用户内码
     * @param appId      应用标识
     * @param entityNum  实体标识
     * @param permItemId 数据权限项标识
     * @return 主维度与辅助维度的权限范围
     */
    public DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId) {
        // 未指定应用时，合并所有鉴权应用的结果
        if(StringUtils.isNotEmpty(appId)){
            return getAllPermDimObjPrivate(userId,appId,entityNum,permItemId);
        }
        // Both dimensions start with no all-organisation permission and empty lists. Each app's
        // result is then merged into these.
        DimensionPermOrgResult result = new DimensionPermOrgResult();
        result.setMainDimension(new HasPermOrgResultImpl(false, new ArrayList<>(8)));
        result.setAssistDimension(new HasPermOrgResultImpl(false, new ArrayList<>(8)));
        List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
        if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()){
            logger.error("PermissionServiceImpl.getAllPermOrgs: Can't find any checkPerm AppId");
            return result;
        }

        for (String checkPermAppId : allCheckPermAppIds) {
            if (StringUtils.isEmpty(checkPermAppId)) {
                continue;
            }
            DimensionPermOrgResult tempResult = getAllPermDimObjPrivate(userId, checkPermAppId, entityNum, permItemId);
            // A null result from one app is skipped rather than ending the whole merge.
            if(tempResult == null){
                continue;
            }
            HasPermOrgResult mainDimRes = tempResult.getMainDimension();
            if(mainDimRes.hasAllOrgPerm()){
                // An app that grants all organisations replaces the accumulated dimension result
                // with its own instance.
                result.setMainDimension(mainDimRes);
            }else{
                List<Long> hasPermOrgIds = mainDimRes.getHasPermOrgs();
                if(hasPermOrgIds != null && !hasPermOrgIds.isEmpty()){
                    result.getMainDimension().getHasPermOrgs().addAll(hasPermOrgIds);
                }
            }
            HasPermOrgResult assistDimRes = tempResult.getAssistDimension();
            if(assistDimRes.hasAllOrgPerm()){
                result.setAssistDimension(assistDimRes);
            }else{
                List<Long> hasPermOrgIds = assistDimRes.getHasPermOrgs();
                if(hasPermOrgIds != null && !hasPermOrgIds.isEmpty()){
                    result.getAssistDimension().getHasPermOrgs().addAll(hasPermOrgIds);
                }
            }
        }
        return result;
    }

    /**
     * Returns main and assist dimension scopes for one app. When no restriction applies, the
     * default is all-organisation permission.
     */
    private DimensionPermOrgResult getAllPermDimObjPrivate(Long userId, String appId, String entityNum, String permItemId) {

        DimensionPermOrgResult result = new DimensionPermOrgResult();

        // 超级管理员
        boolean superUser = SuperUserCache.isSuperUser(userId);

        // 是否需要维度管控
        boolean needDimControl = PermCommonUtil.needDimControl(entityNum);

        // 是否绑定功能权限
        boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);

        // 检查权限项有效性
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);

        // For an invalid permission item, both dimensions share one result with no
        // all-organisation permission and an empty list, so nothing is granted.
        if(!validPermItemId){
            HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(false, new ArrayList<>(8));
            result.setMainDimension(hasPermOrgResult);
            result.setAssistDimension(hasPermOrgResult);
            return result;
        }

        // 有权限的对象集合列表
        List<Long> hasPermOrgs = new ArrayList<>(10);
        // This default grants all organisations. It is returned as is for a super user, for an
        // entity without dimension control, or for an unbound item. Main and assist share the same
        // instance.
        HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(true, hasPermOrgs);
        result.setMainDimension(hasPermOrgResult);
        result.setAssistDimension(hasPermOrgResult);

        // 1.1 不是超级管理员
        // 1.2 维度管控
        // 1.3 绑定功能权限
        // 如果超级管理员或者不管控维度和不绑定功能权限的话，拥有所有的权限
        if (!superUser && needDimControl && isBind) {
            // 获取维度类型
            boolean isOrgDim = false;
            PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
            String dimType = permControl.getDimension();

            if ("DIM_ORG".equals(dimType)) {
                isOrgDim = true;
            }

            // 主辅维度字段使用同一个实体模型
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            // 获取主维度字段
            String dimensionField = PermCommonUtil.getCheckPermDimObjFieldKey(dataEntityType, "1");
            // An empty or "null" main dimension field falls back to the entity's main organisation
            // field.
            if(StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)){
                // 主维度字段为空时取主组织字段
                dimensionField = dataEntityType.getMainOrg();
                if(StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)){
                    // If the main organisation field is also missing, the all-permission default
                    // from above is returned.
                    return result;
                }
            }

            // Non-organisation dimensions use the fixed view "15". Only organisation dimensions
            // look up the view from the field.
            String dimensionFieldView = "15";
            if (isOrgDim) {
                dimensionFieldView =  PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, dimensionField);
            }

            HasPermOrgResult dimensionResult = getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
            result.setMainDimension(dimensionResult);

            String assistDimensionField = PermCommonUtil.getCheckPermOrg(dataEntityType, "2");
            if (StringUtils.isNotEmpty(assistDimensionField) && !"null".equalsIgnoreCase(assistDimensionField)) {
                String assistDimensionFieldView = "15";
                if (isOrgDim) {
                    assistDimensionFieldView =  PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, assistDimensionField);
                }
                // 主辅视图相同时直接复用主维度结果
                HasPermOrgResult assistDimensionResult = dimensionFieldView.equals(assistDimensionFieldView) ? dimensionResult : getAllPermOrgs(userId, dimType, assistDimensionFieldView, appId, entityNum, permItemId);
                result.setAssistDimension(assistDimensionResult);
            } else {
                // Without an assist field, the assist dimension carries no all-organisation
                // permission and reuses the list created above.
                HasPermOrgResult assistHasPermOrgResult = new HasPermOrgResultImpl(false, hasPermOrgs);
                result.setAssistDimension(assistHasPermOrgResult);
            }
            return result;
        }

        return result;
    }

    /**
     * 获取指定字段授权的组织
     * @param userId 用户内码
     * @param appId 应用标识
     * @param entityNum 实体标识
     * @param permItemId 权限项标识
     * @param fieldKey 字段key
     * @return {hasAllOrg:true,hasPermOrgs:[]} hasAllOrg true则表示全组织权，false表示部分组织权限
     */
    public HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityNum, String permItemId, String fieldKey) {
        // Only the main organisation field and the data dimension fields are restricted. Any other
        // field is answered with all-organisation permission and an empty list.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        String dimType = permissionControlType.getDimension();
        String mainOrg = dataEntityType.getMainOrg();//主组织
        String dataDimensionField = permissionControlType.getDataDimensionField();//数据维度
        String dataAssistDimensionField = permissionControlType.getDataAssistDimensionField();//辅数据维度
        if("DIM_ORG".equals(dimType)){
            // For organisation dimensions, the main organisation field counts as a controlled
            // field too. For other dimension types, only the two data dimension fields count.
            if(!fieldKey.equals(mainOrg) && !fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)){//不属于任意一个组织字段直接返回
                HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<Long>(10));
                return hasPermOrgResult;
            }
        } else {
            if(!fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)){//不属于任意一个维度字段直接返回
                HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<Long>(10));
                return hasPermOrgResult;
            }
        }

        // The view is looked up from the field even for non-organisation dimensions. This differs
        // from getAllPermDimObjPrivate, which uses "15" for them.
        String dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, fieldKey);
        HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
        return allPermOrgs;
    }

    /**
     * 用户拥有指定功能权限的授权的所有组织
     *
     * @param userId     用户内码
     * @param entityNum  实体标识
     * @param permItemId 权限项标识
     */
    @Deprecated
    public List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
        // An empty string is passed as the app id.
        return FunctionPermission.getAllPermissionOrgs(userId, "", entityNum, permItemId);
    }


}
