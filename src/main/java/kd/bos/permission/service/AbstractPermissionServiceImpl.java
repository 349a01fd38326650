/*
 * Answers permission questions and maintains permission data: function checks, permitted org and
 * dimension ranges, field, data and operation rules, role and direct grants, function shields,
 * admin scopes, and user, partner, admin-group and key-scheme upkeep. Most work is delegated to
 * caches and helpers such as PermCommonUtil, FunctionPermission, AdminPermCache and
 * UserHasPermDimObjCache. The check paths share one order: super user first, then whether the
 * entity is bound to function permission at all, then item validity, then admin permission, and
 * finally ordinary grants. When no app id is given, many methods resolve every check-permission
 * app of the entity and merge the per-app results, stopping early once one app grants everything.
 * Writes to role, grant or shield rows are followed by cache clearing so that later checks read
 * the new rows.
 */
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
import java.util.HashMap;
import java.util.LinkedList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import com.google.common.collect.Lists;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import com.alibaba.fastjson.JSON;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import com.google.common.collect.Sets;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.service.user.UserMenuService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import java.util.Date;
import java.util.Map.Entry;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.model.AdminParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.db.DB;
import kd.bos.lang.HZPinyin;
import kd.bos.org.utils.Utils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import java.util.Arrays;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import java.sql.ResultSet;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import java.util.Comparator;
import java.util.Optional;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.query.UserDirectAssignPermQuery;
import java.util.Collections;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.util.PermFilterUtil;
import com.alibaba.fastjson.JSONObject;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.servicehelper.PermUpgradeService;

/**
 * All fields below are static, so every instance and every subclass shares the same two thread
 * pools and constants. Methods keep no state between calls apart from what the caches they call
 * hold.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
    /**
     * Fixed pool of two threads. It runs the per-part tasks of a single-target permission copy and
     * the batched org-user lookups in getAdminChargeUser. Work beyond two tasks queues until a
     * thread is free, and callers block on latches or futures until their own tasks end.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_Pool", 2);
    /**
     * Separate two-thread pool for the multi-target copy. Each of its tasks calls the
     * single-target copy, which submits to pool and then waits. Sharing one pool could leave no
     * thread free to run those inner tasks while the outer ones wait.
     */
    private static ThreadPool copyPool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_copyPool", 2);

    /**
     * Resource group passed to ResManager.loadKDString for the messages built in checkPermission;
     * it holds the same text as SYSTEM_TYPE declared further down.
     */
    private static final String SYSTERM_TYPE = "bos-mservice-permission";

    /**
     * Tag names set on trace spans, so that trace output for different methods uses the same keys.
     */
    private static final String USER_ID = "userId";
    private static final String ENTITY_NUM = "entityNum";
    private static final String PERM_ITEM_ID = "permItemId";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "orgId";
    private static final String DIM_TYPE = "dimType";
    private static final String ORG_VIEW = "orgView";
    private static final String DIM_OBJ_ID = "dimObjId";
    private static final String COPY_DIS_FUN_PERM = "copyDisFunPerm";

    /**
     * Localized text logged when reflection finds a field name the target DynamicObject does not
     * have, which surfaces as ORMDesignException in createObject, modifyObject and queryObject.
     * The failure is logged and the copy goes on with the next field.
     */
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
    /**
     * Span category passed to Tracer.create in checkPermission.
     */
    private static final String TRACESPAN_TYPE = "Permission";
    private static final String TAG_ORGVIEWTYPE = "orgViewType";
    /**
     * Public entity numbers of the records this class and its callers read and write.
     */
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
    /**
     * Admin type codes accepted by isAdminUser. Most of the code below passes the literals "10"
     * and "20" directly rather than these constants.
     */
    public static final String ADMINTYPE_SUPERADMIN = "10";
    public static final String ADMINTYPE_ORGADMIN = "20";
    /**
     * View scheme id returned by queryViewSchemeCfg when nothing more specific is set. The
     * org-view code below treats the same number "15" as no view given.
     */
    public static final Long DEFAULT_VIEWID = Long.valueOf("15");
    public static final String GET_OPERATION_RULE = "getOperationRule";
    public static final String OPERATIONKEY = "operationKey";
    public static final String SYS_CLOUD_ID = "83bfebc800000bac";
    /**
     * Cache value that marks an admin who controls every org and business unit.
     * checkAdminChargeOrgsAndHint writes and compares the same literal text.
     */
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
        // Passes a null app id, so the four-argument overload tries every check-permission app of
        // the entity in turn and answers true as soon as one grants.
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


    /**
     * Decides one function permission and returns a PermResult carrying a localized reason on
     * failure. Order: super user, entity bound at all, valid item, admin permission, and then one
     * of four paths: no dimension field, item not bound, org dimension across the main and assist
     * views, or any other dimension type. On the last two paths, success means full access or at
     * least one permitted object.
     */
    public PermResult checkPermission(CheckPermissionReq req){

        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "checkPermission")) {

            Long userId = req.getUserId();
            String appId = req.getAppId();
            String entityNum = req.getEntityNum();
            String permItemId = req.getPermItemId();
            String orgViewType = req.getOrgViewType();

            // Tags are recorded before any early return, so every outcome of the check is traced
            // with the same inputs.
            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(TAG_ORGVIEWTYPE, orgViewType);
            span.addTag(APP_ID, appId);
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);

            // 1. 超级管理员允许
            boolean isSuperUser = isSuperUser(userId);
            // Super users pass before any metadata lookup is made.
            if(isSuperUser){
                return PermResult.ok();
            }

            // 2. 实体未控制功能权限允许
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            // An entity without any function-permission binding is open to every user.
            if(!hasBindingFunPerm){ // 注意：这里要反向
                return PermResult.ok();
            }

            // 3. 其它情况，校验
            // 3.1 非法权限项
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            // An item id the metadata does not know fails here, and the message names the raw id.
            if(!validPermItemId){
                return PermResult.fail(String.format(ResManager.loadKDString("非法的权限项：%s。", "AbstractPermissionServiceImpl_1", SYSTERM_TYPE), permItemId));
            }

            // 二开兼容，释义：如果第一个参数是新appId，则直接用；如果第一个参数是旧appNum，需要转成appId
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

            // 兼容：视图编码15按未指定视图处理
            if("15".equals(orgViewType)){
                // View "15" is cleared to null so the later steps treat it as unspecified; any
                // other value is passed on unchanged.
                orgViewType = null;
            }

            // 兼容：只能用实体标识，formId不行
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

            // 释义：获取用来鉴权（管理员权限/功能权限/数据范围权限）的appId
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);
            // 释义：获取appInfo，主要是为了获取多语
            AppInfo appInfo = AppHelper.getMetaAppInfo(checkPermAppId);
            // The app name falls back to the raw app id when no app metadata exists. The app,
            // entity and item names here only feed the failure messages.
            String appName = null == appInfo ? checkPermAppId : appInfo.getName().getLocaleValue();
            String entityName = FormHelper.getFormName(entityNum);
            String permItemName = PermItemHelper.getPermItemNameById(permItemId);
            // 3.1.2 管理员权限
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // Reached only for admins of an app and entity that PermCommonUtil says need the
                // admin check.
                boolean checkAdminPerm = false;
                checkAdminPerm = AdminPermService.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
                // 超管校验一次就结束了
                if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
                    // Type "10" admins get their final answer here. The admin check alone decides,
                    // and ordinary function grants are never consulted for them.
                    return checkAdminPerm ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
                } else {
                    // 其它管理员：管理员权限校验通过则允许，否则继续校验功能权限
                    if (checkAdminPerm) {
                        // Other admins stop here only when the admin check passed. A failed admin
                        // check falls through to the ordinary function grants below.
                        return checkAdminPerm ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
                    }
                }
            }

            // 3.2 功能权限
            String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
            String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
            //针对无鉴权维度的处理
            if(StringUtils.isEmpty(checkPermDimObjFieldKey)){
                // With no dimension field, the check runs on the dimension type DIM_NULL with
                // object 0. When realAppId is empty every check app of the entity is tried; 1
                // means permitted.
                boolean isPermitted = checkPermission(userId, orgViewType, "DIM_NULL", 0L, realAppId, entityNum, permItemId) == 1;
                return isPermitted ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));
            }
            // 权限项未绑定功能权限则允许
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            // The entity is bound in general, but this item may not be; an unbound item is open to
            // every user.
            if (!isBinding) {
                return PermResult.ok();
            }
            // Org dimensions, under either spelling, gather the view schemes of the main org field
            // and, when set, of the assist org field, and ask getAllPermOrgs across those views.
            if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                Set<String> orgViewSet = new HashSet<>(2);
                // 主维度：
                String mainPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
                // The main view is always added, even when it is null.
                orgViewSet.add(mainPermCtrlOrgView);

                // 辅助维度：可能为空，或为固定值"null"
                String assistPermCtrlField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
                // The assist field counts only when it is non-empty and not the literal text
                // "null". When its view equals the main view, the set keeps a single entry.
                if (StringUtils.isNotEmpty(assistPermCtrlField) && !"null".equalsIgnoreCase(assistPermCtrlField)) {
                    String assistPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
                    orgViewSet.add(assistPermCtrlOrgView);
                }

                // Goes to the Set overload, which stops at the first view granting all orgs and
                // otherwise concatenates the per-view lists.
                HasPermOrgResult result = getAllPermOrgs(userId, orgViewSet, realAppId, entityNum, permItemId);
                // 拥有全部组织权限，不做限制
                if (result.hasAllOrgPerm()) {
                    return PermResult.ok();
                }

                // Any permitted org in any view opens the entity. The failure text names the org
                // function types of the views, not the app, entity and item.
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                Map<String, String> permOrgFuncNameMap = PermCommonUtil.getPermOrgFuncNameMap(orgViewSet);
                String permOrgFuncNameStr = getPermOrgFuncNameStr(permOrgFuncNameMap);
                return (null != hasPermOrgs && !hasPermOrgs.isEmpty()) ? PermResult.ok() : PermResult.fail(ResManager.loadKDString("无法打开菜单，请您联系管理员。可能是以下情况：\r\n1.授权组织被禁权；\r\n2.授权组织没有当前对象指定的组织职能类型：%s。", "AbstractPermissionServiceImpl_3", SYSTERM_TYPE, permOrgFuncNameStr));
            }
            // Non-org dimensions use getHasPermDimObjs, which merges an admin's charge range with
            // the granted dimension objects.
            HasPermDimObjResult result = getHasPermDimObjs(userId, realAppId, entityNum, permItemId);
            if (result.hasAllDimObjPerm()) {
                return PermResult.ok();
            }
            List<Long> hasPermDimObjs = result.getHasPermDimObjs();
            // Same rule as for orgs: full access, or at least one permitted object, means success.
            return (null != hasPermDimObjs && !hasPermDimObjs.isEmpty()) ? PermResult.ok() : PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName));

        }
    }

    /**
     * Joins the function names with the localized separator and then drops the last character to
     * remove the trailing separator. For values X and Y, in map iteration order, the result is
     * X、Y. A null or empty map gives a single space so the message slot is never empty.
     */
    private String getPermOrgFuncNameStr(Map<String, String> permOrgFuncNameMap){
        if(null != permOrgFuncNameMap && !permOrgFuncNameMap.isEmpty()){

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> permOrgFuncName : permOrgFuncNameMap.entrySet()) {
                sb.append(permOrgFuncName.getValue()).append(ResManager.loadKDString("、", "AbstractPermissionServiceImpl_5", SYSTERM_TYPE));
            }

            return sb.substring(0, sb.length() - 1);
        }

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
        // A given app is checked directly. Otherwise each non-empty check-permission app of the
        // entity is tried, and the first grant wins.
        if(StringUtils.isNotEmpty(appId)){
            return hasSpecificPerm(userId, null, appId, entityNum, permItemId);
        }
        List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
        // An entity with no check app counts as not permitted rather than open.
        if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()){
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

    @Override
    public boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        // Same answer as hasSpecificPerm with the same four arguments.
        return hasSpecificPerm(userId, appId, entityNum, permItemId);
    }


    /**
     * 查看【新增權限】是否有权限
     * @param userId 用戶ID
     * @param entityNum 实体编码
     */
    @Deprecated
    public boolean hasNewPermission(long userId, String entityNum){
        // Item 47156aff000000ac is also the one getAllPermOrgsNoCache and checkPermissionPrivate
        // test specially when filtering orgs.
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
        // Item 47150e89000000ac is also the one isBindingViewPerm tests.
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
        // Both dimensions start as partial with empty lists, so with no check apps, or no grant in
        // any app, the caller sees no permission.
        DimensionPermOrgResult result = new DimensionPermOrgResult();
        result.setMainDimension(new HasPermOrgResultImpl(false, new ArrayList<>(8)));
        result.setAssistDimension(new HasPermOrgResultImpl(false, new ArrayList<>(8)));
        List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
        if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()){
            // The empty partial result is returned after logging, and no exception is raised.
            logger.error("PermissionServiceImpl.getAllPermOrgs: Can't find any checkPerm AppId");
            return result;
        }

        for (String checkPermAppId : allCheckPermAppIds) {
            if (StringUtils.isEmpty(checkPermAppId)) {
                continue;
            }
            // A null per-app result is skipped, so that app adds nothing.
            DimensionPermOrgResult tempResult = getAllPermDimObjPrivate(userId, checkPermAppId, entityNum, permItemId);
            if(tempResult == null){
                continue;
            }
            HasPermOrgResult mainDimRes = tempResult.getMainDimension();
            // A full-access dimension replaces the accumulated one. Partial lists are appended, so
            // the same id may appear once per app that grants it.
            if(mainDimRes.hasAllOrgPerm()){
                result.setMainDimension(mainDimRes);
            }else{
                List<Long> hasPermOrgIds = mainDimRes.getHasPermOrgs();
                if(hasPermOrgIds != null && !hasPermOrgIds.isEmpty()){
                    // After a full result has replaced the slot, later apps append to that
                    // result's own list.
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
     * Computes the main and assist ranges for one app. Invalid items get no access. Super users,
     * entities without dimension control and items not bound to function permission get full
     * access on both dimensions. Otherwise the main field, or else the main org, and the assist
     * field are resolved to views and then to ranges.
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

        // An invalid item gives no access on either dimension, before any user check is made.
        if(!validPermItemId){
            HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(false, new ArrayList<>(8));
            result.setMainDimension(hasPermOrgResult);
            result.setAssistDimension(hasPermOrgResult);
            return result;
        }

        // 有权限的对象集合列表
        List<Long> hasPermOrgs = new ArrayList<>(10);
        // The default is full access with an empty list, shared by both dimensions. Super users
        // and unrestricted entities receive it unchanged.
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
            // The dimension type decides whether view schemes are looked up at all.
            PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
            String dimType = permControl.getDimension();

            if ("DIM_ORG".equals(dimType)) {
                isOrgDim = true;
            }

            // 主辅维度字段使用同一个实体模型
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            // 获取主维度字段
            String dimensionField = PermCommonUtil.getCheckPermDimObjFieldKey(dataEntityType, "1");
            // A main field that is empty or the text "null" falls back to the entity's main org.
            // If that is missing as well, the full-access default is returned unchanged.
            if(StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)){
                // 主维度字段为空时取主组织字段
                dimensionField = dataEntityType.getMainOrg();
                if(StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)){
                    return result;
                }
            }

            // Non-org dimensions keep view "15"; org dimensions use the view scheme set on the
            // chosen org field.
            String dimensionFieldView = "15";
            if (isOrgDim) {
                dimensionFieldView =  PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, dimensionField);
            }

            // The dimension type is passed on explicitly, so the callee does not read it again
            // from metadata.
            HasPermOrgResult dimensionResult = getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
            result.setMainDimension(dimensionResult);

            // The assist field is read from the same entity model as the main field.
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
                // Without an assist field, the assist result is partial and shares the empty list,
                // so it reports no assist access.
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
        // For an org dimension, fields other than the main org and the two data dimension fields
        // are not controlled and get full access. For other dimensions, only the two data
        // dimension fields count.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
        String dimType = permissionControlType.getDimension();
        String mainOrg = dataEntityType.getMainOrg();//主组织
        String dataDimensionField = permissionControlType.getDataDimensionField();//数据维度
        String dataAssistDimensionField = permissionControlType.getDataAssistDimensionField();//辅数据维度
        if("DIM_ORG".equals(dimType)){
            if(!fieldKey.equals(mainOrg) && !fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)){//不属于任意一个组织字段直接返回
                return new HasPermOrgResultImpl(true, new ArrayList<Long>(10));
            }
        } else {
            if(!fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)){//不属于任意一个维度字段直接返回
                return new HasPermOrgResultImpl(true, new ArrayList<Long>(10));
            }
        }

        // A controlled field is resolved to its own view scheme and queried with the entity's
        // dimension type.
        String dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, fieldKey);
        return getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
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
        // An empty app id is passed to FunctionPermission.
        return FunctionPermission.getAllPermissionOrgs(userId, "", entityNum, permItemId);
    }



	@Deprecated
	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs_deprecated")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);
			// An empty app id is passed here as well; no check app is resolved.
			return FunctionPermission.getAllPermOrgs(userId, "", entityNum, permItemId);
		}
	}

	@Deprecated
	@Override
	public List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermissionOrgs_deprecated")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			// The given app id is replaced by the entity's check-permission app before the lookup.
			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			return FunctionPermission.getAllPermissionOrgs(userId, appId, entityNum, permItemId);
		}
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId, boolean mustQuery) {

		// With mustQuery, a full-access result also gets every org of the view appended, for
		// callers that need explicit ids. A partial result is left as it is.
		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
		if (mustQuery && allPermOrgs.hasAllOrgPerm()) {

			allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgViewType));
		}
		return allPermOrgs;
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId, boolean mustQuery, boolean includeDisable) {

		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
		if (mustQuery && allPermOrgs.hasAllOrgPerm()) {

			// Like the overload above, but the org list comes from getAllOrgByViewNumber, which
			// also takes the includeDisable flag.
			allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrgByViewNumber(orgViewType, includeDisable));
		}
		return allPermOrgs;
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum,
			String permItemId) {

		// View filtering defaults to on.
		return getAllPermOrgs(userId, dimType, orgView, true, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView,
			String appId, String entityNum, String permItemId) {

		// An explicit app goes straight to the single-app lookup.
		if (StringUtils.isNotEmpty(appId)) {
			return getAllPermOrgsPrivate(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
		}

		List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
		if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {

			// No check app gives partial access with no orgs, and the event is logged.
			logger.error("PermissionServiceImpl.getAllPermOrgs: Can't find any checkPerm AppId");
			return new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
		}

		HasPermOrgResult result = new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
		Set<Long> allHasPermOrgIds = new HashSet<>(8);
		for (String checkPermAppId : allCheckPermAppIds) {

			if (StringUtils.isEmpty(checkPermAppId)) {

				continue;
			}
			HasPermOrgResult allPermOrgsPrivate = getAllPermOrgsPrivate(userId, dimType, orgView, needFilterOrgView, checkPermAppId,
					entityNum, permItemId);
			if (allPermOrgsPrivate == null) {

				continue;
			}
			// The first app granting all orgs ends the loop, and its result is returned as it is.
			if (allPermOrgsPrivate.hasAllOrgPerm()) {

				return allPermOrgsPrivate;
			}
			List<Long> hasPermOrgIds = allPermOrgsPrivate.getHasPermOrgs();
			if (hasPermOrgIds != null && !hasPermOrgIds.isEmpty()) {

				// A Set gathers the ids so that an org granted in several apps appears once in the
				// final list.
				allHasPermOrgIds.addAll(hasPermOrgIds);
			}
		}

		result.getHasPermOrgs().addAll(allHasPermOrgIds);
		return result;
	}

	private HasPermOrgResult getAllPermOrgsPrivate(long userId, String dimType, String orgView, boolean needFilterOrgView,
			String appId, String entityNum, String permItemId) {

		// Passes straight through to the lookup without caching at this level.
		return getAllPermOrgsNoCache(userId, dimType, orgView, needFilterOrgView, appId,
				entityNum, permItemId);
	}

	/**
	 * Resolves permitted orgs for one app. Entities in an all-user app's list get full access.
	 * Admins get their charge orgs, and type "10" admins get that result alone. Others get the
	 * granted dimension objects from UserHasPermDimObjCache, merged with an admin range when
	 * partial. For item 47156aff000000ac, frozen and disabled orgs are removed last.
	 */
	private HasPermOrgResult getAllPermOrgsNoCache(long userId, String dimType, String orgView, boolean needFilterOrgView,
			String appId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs-allparams")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("dimType", dimType);
			span.addTag("orgView", orgView);
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			logger.info("[getAllPermOrgs-allparams]全参获取有权组织:userId = " + userId
					+ ", dimType = " + dimType + ", orgView = " + orgView
					+ ", needFilterOrgView = " + needFilterOrgView + ", appId = " + appId + ", entityNum = " + entityNum
					+ ", permItemId = " + permItemId);

			// Holds the admin-derived result when the admin check passed; it stays null otherwise
			// and is merged below.
			HasPermOrgResult hasPermOrgResultImpl = null;

			// 因为可能传来的是个类编号，不是appID ,查不到appid
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

			// 取对应实体实际校验权限的appId
			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			/*将对应实体加入全体使用应用权限分配列表时，执行有所有组织权限*/
			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
			// Membership in the all-user app list short-circuits every other check.
			if (hasPermInAllUserApp) {

				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
				return hasPermOrgResultImpl;
			}

			/*找管理员是否受组织授权受控，如果受控则受控组织一起获取*/
			Map<String, Object> paraMap = new HashMap<>(8);
			// One map carries the old-admin flag to each admin lookup in this call, so
			// PermCommonUtil is asked only once.
			paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
			if (isAdminUserWithParaMap(userId, "", paraMap) && PermCommonUtil.needCheckAdminPerm(appId, entityNum)) {

				// The admin check covers this item. The charge range is read regardless, in view
				// "15" and without listing all orgs.
				boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, appId, entityNum, permItemId);

				HasPermOrgResult hasPermOrgResult = getAdminChargeOrgWithParaMap(userId, "15", false, paraMap);
				boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
				List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

				// Type "10" admins end here. Failing the admin check gives no orgs and no full
				// access; passing gives their whole charge range.
				if (isAdminUserWithParaMap(userId, "10", paraMap)) {

					if (!adminPermResult) {

						adminChargeOrgs = new ArrayList<>();
						hasAllOrgPerm = false;
					}

					hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
					return hasPermOrgResultImpl;
				}

				// Other admins contribute their range only when the admin check passed; it is
				// merged with the grants below.
				if (adminPermResult) {

					hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
				}
			}

			PermissionControlType permControl;
			// When no dimension type is given, the entity's configured dimension is used.
			if (StringUtils.isEmpty(dimType)) {
				permControl = FormHelper.getPermissionControlType(entityNum);
				dimType = permControl.getDimension();
			}

			/*这里是能取到的所有有数据权限的组*/
			HasPermDimObjResult allPermDimObjs = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView,
					appId, entityNum, permItemId);

			/*如果取到所有组织权限，这里就是true*/
			boolean hasAllOrgPerm = allPermDimObjs.hasAllDimObjPerm();
			List<Long> hasPermDimObjs = allPermDimObjs.getHasPermDimObjs();
			// A Set is used so that ids merged from the admin range do not repeat.
			Set<Long> hasPermDimObjSet = new HashSet<>(hasPermDimObjs);

			/*没有全部组织权限时，并入管理员的管控组织*/
			if (!hasAllOrgPerm) {
				// A full-access admin range wins over a partial grant. A partial admin range is
				// unioned into the granted ids.
				if (hasPermOrgResultImpl != null) {
					if (hasPermOrgResultImpl.hasAllOrgPerm()) {
						return hasPermOrgResultImpl;
					} else {
						hasPermDimObjSet.addAll(hasPermOrgResultImpl.getHasPermOrgs());
					}
				}
			}

			/*该功能项下有些组织无法被选择
			1，冻结的管理维度组织
			2，停用的非行政组织
			*/
			if ("47156aff000000ac".equals(permItemId)) {
				// Ids to remove, gathered from the structure and org queries below.
				Set<Long> delOrgs = new HashSet<Long>(8);

				 /*查询主组织的职能*/
				String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNum);
				// An empty view falls back to the entity's configured view scheme, and an unknown
				// view number raises a RuntimeException.
				orgView = StringUtils.isEmpty(orgView) ? PermCommonUtil.getPermOrgViewScheme(entityNum) : orgView;
				Object viewID = PermCommonUtil.getViewIdByNumber(orgView);

				if (null == viewID) {
					throw new RuntimeException("cannot find id by number, number：" + orgView);
				}

				/*去除主组织的冻结的管理维度*/
				DynamicObjectCollection freezeAdminOrgsCol = QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {
						new QFilter("isfreeze", "=", Boolean.TRUE), new QFilter("view", "=", viewID) });

				/*取冻结的管理维度并入中间集合*/
				for (DynamicObject freezeAdminOrg : freezeAdminOrgsCol) {
					// Frozen orgs in this view are collected for removal.
					delOrgs.add(freezeAdminOrg.getLong("org"));
				}

				/*如果主组织没有行政组织职能，则再除去所有停用的非行政组织*/
				if (!"01".equals(permOrgFuncId)) {
					DynamicObjectCollection disableOrgsCol = QueryServiceHelper.query("bos_org", "id",
							new QFilter[] { new QFilter("enable", "=", "0").and("fisadministrative", "=", Boolean.FALSE) });

					for (DynamicObject disableOrg : disableOrgsCol) {
						delOrgs.add(disableOrg.getLong("id"));
					}
				}

				// ListUtil.removeAll subtracts delOrgs, and the result is put back into a Set
				// before the final list is built.
				List<Long> removeAll = ListUtil.removeAll(new LinkedList<>(hasPermDimObjSet), new LinkedList<>(delOrgs));
				hasPermDimObjSet = new HashSet<>(removeAll);
			}

			// The full-access flag comes from the granted result. The list holds granted plus
			// merged admin ids after any removal.
			return new HasPermOrgResultImpl(hasAllOrgPerm, new ArrayList<Long>(hasPermDimObjSet));
		}
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {

		// A null dimension type makes the lookup read it from the entity metadata.
		return getAllPermOrgs(userId, null, orgViewType, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId,
			String entityNum, String permItemId) {

		// The null dimension type lets the callee read it from the entity.
		return getAllPermOrgs(userId, null, orgViewType, needFilterOrgView, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {

		// Without an app, the ordinary lookup runs with view filtering off.
		if (StringUtils.isEmpty(appId)) {

			return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
		}

		AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
		if (appInfo == null || !appInfo.isAllUserApp()) {

			// Apps without metadata, or apps that are not all-user apps, also use the ordinary
			// lookup.
			return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
		}

		// 全体使用应用中未加入权限分配列表的实体，主组织为行政组织时按用户所属部门取有权组织
		Map<String, List<String>> checkPermAllUserAppEntMap = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
		// The remaining special case is an all-user app whose assignment list lacks this entity.
		List<String> entList = checkPermAllUserAppEntMap.get(appId);
		if (entList == null || !entList.contains(entityNum)) {

			String realEntityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
			String orgViewScheme = PermCommonUtil.getPermOrgViewScheme(realEntityNum);
			// If the entity's view scheme is "01", the user's departments become the permitted
			// orgs as partial access. No department gives an empty partial result.
			if ("01".equals(orgViewScheme)) {

				List<Long> orgIds = UserServiceHelper.getAllDepartmentByUserId(userId);
				if (orgIds != null && !orgIds.isEmpty()) {

					return new HasPermOrgResultImpl(false, orgIds);
				} else {

					return new HasPermOrgResultImpl(false, new ArrayList<>(1));
				}
			} else {

				// Otherwise a warning is logged and control falls through to the ordinary lookup.
				logger.warn("getAuthorizedBizOrg: In AllUserApp, current entity[" + entityNum
						+ "] has no MainOrg or MainOrg has no administrative func");
			}
		}

		return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum,
			String permItemId) {

		// Views are tried in iteration order. A null result is skipped, the first full-access view
		// returns at once, and partial lists are concatenated without removing repeats. An empty
		// set yields partial access with no orgs.
		HasPermOrgResult allPermOrgs = new HasPermOrgResultImpl(false, new ArrayList<Long>());
		for (String orgView : orgViews) {

			HasPermOrgResult tempResult = getAllPermOrgs(userId, orgView, appId, entityNum, permItemId);
			if (tempResult == null) {

				continue;
			}

			if (tempResult.hasAllOrgPerm()) {

				logger.warn("HasPermOrgResult:hasAllOrgPerm is true!");
				return tempResult;
			}

			allPermOrgs.getHasPermOrgs().addAll(tempResult.getHasPermOrgs());
		}

		return allPermOrgs;
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			if (StringUtils.isNotEmpty(appId)) {

				// Uses the older single-app path, which neither takes a dimension type nor filters
				// by view.
				return getAllPermOrgsPrivate(userId, appId, entityNum, permItemId);
			}

			List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
			if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {

				return new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
			}

			HasPermOrgResult result = new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
			Set<Long> allHasPermOrgIds = new HashSet<>(8);
			for (String checkPermAppId : allCheckPermAppIds) {

				if (StringUtils.isEmpty(checkPermAppId)) {

					continue;
				}
				// Same merge rule as the seven-argument overload: first full result wins, and
				// partial ids are unioned.
				HasPermOrgResult allPermOrgsPrivate = getAllPermOrgsPrivate(userId, checkPermAppId, entityNum, permItemId);

				if (allPermOrgsPrivate == null) {

					continue;
				}
				if (allPermOrgsPrivate.hasAllOrgPerm()) {

					return allPermOrgsPrivate;
				}

				List<Long> hasPermOrgIds = allPermOrgsPrivate.getHasPermOrgs();
				if (hasPermOrgIds != null && !hasPermOrgIds.isEmpty()) {

					allHasPermOrgIds.addAll(hasPermOrgIds);
				}
			}

			result.getHasPermOrgs().addAll(allHasPermOrgIds);
			return result;
		}
	}

	/**
	 * Older single-app lookup. It follows getAllPermOrgsNoCache but uses the deprecated
	 * isAdminUser overloads, reads dimension objects from FunctionPermission.getAllPermDimObjs,
	 * and does not remove frozen or disabled orgs.
	 */
	private HasPermOrgResult getAllPermOrgsPrivate(long userId, String appId, String entityNum, String permItemId) {
		HasPermOrgResult hasPermOrgResultImpl = null;

		// 因为可能传来的是个类编号，不是appID ,查不到appid
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

		// 取对应实体实际校验权限的appId
		appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

		/*将对应实体加入全体使用应用权限分配列表时，执行有所有组织权限*/
		boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
		if (hasPermInAllUserApp) {

			// Entities in an all-user app's list get full access here too.
			hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
			return hasPermOrgResultImpl;
		}

		/*找管理员是否受组织授权受控，如果受控则受控组织一起获取*/
		if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(appId, entityNum)) {

			// Same admin handling as in getAllPermOrgsNoCache: view "15", charge orgs not
			// expanded.
			boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, appId, entityNum, permItemId);
			HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);

			boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
			List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

			// A type "10" admin's result is final on this path as well.
			if (isAdminUser(userId, "10")) {

				if (!adminPermResult) {

					adminChargeOrgs = new ArrayList<>();
					hasAllOrgPerm = false;
				}
				hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
				return hasPermOrgResultImpl;
			}

			if (adminPermResult) {

				hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
			}
		}

		// The dimension type always comes from the entity metadata here.
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		/*这里是能取到的所有有数据权限的组*/
		HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(userId, dimType, appId, entityNum, permItemId);
		HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
				allPermDimObjs.getHasPermDimObjs());

		/*没有全部组织权限时，并入管理员的管控组织*/
		if (!result.hasAllOrgPerm()) {

			if (hasPermOrgResultImpl != null) {

				if (hasPermOrgResultImpl.hasAllOrgPerm()) {

					return hasPermOrgResultImpl;
				} else {

					// The admin ids are added to the list returned by FunctionPermission; repeated
					// ids are not removed.
					result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
				}
			}
		}

		return result;
	}

	@Deprecated
	@Override
	public int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
		// Uses the DIM_ORG dimension and a null app, so every check app of the entity is tried; 1
		// means permitted, 0 not.
		return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
	}

	/*appId 为空时，逐个校验实体的所有校验权限应用，任一有权即返回1，否则返回0*/
	private int checkPermission(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
			String entityNum, String permItemId) {

		// An explicit app skips the per-app loop.
		if (StringUtils.isNotEmpty(appId)) {
			return checkPermissionPrivate(userId, orgViewType, dimType, dimObjId, appId, entityNum, permItemId);
		}

		List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
		if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {

			// An entity with no check app is refused.
			return 0;
		}

		for (String checkPermAppId : allCheckPermAppIds) {

			int tempHasPermFlag = checkPermissionPrivate(userId, orgViewType, dimType, dimObjId, checkPermAppId, entityNum,
					permItemId);
			// Returns on the first app that grants; 0 after every app has refused.
			if (tempHasPermFlag == 1) {

				return 1;
			}
		}

		return 0;
	}


    /**
     * Returns 1 or 0 for one app and one dimension object. Order: entity binding, item validity,
     * item binding, the org-status checks for item 47156aff000000ac, super user, all-user app, the
     * three admin-setup forms for cloud users, the admin check, and finally
     * FunctionPermission.check with the resolved check app.
     */
    private int checkPermissionPrivate(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
        String entityNum, String permItemId) {
        // Every input, including the dimension object, is traced as text.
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

            // For item 47156aff000000ac on an org dimension with an org id other than 0, the org's
            // status is checked before any grant.
            if ("47156aff000000ac".equals(permItemId) && ("bos_org".equals(dimType) || "DIM_ORG".equals(dimType))
                && dimObjId != 0L) {
                // The single org is wrapped in a list because filterOrg works on lists.
                List<Long> filterOrgList = Lists.newArrayList(new Long[] {dimObjId});

                // 判断用户是否为超级管理员，超级管理员只需要判断组织是否停用
                if (SuperUserCache.isSuperUser(userId)) {
                    // For a super user whose entity has no original org function, the org passes
                    // when either filterOrg call keeps it, one on view id 1 and one on view id 15.
                    // A super user whose entity has a function falls through to the checks below.
                    String funId = PermCommonUtil.getOriginalOrgFuncId(entityNum);
                    if (StringUtils.isEmpty(funId)) {
                        // 通用的单据类型，判断禁用/冻结状态
                        List<Long> notFreezAdminOrgList = OrgUnitServiceHelper.filterOrg(filterOrgList, 1L, false, true);
                        List<Long> notEnableBizUnitList = OrgUnitServiceHelper.filterOrg(filterOrgList, 15L, true, true);
                        if ((notFreezAdminOrgList != null && notFreezAdminOrgList.contains(dimObjId))
                            || (notEnableBizUnitList != null && notEnableBizUnitList.contains(dimObjId))) {
                            return 1; // 有权限
                        } else {
                            return 0; // 无权限
                        }
                    }
                }

                // The entity's view scheme number is turned into the id that filterOrg expects.
                String viewNum = PermCommonUtil.getPermOrgViewScheme(entityNum);
                long viewId = OrgViewSchemaHelper.getViewId(viewNum);

                // 判断新增功能权限
                String orgFunc = PermCommonUtil.getPermOrgFuncId(entityNum);
                // Function "01" needs only the filterOrg call with flags (false, true). Other
                // functions must pass both the (true, false) call and the (false, true) call.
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
                // Super users who pass the org-status checks get full permission here.
                return 1; // 有权限
            }

            // 将疑似应用编码转换为应用ID
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 获取判断权限所属的应用ID
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            // Entities listed for an all-user app are open to every user.
            if (PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum)) {
                // 全体用户应用直接有权限
                return 1;
            }

            // 云星空用户可访问管理员相关表单
            if (PermCommonUtil.isCosmicUser(userId) && (entityNum.equals("perm_admintype") // 管理员类型表单
                || entityNum.equals("perm_adminscheme") // 管理员类型方案表单
                || entityNum.equals("perm_pswstrategy"))) { // 密码策略表单
                // Cloud users reach these three admin-setup forms without any grant.
                return 1;
            }
            // 四，判断是否是管理员，如果是的话需要判断当前用户所属的管理员类型是否有这张单据当前权限标识的权限
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // A passing admin check grants. A failing one refuses outright only for type "10"
                // admins when AdminUtil disallows business operations; otherwise ordinary grants
                // decide.
                boolean adminPermResult = false;
                adminPermResult = AdminPermService.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
                if (adminPermResult) {
                    return 1;// 有权限
                }
                if (isAdminUser(userId, "10") && !AdminUtil.isAllowAdminBizOperate()) {
                    return 0; // 不允许业务管理员进行业务操作时无权限
                }
            }
            // 普通功能权限校验
            return FunctionPermission.check(userId, orgViewType, dimType, dimObjId, checkPermAppId, entityNum,
                permItemId);
        }
    }

    public int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        // A null view means no specific view.
        return checkPermission(userId, orgId, null, appId, entityNum, permItemId);
    }

    public int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
        String permItemId) {
        // View "15" is cleared to null, and the dimension type is fixed to bos_org.
        if ("15".equals(orgViewType)) {
            orgViewType = null;
        }
        return checkPermission(userId, orgViewType, "bos_org", orgId, appId, entityNum,
            permItemId);
    }

    @Override
    public int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
        String permItemId) {
        return checkPermission(userId, null, dimType, dimObjId, appId, entityNum, permItemId);
    }

    /**
     * An empty map gives 0. Super user, unbound entity and invalid item are settled once before
     * the loop. Each org is then checked in its own view, and the first 1 wins.
     */
    public int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum,
        String permItemId) {
        if (CollectionUtils.isEmpty(orgIdViewTypeMap)) {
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

    /**
     * Same shape as the map overload, but every object uses the given dimension type and no view.
     */
    public int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum,
        String permItemId) {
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

    /**
     * Resolves the app from the form when none is given. A missing app, missing metadata or an
     * exception during the lookup gives false.
     */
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
        // A null app makes every check app of the entity eligible.
        return checkPermission(userId, dimType, dimObjId, null, entityNum, permItemId);
    }

    @Deprecated
    @Override
    public DataRule getOperationRule(String entityNum, String operationKey) {
        // Returns null for every input.
        return null;
    }

    @Deprecated
    @Override
    public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
        // Passes a null org id.
        return getOperationRule(appId, entityNum, operationKey, null);
    }

    @Deprecated
    public DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum,
        String permItemId) {
        // permItemId is only traced; DataPermission receives user, org, app and entity.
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
            // An empty app id is passed to FieldPermission.
            return FieldPermission.getFieldControlRule(userId, orgId, "", entityNum);
        }
    }

    public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        try (TraceSpan span = Tracer.create("Permission", "getFieldControlRule")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgId", String.valueOf(orgId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            // A non-zero org becomes 0 when the entity has no dimension control, so rules are then
            // looked up without an org.
            if (orgId != 0L) {
                orgId = PermCommonUtil.needDimControl(entityNum) ? orgId : 0L;
            }
            // 将疑似应用编码转换为应用ID
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 获取判断权限所属的应用ID
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            // The app is converted from a possible app number and resolved to the check app before
            // the lookup.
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
        // copyBizRole is forced to true. Caches are cleared again here after the seven-argument
        // copy, which clears them itself once its tasks finish.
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


    /**
     * Copies selected parts of one user's permissions to another in parallel on pool: direct
     * grants with field and data permission, general roles, business roles, and shielded function
     * permission. After all parts finish, caches are cleared and the app-to-entity maps returned
     * by the parts are merged and added to the target's license groups. Any failure becomes a
     * KDBizException naming both users.
     */
    public void copyUserPermission(final long sourceUserId, final long targetUserId, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, StringBuilder licErrorMsg) {
        try {
            // The span is closed by hand in the finally block; a close failure is added as
            // suppressed to any primary error.
            TraceSpan span = Tracer.create("Permission", "copyUserPermission");
            Throwable primaryError = null;

            try {
                span.addTag("sourceUserId", String.valueOf(sourceUserId));
                span.addTag("targetUserId", String.valueOf(targetUserId));
                span.addTag("copyUserPerm", String.valueOf(copyUserPerm));
                span.addTag("copyRole", String.valueOf(copyRole));
                span.addTag("copyBizRole", String.valueOf(copyBizRole));
                span.addTag("copyDisFunPerm", String.valueOf(copyDisFunPerm));
                if (licErrorMsg != null) {
                    span.addTag("licErrorMsg", licErrorMsg.toString());
                } else {
                    span.addTag("licErrorMsg", "");
                }

                // The assertion only runs when the JVM has assertions enabled.
                assert sourceUserId > 0L && targetUserId > 0L;

                // With no part selected there is nothing to copy and no cache to clear.
                int count = this.getThCount(copyUserPerm, copyRole, copyBizRole, copyDisFunPerm);
                if (0 == count) {
                    return;
                }

                List<Future<Map<String, Set<String>>>> futureList = new LinkedList<>();
                // The latch counts every selected part, including the shield task whose future is
                // not kept, so await waits for all of them.
                final CountDownLatch countDownLatch = new CountDownLatch(count);
                if (copyUserPerm) {
                    // Returns the source's direct app-to-entity map, read after the copy, for the
                    // license merge.
                    futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
                        @Override
                        public Map<String, Set<String>> call() throws Exception {
                            try {
                                //复制直接授权 + 合并后的字段权限和数据权限
                                UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
								//获取直接授权中的appEntityMap
								Map<String,Set<String>> appEntityMap = DirectAuthorizeHelper.getUserDirectAppEntSetMap(sourceUserId);
                                FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
                                DataPermission.copyUserDataPerm(sourceUserId, targetUserId);
								return appEntityMap;
                            } catch (Exception e) {
                                AbstractPermissionServiceImpl.logger.warn("PermissionServiceImpl.copyUserPermission copyUserPerm call error");
                                // Failures are rethrown with the original message so the future
                                // carries them. The finally block still counts down, so await
                                // cannot hang on a failed task.
                                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
                            } finally {
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }

                            }
                        }
                    }));
                }

                if (copyRole) {
                    futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
                        @Override
                        public Map<String, Set<String>> call() throws Exception {
                            try {
                                UserRoleDuplicator.copy(sourceUserId, targetUserId);
								// Roles are read with the flags true, false; the business-role
								// task uses false, true.
								Set<String> roles = UserRoleCache.getRolesByUserId(sourceUserId, null, null, true, false);
								return PermRoleHelper.getCommRoleAppEntSetMap(roles);
                            } catch (Exception e) {
                                AbstractPermissionServiceImpl.logger.warn("PermissionServiceImpl.copyUserPermission copyRole call error");
                                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
                            } finally {
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }

                            }
                        }
                    }));
                }

                if (copyBizRole) {
                    futureList.add(pool.submit(new Callable<Map<String, Set<String>>>() {
						@Override
						public Map<String, Set<String>> call() throws Exception {
                            try {
                                UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
								Set<String> roles = UserRoleCache.getRolesByUserId(sourceUserId, null, null, false, true);
								return PermRoleHelper.getCommRoleAppEntSetMap(roles);
                            } catch (Exception e) {
                                AbstractPermissionServiceImpl.logger.warn("PermissionServiceImpl.copyUserPermission copyBizRole call error");
                                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
                            } finally {
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }

                            }
                        }
                    }));
                }

                if (copyDisFunPerm) {
                    // This task returns no map, so it adds nothing to the license merge below.
                    pool.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            try {
                                UserDisFunPermDuplicator.copy(sourceUserId, targetUserId);
                            } catch (Exception e) {
                                AbstractPermissionServiceImpl.logger.warn("PermissionServiceImpl.copyUserPermission copyDisFunPerm call error");
                                throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
                            } finally {
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }

                            }

                            return null;
                        }
                    });
                }

				// Blocks until every task has counted down, whether it succeeded or failed.
				countDownLatch.await();
				// as after the list form: the target's checks read the copied rows at once, also when a task failed
				clearAllCache();
				//合并所有appEntityMap
				Map<String,Set<String>> map = new HashMap<>(futureList.size());
				// get rethrows any task failure as an ExecutionException, which the outer catch
				// turns into the localized partial-failure message.
				for(Future<Map<String,Set<String>>> listFuture : futureList){
					Map<String,Set<String>> part = listFuture.get();
					part.forEach((appId, entities) -> map.computeIfAbsent(appId, k -> new HashSet<>()).addAll(entities));
				}
				//如果合并后的数据不为空则加到授权许可中，合并的逻辑：直接授权给的人的业务活动+角色授权给人所关联的业务单据
				if(!CollectionUtils.isEmpty(map)){
					Map<String, List<String>> appEntityMap = new HashMap<>();
					for(Map.Entry<String, Set<String>> entry : map.entrySet()){
						String appId = entry.getKey();
						// Each app's entities of all parts, as a list. For example, {app1=[e1, e2]}
						// becomes {app1=[e1, e2]}.
						appEntityMap.computeIfAbsent(appId, k -> new LinkedList<>()).addAll(entry.getValue());
					}
					// Only reached when the merged map is non-empty, so a copy with no app
					// entities touches no license group.
					LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
				}

            } catch (Throwable t) {
                // Recorded so that a failure in closing the span is attached to it as suppressed.
                primaryError = t;
                throw t;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }

        } catch (Exception e) {
            // Every error ends here. The message uses the true names of both users, read in the
            // request's language.
            logger.warn("PermissionServiceImpl.copyUserPermission error.", e);
            Set<Long> userIdSet = new HashSet<>(2);
            userIdSet.add(sourceUserId);
            userIdSet.add(targetUserId);
            Map<Long, User> userMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]复制权限给[%2$s]部分失败，请检查原因或重试。", "AbstractPermissionServiceImpl_6", "bos-mservice-permission", new Object[0]), userMap.get(sourceUserId).getFtruename(), userMap.get(targetUserId).getFtruename()));
        }
    }

    /**
     * Counts the selected parts; this is the latch size. For example copyUserPerm and copyRole
     * alone give 2.
     */
    private int getThCount(boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm) {
        int count = 0;
        if (copyUserPerm) {
            ++count;
        }

        if (copyRole) {
            ++count;
        }

        if (copyBizRole) {
            ++count;
        }

        if (copyDisFunPerm) {
            ++count;
        }

        return count;
    }

    /**
     * Runs the single-target copy for each target on copyPool and waits on a latch sized to the
     * target count. It then clears all caches and calls get on each future, so the first failure
     * is rethrown. A null or empty target list raises a KDBizException, which the catch wraps
     * again with its message.
     */
    public void copyUserPermission(final long sourceUserId, final List<Long> targetUserIds, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, final StringBuilder licAssignMsg) {
        try {
            if (null != targetUserIds && 0 != targetUserIds.size()) {
                int size = targetUserIds.size();
                List<Future<Integer>> futureList = new ArrayList<>(size);
                final CountDownLatch countDownLatch = new CountDownLatch(size);
                Iterator<Long> targetUserIdIterator = targetUserIds.iterator();

                while(targetUserIdIterator.hasNext()) {
                    final Long tgtUid = targetUserIdIterator.next();
                    futureList.add(copyPool.submit(new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            try {
                                AbstractPermissionServiceImpl.this.copyUserPermission(sourceUserId, tgtUid, copyUserPerm, copyRole, copyBizRole, copyDisFunPerm, licAssignMsg);
                                return 1;
                            } catch (Exception e) {
                                AbstractPermissionServiceImpl.logger.warn("PermissionServiceImpl.copyUserPermission bat call error", e);
                                throw new KDBizException(e.getMessage());
                            } finally {
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }

                            }
                        }
                    }));
                }

                countDownLatch.await();
                // Caches are cleared once for the whole batch, on top of each copy's own clearing.
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
                Iterator<Future<Integer>> futureIterator = futureList.iterator();

                while(futureIterator.hasNext()) {
                    Future<Integer> future = futureIterator.next();
                    future.get();
                }

            } else {
                throw new KDBizException(ResManager.loadKDString("目标用户不能为空。", "AbstractPermissionServiceImpl_7", "bos-mservice-permission", new Object[0]));
            }
        } catch (Exception e) {
            logger.warn("PermissionServiceImpl.copyUserPermission bat error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    public List<String> getUserBizApps(Long pUserID) {
        // Builds a request with no app, no third value and the flag true.
        return this.getUserBizApps(new GetPermLevelHashReq(pUserID, null, null, true));
    }

    /**
     * Reads the user's app ids from UserAppCache and logs them; the span closes in the finally
     * block even on error.
     */
    public List<String> getUserBizApps(GetPermLevelHashReq req) {
        TraceSpan span = Tracer.create("Permission", "getUserBizApps");
        Throwable e = null;

        List<String> result;
        try {
            Long pUserID = req.getUserId();
            String appId = req.getAppId();
            span.addTag("userId", String.valueOf(pUserID));
            span.addTag("appId", StringUtils.isEmpty(appId) ? "" : appId);
            List<String> bizAppIdList = UserAppCache.getCache(req);
            logger.info("PermissionServiceImpl.getUserBizApps2, userId: {}, appId:{}, bizAppIdList:{}", new Object[]{pUserID, appId, null == bizAppIdList?" ":JSON.toJSONString(bizAppIdList)});
            result = bizAppIdList;
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    /**
     * Converts a possible app number to an app id before building the request; true only when the
     * result is ok.
     */
    public Boolean checkUserBizApp(Long userID, String bizAppID) {
        if (StringUtils.isNotEmpty(bizAppID)) {
            bizAppID = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
        }

        PermResult permResult = this.checkUserBizApp(new CheckUserBizAppReq(userID, bizAppID));
        return permResult.isOk() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Super users pass. Otherwise an extension app is mapped to its original app, and the user
     * passes when that id is in their app list or in the gray-strategy app group of the request's
     * current user and account. The failure message names the app.
     */
    public PermResult checkUserBizApp(CheckUserBizAppReq req) {
        TraceSpan span = Tracer.create("Permission", "checkUserBizApp");
        Throwable e = null;

        try {
            logger.debug("[checkUserBizApp]入参,req:{} ", JSON.toJSONString(req));
            Long userID = req.getUserId();
            String bizAppID = req.getAppId();
            span.addTag("userId", String.valueOf(userID));
            span.addTag("bizAppID", bizAppID);
            if (SuperUserCache.isSuperUser(userID)) {
                return PermResult.ok();
            } else {
                String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
                Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(realAppId);
                String originAppId = extAppAndOrgnlAppRel.get(realAppId);
                if (StringUtils.isEmpty(originAppId)) {
                    // Without a mapped original app, the id as passed in is compared.
                    originAppId = bizAppID;
                }

                List<String> bizAppIdList = this.getUserBizApps(new GetPermLevelHashReq(userID, bizAppID, null, true));
                if (bizAppIdList != null && bizAppIdList.contains(originAppId)) {
                    return PermResult.ok();
                } else {
                    Map<String, String> map = GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(), RequestContext.get().getAccountId());
                    if (map.containsKey(originAppId)) {
                        return PermResult.ok();
                    } else {
                        AppInfo appInfo = AppHelper.getMetaAppInfo(bizAppID);
                        String appName = null == appInfo ? bizAppID : appInfo.getName().getLocaleValue();
                        return PermResult.fail(String.format(ResManager.loadKDString("无应用“%1$s”的权限。", "AbstractPermissionServiceImpl_8", "bos-mservice-permission", new Object[0]), appName));
                    }
                }
            }
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }
    }

    public boolean isSuperUser(long userId) {
        return PermCommonUtil.isSuperUser(userId);
    }

    @Deprecated
    public boolean isAdminUser(long userId) {
        // Reads the old-admin flag once and asks whether the user is an admin of any type.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return this.isAdminUserWithParaMap(userId, "", paraMap);
    }

    @Deprecated
    public boolean isAdminUser(long userId, String type) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return this.isAdminUserWithParaMap(userId, type, paraMap);
    }

    @Override
    public boolean isAdminUserWithParaMap(long userId, String type, Map<String, Object> paraMap) {
        TraceSpan span = Tracer.create("Permission", "isAdminUserWithParaMap");
        Throwable e = null;

        boolean result;
        try {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("type", type);
            boolean isAdminUser = false;
            String key = String.valueOf(userId);
            if (StringUtils.isEmpty(type)) {
                isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, paraMap);
            } else {
                isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, type, paraMap);
            }

            result = isAdminUser;
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    @Deprecated
    public boolean isAdminUser(long userId, AdminType adminType) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return this.isAdminUserWithParaMap(userId, adminType, paraMap);
    }

    @Override
    public boolean isAdminUserWithParaMap(long userId, AdminType adminType, Map<String, Object> paraMap) {
        TraceSpan span = Tracer.create("Permission", "isAdminUser");
        Throwable e = null;

        boolean result;
        try {
            span.addTag("userId", String.valueOf(userId));
            String adminTypeStr = null;
            if (adminType != null) {
                adminTypeStr = adminType.toString();
            } else {
                adminTypeStr = "";
            }

            span.addTag("adminType", adminTypeStr);
            boolean isAdminUser = false;
            String key = String.valueOf(userId);
            if (adminType == null) {
                isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, paraMap);
            } else {
                isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, adminType, paraMap);
            }

            result = isAdminUser;
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    public AdminType getAdminType(long userId) {
        TraceSpan span = Tracer.create("Permission", "getAdminType");
        Throwable e = null;

        AdminType result;
        try {
            span.addTag("userId", String.valueOf(userId));
            result = AdminUserCache.getAdminType(Long.toString(userId));
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    @Deprecated
    public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum) {
        TraceSpan span = Tracer.create("Permission", "getAllFieldControlRule_deprecated");
        Throwable e = null;

        Map<Long, FieldControlRule> result;
        try {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("entityNum", entityNum);
            // An empty app id is passed to FieldPermission.
            Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, "", entityNum);
            result = fcrMap;
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    @Deprecated
    public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
        TraceSpan span = Tracer.create("Permission", "getAllFieldControlRule");
        Throwable e = null;

        Map<Long, FieldControlRule> result;
        try {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", pAppId);
            span.addTag("entityNum", pEntityNum);
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            // The app is converted and resolved to the check app before the rules are read.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
            Map<Long, FieldControlRule> fcrMap = FieldPermission.getAllFieldControlRule(pUserId, checkPermAppId, pEntityNum);
            result = fcrMap;
        } catch (Throwable t) {
            e = t;
            throw t;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return result;
    }

    public FieldControlRule getFieldControlRule(GetFieldControlRulesReq req) {
        FieldControlRule fieldControlRule = FieldPermissionCache.getFieldControlRule(req);
        // The log step reads the unreadable fields, so it expects a non-null rule from
        // FieldPermissionCache.
        logger.info("AbstractPermissionServiceImpl.getFieldControlRule, userId: {}, appId: {}, entNum: {}, dimId: {}, canNotReadFields: {}", new Object[]{req.getUserId(), req.getAppId(), req.getEntNum(), req.getDimId(), null == fieldControlRule.getCanNotReadFields()? "":JSON.toJSONString(fieldControlRule.getCanNotReadFields())});
        return fieldControlRule;
    }

    @Override
    public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {

        RequestContext rc = RequestContext.get();
        // Results are memoized per thread under a key built from the account, the user asked for,
        // the app and the entity number, with no separators between the parts.
        String key = String.format("%s%s%s%s%s", "getFieldControlRules_", rc.getAccountId(), pUserId, pAppId, pEntityNum);

        // ThreadCache.get keeps the map the supplier builds for the key, so later calls on the
        // same thread reuse it. The rules are stored under a fixed name, and a null result leaves
        // the map empty, so get then returns null.
        Map<String, FieldControlRules> threadCacheMap = ThreadCache.get(key, () -> {
            Map<String, FieldControlRules> map = new HashMap<>(8);
            FieldControlRules fieldControlRulesNoThreadCache = getFieldControlRulesNoThreadCache(pUserId, pAppId, pEntityNum);
            if (null == fieldControlRulesNoThreadCache) {
                return map;
            }
            map.put("fieldControlRulesNoThreadCache", fieldControlRulesNoThreadCache);
            return map;
        });

        return threadCacheMap.get("fieldControlRulesNoThreadCache");
    }

    /**
     * Second layer: a shared cache keyed by user, app and entity holds the rules as JSON. A miss
     * computes them and writes them back only when the user has no timed grant, so users with
     * timed grants recompute on every miss.
     */
    private FieldControlRules getFieldControlRulesNoThreadCache(long pUserId, String pAppId, String pEntityNum) {
        String cacheType = CacheMrg.getType4FieldPerm();
        String cacheKey = "newGetFieldControlRules_" + pUserId + "_" + pAppId + "_" + pEntityNum;
        String cachedInfoStr = CacheMrg.getCache(cacheType, cacheKey);
        if (StringUtils.isEmpty(cachedInfoStr)) {
            FieldControlRules fieldControlRules = getFieldControlRulesNoCache(pUserId, pAppId, pEntityNum);
            if (!FunctionPermission.hasTimedGrant(pUserId)) {
                CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRules));
            }
            return fieldControlRules;
        }
        return SerializationUtils.fromJsonString(cachedInfoStr, FieldControlRules.class);
    }

    /**
     * Resolves the check-permission app through the extension-app map and the form's original app,
     * then reads the rules. Any exception is logged and gives an empty FieldControlRules.
     */
    private FieldControlRules getFieldControlRulesNoCache(long pUserId, String pAppId, String pEntityNum) {
        try {
            try (TraceSpan span = Tracer.create("Permission", "getFieldControlRules")) {
                span.addTag("userId", String.valueOf(pUserId));
                span.addTag("appId", pAppId);
                span.addTag("entityNum", pEntityNum);

                String appIdFromSuspectedAppNum = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

                //查询拓展应用及其原始应用权限存储结构数据
                Set<String> extAppIds = new HashSet<>(1);
                // An empty id set is passed, and the map it returns feeds both parameter maps
                // below.
                Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(extAppIds);

                Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
                extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(pEntityNum));
                extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

                // 判断该实体对应的appid与传入appid是否相同，若不相同，则需要转换后执行权限过滤
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("entOriAppIdMap", entOriAppIdMap);
                paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                String checkPermAppId = PermCommonUtil.getCheckPermAppId(appIdFromSuspectedAppNum, pEntityNum, paramMap);

                return FieldPermission.getFieldControlRules(pUserId, checkPermAppId, pEntityNum);
            }
        }
        catch (Exception e) {
            logger.warn("[getFieldControlRulesNoCache]获取用户字段权限配置异常", e);
            return new FieldControlRules();
        }

    }

    @Override
    public PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        // A null request is replaced by an empty one, so tracing and the fallback can read it.
        if (null == req) {
            req = new FieldControlRules2RuleReq();
        }
        try {
            try (TraceSpan span = Tracer.create("Permission", "fieldControlRules2RuleMap")) {
                span.addTag("mainOrg", req.getMainOrg());
                span.addTag("dimension", req.getDimension());
                span.addTag("dataDimensionField", req.getDataDimensionField());
                return FieldPermissionCache.fieldControlRules2RuleMap(req);
            }
        }
        catch (Exception e) {
            // On failure every row with a primary key gets an empty rule, with no unreadable or
            // unwritable fields, returned with code -1 so callers still get one entry per row.
            String reqStr = SerializationUtils.toJsonString(req);
            logger.warn("PermissionServiceImpl.fieldControlRules2RuleMap error, reqStr: {}", reqStr, e);

            Map<String, FieldControlRule> map = new HashMap<>(8);
            DynamicObjectCollection doc = req.getDoc();
            if (null == doc || doc.isEmpty()) {
                // With no rows, the error result carries an empty map.
                return new PermRes(-1, "error", map);
            }

            FieldControlRule fieldControlRule = null;
            for (DynamicObject dyn : doc) {
                Object pkValue = dyn.getPkValue();
                if (null == pkValue) {
                    continue;
                }

                fieldControlRule = new FieldControlRule();
                fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
                fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
                fieldControlRule.setCanNotReadFields(new HashSet<>());
                fieldControlRule.setCanNotWriteFields(new HashSet<>());
                map.put(String.valueOf(pkValue), fieldControlRule);
            }

            return new PermRes(-1, "error", map);
        }
    }

    @Override
    public List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
        try (TraceSpan span = Tracer.create("Permission", "getAllNoPermMenuIdsByAppId")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            // Asks the batch lookup with a one-app set and unwraps that app's menu ids; missing
            // entries give an empty list.
            Map<String, Set<String>> userNoPermMenuByBatchApp = this.getUserNoPermMenuByBatchApp(userId, Sets.newHashSet(appId));

            if (null == userNoPermMenuByBatchApp || userNoPermMenuByBatchApp.isEmpty()) {
                return new ArrayList<>(1);
            }

            Set<String> menuIdSet = userNoPermMenuByBatchApp.get(appId);
            if (null == menuIdSet || menuIdSet.isEmpty()) {
                return new ArrayList<>(1);
            }

            return new ArrayList<>(menuIdSet);
        }
    }

    /**
     * 获取多个子系统下无权限的用户的无权限菜单ID
     *
     * @param userId       用户ID
     * @param appIdSet     子系统ID
     */
    public Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {
        try (TraceSpan span = Tracer.create("Permission", "getUserNoPermMenuByBatchApp")) {
            // An empty or null set is traced as an empty string.
            String appIdSetStr = CollectionUtils.isEmpty(appIdSet) ? "" : JSON.toJSONString(appIdSet);
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appIdSetStr);
            Map<String, Set<String>> map = UserMenuService.getUserNoPermMenuByBatchApp(userId, appIdSet);
            logger.debug("[getUserNoPermMenuByBatchApp]批量应用获取用户无权菜单 userId={}, appIdSet={}, noPermMenu={}",
                        userId, appIdSetStr, CollectionUtils.isEmpty(map) ? "" : JSON.toJSONString(map));
            return map;
        }
    }

    ////////////////////////////////// 控制台角色分配处理 添加参数dimType ///////////////////////////////////
    // 设置默认值 dimType=bos_org 表示： 用户不从其他维度添加(添加组织)

    /**
     * 角色分配组织用户 or 角色反分配组织用户
     * @param roleId 角色ID：参数为主键ID
     * @param assignInfo Map<组织ID,List<用户ID>>
     * @param orgInfo Map<用户ID,是否新增>
     * @param ifAdd true:分配; false:反分配
     */
    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd){
        // Dimension type bos_org.
        return roleAssignOrgUser(roleId, "bos_org", assignInfo, orgInfo, ifAdd);
    }

    /**
     * 角色分配组织用户 or 角色反分配组织用户
     * @param roleId 角色ID：参数为主键ID
     * @param dimType 维度类型
     * @param assignInfo Map<实体维度ID,List<用户ID>>
     * @param dimObjInfo Map<用户ID,是否新增>
     * @param ifAdd true:分配; false:反分配
     */
    @Override
    public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd){
        // Adds go to the bundle method with the sub-org map; removals need only the pairs.
        if(ifAdd){
            return roleBundleOrgUser(roleId, dimType, assignInfo, dimObjInfo);
        }else{
            return roleUnbundleOrgUser(roleId, dimType, assignInfo);
        }
    }

    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
        // Adds keep the Object[] rows of user id and optional start and end time. Removals keep
        // only the user id at index 0.
        if(ifAdd){
            return roleBundleOrgUser(roleId, assignInfo, dimType, dimObjInfo);
        }
        //List对象转换
        Map<Long, List<Long>> newAssignInfo = new HashMap<>(assignInfo.size());
        for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            Long orgId = entry.getKey();
            List<Object[]> userInfos = entry.getValue();
            List<Long> list = new ArrayList<>(8);
            for (Object[] userInfo : userInfos) {
                list.add((Long)userInfo[0]);
            }
            newAssignInfo.put(orgId, list);
        }
        return roleUnbundleOrgUser(roleId, dimType, newAssignInfo);
    }

    @Deprecated
    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
        // source and bizRoleId are not passed on.
        return roleAssignOrgUser(roleId, assignInfo, orgInfo, ifAdd);
    }

    @Deprecated
    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return roleAssignOrgUser(roleId, assignInfo, dimType, dimObjInfo, ifAdd);
    }

    @Deprecated
    @Override
    public boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return roleAssignOrgUser(roleId, dimType, assignInfo, dimObjInfo, ifAdd);
    }

    /**
     * 角色分配用户组织 or 角色反分配用户组织
     * @param roleId 角色ID：参数为主键ID
     * @param dimType 维度类型
     * @param assignInfo Map<用户ID,List<实体维度ID>>
     * @param dimObjInfo Map<用户ID,是否新增>
     * @param ifAdd true:分配; false:反分配
     */
    @Override
    public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd){
        // Adds use the sub-org map; removals need only the pairs.
        if(ifAdd){
            return roleBundleUserOrg(roleId, dimType, assignInfo, dimObjInfo);
        }else{
            return roleUnbundleUserOrg(roleId, dimType, assignInfo);
        }
    }

    @Override
    public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
        // Adds keep the Object[] rows; removals keep only the org id at index 0.
        if(ifAdd){
            return roleBundleUserOrg(roleId, assignInfo, dimType, dimObjInfo);
        }
        //List对象转换
        Map<Long, List<Long>> newAssignInfo = new HashMap<>(assignInfo.size());
        for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            Long userId = entry.getKey();
            List<Object[]> orgInfos = entry.getValue();
            List<Long> list = new ArrayList<>(8);
            for (Object[] orgInfo : orgInfos) {
                list.add((Long)orgInfo[0]);
            }
            newAssignInfo.put(userId, list);
        }
        return roleUnbundleUserOrg(roleId, dimType, newAssignInfo);
    }

    // 角色分配用户组织 or 角色反分配用户组织
    @Override
    public boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd) {
        return roleAssignUserOrg(roleId, "bos_org", assignInfo, orgInfo, ifAdd);
    }

    @Deprecated
    @Override
    public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return roleAssignUserOrg(roleId, assignInfo, dimType, dimObjInfo, ifAdd);
    }

    @Deprecated
    @Override
    public boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return roleAssignUserOrg(roleId, dimType, assignInfo, dimObjInfo, ifAdd);
    }

    /**
     * 用户分配角色 or 用户反分配角色
     *
     * @param userId      用户ID：参数为主键ID
     *                    用户id只有一个所以不用在传入字典，造成数据过多
     * @param assignInfo  Map<组织ID,List<角色ID>>
     * @param orgInfo     Map<角色ID,是否新增 false:表示此角色分配的用户属于子组织的用户>
     * @param ifAdd       true:分配; false:反分配
     */
    // 基于功能组织的
    @Override
    public boolean userAssignRole(Long userId, Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo,
                                  boolean ifAdd) {
        if (ifAdd) {
            // Dimension type bos_org.
            return userBundleRole(userId, "bos_org",assignInfo, orgInfo);
        }
        return userUnbundleRole(userId, "bos_org", assignInfo);
    }

    /**
     * 用户分配角色 or 用户反分配角色
     *
     * @param userId      用户ID：参数为主键ID
     * @param dimType     维度类型
     * @param assignInfo  Map<组织ID,List<角色ID>>
     * @param dimObjInfo  Map<角色ID,是否新增 false:表示此角色分配的用户属于子组织的用户>
     * @param ifAdd       true:分配; false:反分配
     */
    @Override
    public boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo,boolean ifAdd){
        if(ifAdd){
            return userBundleRole(userId, dimType,assignInfo, dimObjInfo);
        }
        return userUnbundleRole(userId, dimType,assignInfo);

    }

    @Override
    public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
        if(ifAdd){
            return userBundleRole(userId, assignInfo, dimType,dimObjInfo);
        }
        //List对象转换
        Map<Long, List<String>> newAssignInfo = new HashMap<>();
        for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            Long orgId = entry.getKey();
            List<Object[]> roleInfos = entry.getValue();
            List<String> list = new ArrayList<>();
            for (Object[] roleInfo : roleInfos) {
                list.add((String)roleInfo[0]);
            }
            // Removals drop orgs whose role list ends up empty.
            if (!list.isEmpty()) {
                newAssignInfo.put(orgId, list);
            }
        }
        return userUnbundleRole(userId, dimType, newAssignInfo);
    }

    @Deprecated
    @Override
    public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
        return userAssignRole(userId, assignInfo, dimType, orgInfo, ifAdd);
    }

    @Deprecated
    @Override
    public boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return userAssignRole(userId, dimType, assignInfo, dimObjInfo, ifAdd);
    }

    ///////////////////////////// 控制台角色分配处理 添加参数dimType 结束 ///////////////////////////////////

    /**
     * 角色反分配组织用户
     *
     * @param roleId 角色ID：参数为主键ID
     * @param unbundleInfo Map<组织ID,List<用户ID>>
     */
    private boolean roleUnbundleOrgUser(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {
        // Deletes perm_userrole rows for each org and user pair of the role in the suitable
        // dimension type, then clears all permission caches and, when change notices are on, the
        // form rights of the affected users. An empty map, or any exception, returns false.
        try {
            // This builds one OR over (role = roleId AND org = orgId AND user = userId AND dimtype) per pair.
            // For example, {o1:[u1,u2]} gives two terms.
            QFilter newFilter = null;
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                Long orgId = entry.getKey();
                List<Long> valueList = entry.getValue();
                for (Long userId : valueList) {
                    QFilter qfilter = new QFilter("role", "=", roleId)

                            .and(new QFilter("org", "=", orgId))
                            .and(new QFilter("user", "=", userId))
                            .and(new QFilter("dimtype", "=", PermCommonUtil.getSuitableDimType(dimType)[1]));
                    if (newFilter == null) {
                        newFilter = qfilter;
                    } else {
                        newFilter = newFilter.or(qfilter);
                    }
                }
            }
            // No pairs means no filter and nothing deleted.
            if (newFilter == null) {
                return false;
            }
            // Only perm_userrole rows matching an exact role, org, user and dimension type are removed.
            DeleteServiceHelper.delete("perm_userrole", new QFilter[] { newFilter });
            // Users are gathered from the map, not from the deleted rows.
            Set<Long> forClearCacheUserIds = new HashSet<Long>();
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                List<Long> userIds = entry.getValue();
                for (Long userId : userIds) {
                    forClearCacheUserIds.add(userId);
                }
            }
            PermissionServiceHelper.clearAllCache();
            // A notice failure is only logged, so the unbundle still reports success.
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
                } catch (Exception ex) {
                    logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
                }
            }
            return true;
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
            return false;
        }
    }


    /**
     * 角色反分配用户组织
     * @param roleId 角色ID：参数为主键ID
     * @param unbundleInfo Map<用户ID,List<组织ID>>
     */
    private boolean roleUnbundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {

        // 转换调整为：Map<组织ID,List<用户ID>>
        boolean result = false;
        // Inverts user to orgs into org to users. For example {u1:[o1,o2]} becomes {o1:[u1],
        // o2:[u1]}.
        try {
            Map<Long, List<Long>> unbundleInfoForOrg = new HashMap<>();
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                Long userId = entry.getKey();
                List<Long> orgIds = entry.getValue();
                for (Long orgId : orgIds) {
                    unbundleInfoForOrg.computeIfAbsent(orgId, k -> new ArrayList<>()).add(userId);
                }
            }
            result = roleUnbundleOrgUser(roleId, dimType, unbundleInfoForOrg);
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
        }
        return result;
    }


   /**
    * Groups the roles to remove as role to org to [userId] and unbundles role by role inside one
    * required transaction. For example {o1:[r1,r2]} gives r1:{o1:[u]} and r2:{o1:[u]}.
    */
   private boolean userUnbundleRole(Long userId, String dimType, Map<Long, List<String>> unbundleInfo) {
      boolean result = true;
      Map<String, Map<Long, List<Long>>> roleUnbundleOrgUserMap = new HashMap<>();

      try (TXHandle txHandle = TX.required()) {
         try {
            for(Entry<Long, List<String>> entry : unbundleInfo.entrySet()) {
               Long dimObjId = entry.getKey();
               List<String> roleIds = entry.getValue();

               for(String roleId : roleIds) {
                  roleUnbundleOrgUserMap.computeIfAbsent(roleId, key -> new HashMap<>()).computeIfAbsent(dimObjId, key -> new ArrayList<>()).add(userId);
               }
            }

            for(Entry<String, Map<Long, List<Long>>> entry : roleUnbundleOrgUserMap.entrySet()) {
               String roleId = entry.getKey();
               Map<Long, List<Long>> orgUserMap = entry.getValue();
               // Once a role fails, the && short-circuits, later roles are not attempted, and
               // result stays false.
               result = result && this.roleUnbundleOrgUser(roleId, dimType, orgUserMap);
            }
         } catch (Exception e) {
            // An exception marks the transaction for rollback and makes the method report false.
            txHandle.markRollback();
            logger.warn(e.getLocalizedMessage());
            result = false;
         }
      } finally {
         // on failure, clear the permission caches of all affected users
         if (!result) {
            // The affected users are gathered from the grouped map built before the failure.
            Set<Long> forClearCacheUserIds = new HashSet<>();

            for(Entry<String, Map<Long, List<Long>>> entry : roleUnbundleOrgUserMap.entrySet()) {
               Map<Long, List<Long>> orgUserMap = entry.getValue();

               for(Entry<Long, List<Long>> subEntry : orgUserMap.entrySet()) {
                  List<Long> userIds = subEntry.getValue();

                  for(Long tempUserId : userIds) {
                     forClearCacheUserIds.add(tempUserId);
                  }
               }
            }

            // Clears the app, menu, dimension object, field, data permission and data rule caches,
            // the login orgs of the affected users, and the general-role function cache.
            UserAppCache.removeUserAppCache();
            UserMenuCache.removeUserMenuAllCache();
            UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
            UserHasPermDimObjCache.removeAllCache();
            FieldPermissionCache.removeAllCache();
            DataPermissionCache.removeAllCache();
            DataRuleCache.removeAllCache();
            CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
               try {
                  FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
               } catch (Exception ex) {
                  logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
               }
            }
         }

      }

      return result;
   }

   /**
    * Saves perm_userrole rows for the role. Existing rows matching org, user and, when given,
    * start and end times get includesuborg updated; other pairs become new rows with source "2"
    * and no business role. Returns false when the role does not exist or saving fails.
    */
   private boolean roleBundleOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo) {
      // DIM_ORG and DIM_BCM_MODEL are mapped to bos_org and bcm_model before the stored dimension
      // type is taken from PermCommonUtil's second element.
      if (dimType.equals("DIM_ORG")) {
         dimType = "bos_org";
      } else if (dimType.equals("DIM_BCM_MODEL")) {
         dimType = "bcm_model";
      }

      String[] arr = PermCommonUtil.getSuitableDimType(dimType, true);
      dimType = arr[1];
      DynamicObject roleObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
      if (roleObj == null) {
         return false;
      } else {
         // With no sub-org map, every org defaults to false.
         if (dimObjInfo == null) {
            dimObjInfo = new HashMap<>();
         }

         try {
            String selectedField = "id" + "," + "org" + "," + "user" + "," + "dimtype" + "," + "source" + "," + "bizroleid" + "," + "includesuborg" + "," + "starttime" + "," + "endtime";
            QFilter[] arrQf = new QFilter[]{new QFilter("role", "=", roleId), new QFilter("dimtype", "=", dimType)};
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole", selectedField, arrQf);
            List<DynamicObject> forInsertObjs = new ArrayList<>();
            List<DynamicObject> forUpdateObjs = new ArrayList<>();
            boolean ifFound;
            // Existing rows of this role and dimension type are loaded once and scanned for each
            // incoming pair.
            if (arrDObj != null && arrDObj.length != 0) {
               for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                  Long orgId = entry.getKey();
                  Boolean includeSubOrg = dimObjInfo.get(orgId);
                  if (includeSubOrg == null) {
                     includeSubOrg = Boolean.FALSE;
                  }

                  List<Object[]> userInfos = entry.getValue();

                  for(Object[] userInfo : userInfos) {
                     ifFound = false;

                     // an existing assignment matches on org, user and, when given, the validity period
                     for(DynamicObject dObj : arrDObj) {
                        Long tempOrgId = dObj.getLong("org.id");
                        Long tempUserId = dObj.getLong("user.id");
                        Date startTime = dObj.getDate("starttime");
                        Date endTime = dObj.getDate("endtime");
                        // A one-element info matches on org and user only, and a three-element
                        // info also needs equal start and end times; a two-element info never
                        // matches an existing row.
                        if (tempOrgId.equals(orgId) && tempUserId.equals(userInfo[0]) && (userInfo.length == 1 || userInfo.length > 2 && Objects.equals(startTime, userInfo[1]) && Objects.equals(endTime, userInfo[2]))) {
                           dObj.set("includesuborg", includeSubOrg);
                           forUpdateObjs.add(dObj);
                           ifFound = true;
                           break;
                        }
                     }

                     // Pairs with no matching row become new assignments.
                     if (!ifFound) {
                        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                        newDObj.set("org", orgId);
                        newDObj.set("user", userInfo[0]);
                        newDObj.set("role", roleId);
                        newDObj.set("includesuborg", includeSubOrg);
                        newDObj.set("dimtype", dimType);
                        newDObj.set("source", "2");
                        newDObj.set("bizroleid", 0L);
                        // Start and end times are set only when present and non-null.
                        if (userInfo.length > 1 && userInfo[1] != null) {
                           newDObj.set("starttime", userInfo[1]);
                        }

                        if (userInfo.length > 2 && userInfo[2] != null) {
                           newDObj.set("endtime", userInfo[2]);
                        }

                        forInsertObjs.add(newDObj);
                     }
                  }
               }
            } else {
               // With no existing rows, every pair is inserted.
               for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                  Long orgId = entry.getKey();
                  Boolean includeSubOrg = dimObjInfo.get(orgId);
                  if (includeSubOrg == null) {
                     includeSubOrg = Boolean.FALSE;
                  }

                  List<Object[]> userInfos = entry.getValue();

                  for(Object[] userInfo : userInfos) {
                     DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                     newDObj.set("org", orgId);
                     newDObj.set("user", userInfo[0]);
                     newDObj.set("role", roleId);
                     newDObj.set("includesuborg", includeSubOrg);
                     newDObj.set("dimtype", dimType);
                     newDObj.set("source", "2");
                     newDObj.set("bizroleid", 0L);
                     // Here times are copied for infos of length three or more, even when null.
                     if (userInfo.length > 2) {
                        newDObj.set("starttime", userInfo[1]);
                        newDObj.set("endtime", userInfo[2]);
                     }

                     forInsertObjs.add(newDObj);
                  }
               }
            }

            // Inserts and updates are saved in separate batches.
            SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(forUpdateObjs.toArray(new DynamicObject[0]));
            Set<Long> forClearCacheUserIds = new HashSet<>();

            for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
               List<Object[]> userInfos = entry.getValue();

               for(Object[] userInfo : userInfos) {
                  // The user id at index 0 is cast to Long, so infos must carry Long user ids.
                  forClearCacheUserIds.add((Long)userInfo[0]);
               }
            }

            // Cache clearing follows the saves, so later checks read the new rows.
            PermissionServiceHelper.clearAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
               try {
                  FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
               } catch (Exception ex) {
                  logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
               }
            }

            return true;
         } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
            return false;
         }
      }
   }

   /**
    * Wraps each user id as a one-element info, so no validity period is set. An empty map returns
    * false.
    */
   private boolean roleBundleOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo) {
      Map<Long, List<Object[]>> newAssignInfo = new HashMap<>();
      if (assignInfo.isEmpty()) {
         return false;
      } else {
         for(Entry<Long, List<Long>> entry : assignInfo.entrySet()) {
            List<Object[]> newUserInfos = new ArrayList<>(8);
            Long orgId = entry.getKey();
            List<Long> userInfos = entry.getValue();

            for(Long userId : userInfos) {
               newUserInfos.add(new Object[]{userId});
            }

            newAssignInfo.put(orgId, newUserInfos);
         }

         return this.roleBundleOrgUser(roleId, newAssignInfo, dimType, dimObjInfo);
      }
   }

   /**
    * Keys here are user ids and values org ids, as roleAssignUserOrg passes them. Each org id
    * becomes a one-element info, which the next overload regroups by org.
    */
   private boolean roleBundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo) {
      Map<Long, List<Object[]>> newAssignInfo = new HashMap<>();
      if (assignInfo.isEmpty()) {
         return false;
      } else {
         for(Entry<Long, List<Long>> entry : assignInfo.entrySet()) {
            List<Object[]> newUserInfos = new ArrayList<>(8);
            Long orgId = entry.getKey();
            List<Long> userInfos = entry.getValue();

            for(Long userId : userInfos) {
               newUserInfos.add(new Object[]{userId});
            }

            newAssignInfo.put(orgId, newUserInfos);
         }

         return this.roleBundleUserOrg(roleId, newAssignInfo, dimType, orgInfo);
      }
   }

   /**
    * Turns user to [org info] into org to [user info], keeping start and end times from
    * three-element infos. For example {u1:[[o1]], u2:[[o1,s,e]]} becomes {o1:[[u1],[u2,s,e]]}.
    */
   private boolean roleBundleUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo) {
      boolean result = false;

      try {
         // regroup user -> orgs into org -> users
         Map<Long, List<Object[]>> assignInfoForOrg = new HashMap<>();

         for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            Long userId = entry.getKey();
            List<Object[]> orgInfos = entry.getValue();

            for(Object[] orgObj : orgInfos) {
               if (orgObj.length == 1) {
                  assignInfoForOrg.computeIfAbsent((Long)orgObj[0], key -> new ArrayList<>()).add(new Object[]{userId});
               } else {
                  assignInfoForOrg.computeIfAbsent((Long)orgObj[0], key -> new ArrayList<>()).add(new Object[]{userId, orgObj[1], orgObj[2]});
               }
            }
         }

         result = this.roleBundleOrgUser(roleId, assignInfoForOrg, dimType, orgInfo);
         return result;
      } catch (Exception e) {
         logger.warn(e.getLocalizedMessage());
         return false;
      }
   }

   /**
    * Wraps each role id as a one-element info with no validity period. An empty map returns false.
    */
   private boolean userBundleRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo) {
      Map<Long, List<Object[]>> newAssignInfo = new HashMap<>();
      if (assignInfo.isEmpty()) {
         return false;
      } else {
         for(Entry<Long, List<String>> entry : assignInfo.entrySet()) {
            List<Object[]> newRoleInfos = new ArrayList<>(10);
            Long orgId = entry.getKey();
            List<String> roleInfos = entry.getValue();

            for(String roleInfo : roleInfos) {
               newRoleInfos.add(new Object[]{roleInfo});
            }

            newAssignInfo.put(orgId, newRoleInfos);
         }

         return this.userBundleRole(userId, newAssignInfo, dimType, dimObjInfo);
      }
   }

   /**
    * Regroups dimension object to [role info] into role to dimension object to [user info] and
    * bundles role by role within one required transaction. A failure marks rollback and clears the
    * user-role caches.
    */
   private boolean userBundleRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo) {
      boolean result = true;
      Map<String, Map<Long, List<Object[]>>> roleAssignOrgUserMap = new HashMap<>();

      try (TXHandle txHandle = TX.required()) {
         try {
            for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
               Long dimObjId = entry.getKey();
               List<Object[]> roleInfos = entry.getValue();

               for(Object[] roleInfo : roleInfos) {
                  if (roleInfo.length == 1) {
                     roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], key -> new HashMap<>()).computeIfAbsent(dimObjId, key -> new ArrayList<>()).add(new Object[]{userId});
                  } else {
                     roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], key -> new HashMap<>()).computeIfAbsent(dimObjId, key -> new ArrayList<>()).add(new Object[]{userId, roleInfo[1], roleInfo[2]});
                  }
               }
            }

            for(Entry<String, Map<Long, List<Object[]>>> entry : roleAssignOrgUserMap.entrySet()) {
               String roleId = entry.getKey();
               Map<Long, List<Object[]>> dimUserMap = entry.getValue();
               // Once a role fails, the && short-circuits and the remaining roles are skipped.
               result = result && this.roleBundleOrgUser(roleId, dimUserMap, dimType, dimObjInfo);
            }
         } catch (Exception e) {
            txHandle.markRollback();
            logger.warn(e.getLocalizedMessage());
            result = false;
         }
      } finally {
         if (!result) {
            this.clearUserRoleCache();
         }

      }

      return result;
   }

   /**
    * Validates each param, requiring non-zero user and org ids and marking failures on the param
    * itself, and groups them as user to org to param. It then updates the in-charge flag on the
    * users' positions and passes the changed params to modifyYzjUserAsOrgAdmin.
    */
   public void modifyUserAsOrgAdmin(List<AdminParam> paramList) {
      if (paramList != null && !paramList.isEmpty()) {
         int count = paramList.size();
         List<Long> orgIds = new ArrayList<>(count);
         List<Long> userIds = new ArrayList<>(count);
         Map<Long, Map<Long, AdminParam>> adminMap = new HashMap<>(count);

         for(AdminParam param : paramList) {
            long userId = param.getUserId();
            if (userId == 0L) {
               param.setSuccess(false);
               param.setMsg(ResManager.loadKDString("人员ID不能为空", "AbstractPermissionServiceImpl_9",
                  "bos-mservice-permission", new Object[0]));
            } else {
               // The user id is collected even when the org id then fails, so that user's record
               // is still loaded.
               userIds.add(userId);
               long orgId = param.getOrgId();
               if (orgId == 0L) {
                  param.setSuccess(false);
                  param.setMsg(ResManager.loadKDString("组织ID不能为空", "AbstractPermissionServiceImpl_10",
                     "bos-mservice-permission", new Object[0]));
               } else {
                  orgIds.add(orgId);
                  // A repeated user and org pair keeps only the last param.
                  Map<Long, AdminParam> orgMap = adminMap.get(userId);
                  if (orgMap == null) {
                     orgMap = new HashMap<>();
                  }

                  orgMap.put(orgId, param);
                  adminMap.put(userId, orgMap);
               }
            }
         }

         if (!adminMap.isEmpty()) {
            Map<Long, String> userMap = new HashMap<>();
            List<AdminParam> editUserList = new ArrayList<>();
            // editUserList and userMap are filled by saveUserAsOrgAdmin and then read by
            // modifyYzjUserAsOrgAdmin, so this order is needed.
            this.saveUserAsOrgAdmin(editUserList, adminMap, userMap, userIds);
            this.modifyYzjUserAsOrgAdmin(editUserList, orgIds, userMap);
         }
      }
   }

	/**
	 * Loads the users with their position entries. Disabled users fail every param. For enabled
	 * users, each position whose department is a requested org is matched and its in-charge flag
	 * is set to the param's value when different; users with a change are saved and their history
	 * recorded. Params without a matching position are then marked failed.
	 */
	private void saveUserAsOrgAdmin(List<AdminParam> editUserList, Map<Long, Map<Long, AdminParam>> adminMap,
			Map<Long, String> userMap, List<Long> userIds) {

		String selectProperties = "id,name,useropenid,enable,entryentity.isincharge,entryentity.dpt";
		QFilter idFilter = new QFilter("id", "in", userIds);
		QFilter[] filters = new QFilter[] { idFilter };

		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
		if (userArr == null || userArr.length == 0) {
			return;
		}

		List<Long> changeUserList = new ArrayList<>();
		Map<Long, Map<Long, AdminParam>> existsMap = new HashMap<>();
		for (DynamicObject user : userArr) {
			long userId = user.getLong("id");
			// A loaded user absent from adminMap gets an empty map and so has no matches.
			Map<Long, AdminParam> orgMap = adminMap.getOrDefault(userId, Collections.emptyMap());
			if (!user.getBoolean("enable")) {
				String msg = String.format(ResManager.loadKDString("人员(%s)已被禁用",
						"AbstractPermissionServiceImpl_11", "bos-mservice-permission"), user.getString("name"));
				for (Entry<Long, AdminParam> entry : orgMap.entrySet()) {
					AdminParam param = entry.getValue();
					param.setSuccess(false);
					param.setMsg(msg);
				}
				continue;
			}
			// The open id is kept for the later sync call.
			userMap.put(userId, user.getString("useropenid"));

			DynamicObjectCollection posCol = user.getDynamicObjectCollection("entryentity");
			if (posCol != null && !posCol.isEmpty()) {
				for (DynamicObject pos : posCol) {
					DynamicObject org = pos.getDynamicObject("dpt");
					if (org == null) {
						continue;
					}
					long orgId = org.getLong("id");
					if (orgMap.containsKey(orgId)) {
						AdminParam param = orgMap.get(orgId);
						Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
						if (existsOrgMap == null) {
							existsOrgMap = new HashMap<>();
						}
						existsOrgMap.put(orgId, param);
						existsMap.put(userId, existsOrgMap);

						// Only a real change is saved and forwarded. A param already in the
						// requested state counts as matched but is not synced.
						if (param.isAdmin() != pos.getBoolean("isincharge")) {
							pos.set("isincharge", param.isAdmin());
							changeUserList.add(userId);
							editUserList.add(param);
						}
					}
				}
			}
		}
		if (!changeUserList.isEmpty()) {
			// All loaded users are saved, not only the changed ones.
			SaveServiceHelper.save(userArr);
			UserHistoryUtils.saveUserHistory(changeUserList);
		}

		/* 检查入参中人员和组织是否正确 */
		for (Entry<Long, Map<Long, AdminParam>> entry : adminMap.entrySet()) {
			long userId = entry.getKey();
			Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
			// A user with no matched position gets the user-not-found message on all its params.
			if (existsOrgMap == null) {
				for (Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
					AdminParam param = orgEntry.getValue();
					param.setSuccess(false);
					param.setMsg(ResManager.loadKDString("人员不存在，请重新设置人员内码",
							"AbstractPermissionServiceImpl_12", "bos-mservice-permission"));
				}
				continue;
			}
			for (Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
				long orgId = orgEntry.getKey();
				// An org among the user's matched positions keeps the param as set above.
				if (existsOrgMap.containsKey(orgId)) {
					continue;
				}
				AdminParam param = orgEntry.getValue();
				param.setSuccess(false);
				param.setMsg(ResManager.loadKDString("人员不在该组织下，请重新设置组织内码",
						"AbstractPermissionServiceImpl_13", "bos-mservice-permission"));
			}
		}
	}

	/**
	 * Runs only when the service's sync mode is 3. Each successful param needs the org's full
	 * name; admins are added and non-admins removed, in two batch calls with deletes first.
	 */
	private void modifyYzjUserAsOrgAdmin(List<AdminParam> paramList, List<Long> orgIds, Map<Long, String> userMap) {
		if (paramList == null || paramList.isEmpty()) {
			return;
		}
		IYzjUserService yzjService = YzjServiceFactory.getUserService();
		YzjConfig yzjConfig = yzjService.getConfig();
		if (3 != yzjConfig.getSyncMode()) { // 仅同步模式为3时调用接口
			return;
		}
		// Full names are fetched once for every requested org.
		Map<Long, String> fullNameMap = OrgViewUtils.getOrgYzjFullname(orgIds);

		List<YzjUserModel> addList = new ArrayList<>();
		List<YzjUserModel> deleteList = new ArrayList<>();
		for (AdminParam param : paramList) {
			if (!param.isSuccess()) {
				continue;
			}
			long orgId = param.getOrgId();
			String orgFullName = fullNameMap.get(orgId);
			// A blank full name fails the param, which is then left out of both batches.
			if (StringUtils.isBlank(orgFullName)) {
				param.setSuccess(false);
				param.setMsg(ResManager.loadKDString("组织长名称查找失败。", "AbstractPermissionServiceImpl_14",
						"bos-mservice-permission"));
				continue;
			}
			YzjUserModel userModel = new YzjUserModel();
			userModel.setOpenId(userMap.get(param.getUserId()));
			userModel.setDepartmentID(orgId);
			userModel.setDepartment(orgFullName);
			if (param.isAdmin()) {
				addList.add(userModel);
			} else {
				deleteList.add(userModel);
			}
		}
		yzjService.deleteOrgAdmin(deleteList);
		yzjService.addOrgAdmin(addList);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove) {
		// Sub-orgs are not included.
		return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove, boolean isIncludeSub, String source, Long bizRoleId) {
		return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove, String source, Long bizRoleId) {
		return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove, boolean isIncludeSub) {
		// Adds or removes direct function grants of one user on one dimension object. Adding is
		// incremental: the existing perm_userperm header, or a new one, gets entry rows only for
		// items not yet present for that app and entity. Removing deletes manual entry rows and
		// then headers left empty. User caches are cleared afterwards; null or empty inputs return
		// false.
		if (userId == null || StringUtils.isEmpty(dimType) || dimObjId == null || appEntityPermItemMap == null
				|| appEntityPermItemMap.size() == 0)
			return false;

		// Both forms from getSuitableDimType are used to find headers; the second is the one
		// written on new entries.
		String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
		List<String> dimTypes = new ArrayList<String>();
		dimTypes.add(dimTypeInfo[0]);
		dimTypes.add(dimTypeInfo[1]);
		String detailDimType = dimTypeInfo[1];
		if (addOrRemove) {
			// 新增
			// 取得原本的也有的记录，权限是增量方式
			DynamicObject[] old = BusinessDataServiceHelper.load("perm_userperm", "id",
					new QFilter[] { new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
							new QFilter("user", "=", userId) });

			DynamicObject userPermObj = null;
			Long dUserId = 0l;
			Long dDimId = 0l;
			Boolean dInclude = false;

			// Only the first existing header is used. Its user, dimension and sub-org flag are
			// copied to the new entries, so isIncludeSub has no effect on an existing header.
			if (old != null && old.length > 0) {
				String id = old[0].getString("id");
				userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
				dUserId = userPermObj.getLong("user_id");
				dDimId = userPermObj.getLong("org_id");
				dInclude = userPermObj.getBoolean("includesuborg");
			} else {
				userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
				userPermObj.set("org", dimObjId);
				userPermObj.set("user", userId);
				userPermObj.set("dimtype", dimTypeInfo[0]);
				userPermObj.set("includesuborg", isIncludeSub);

				dUserId = userId;
				dDimId = dimObjId;
				dInclude = isIncludeSub;
			}

			// 补充分录，这里将不存在的分录数据补充上.
			for (Entry<String, Map<String, List<String>>> entry : appEntityPermItemMap.entrySet()) {
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				for (Entry<String, List<String>> mapEntry : entityPermItemMap.entrySet()) {
					String entityNum = mapEntry.getKey();
					List<String> permitemIds = mapEntry.getValue();
					// 判断已存在的分录数据，将已存在的分录去掉
					DynamicObjectCollection userPermEntry = userPermObj
							.getDynamicObjectCollection("entryentity");
					// 复制副本，避免改入参
					List<String> pitems = new ArrayList<String>(permitemIds);
					// Each item already present for this app and entity is removed from the copy,
					// one occurrence per entry. For example items [P1,P2] with an existing P1 row
					// leave [P2].
					for (int i = 0; i < userPermEntry.size(); i++) {
						DynamicObject entryRowFromDB = userPermEntry.get(i);
						if (appId.equals(entryRowFromDB.getString("bizapp"))
								&& entityNum.equals(entryRowFromDB.getString("entitytype.id"))
								&& pitems.contains(entryRowFromDB.getString("permitem.id"))) {
							pitems.remove(pitems.indexOf(entryRowFromDB.getString("permitem.id")));
							if (pitems.size() == 0) {
								break; // 已都存在
							}
						}
					}

					// 最后的待补充分录数据就是pitems中的值了
					for (String permitemId : pitems) {
						// New entries take the entry type of the header's collection.
						DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
						newRow.set("bizapp", appId);
						newRow.set("entitytype", entityNum);
						newRow.set("permitem", permitemId);
						newRow.set("controlmode", "10");// 写死的
						newRow.set("source", "1");// 写死的
						newRow.set("bizroleid", 0l);
						newRow.set("userfield", dUserId);
						newRow.set("dim_id", dDimId);
						newRow.set("dim_type", detailDimType);// 存的是精确组织
						// includesub is stored as "1" or "0"; a null flag counts as "0".
						newRow.set("includesub", (null != dInclude && !Boolean.FALSE.equals(dInclude)) ? "1" : "0");
						userPermEntry.add(newRow);
					}
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { userPermObj });
		} else {
			// 删除，不删除标注不是手工授权的
			List<String> idListForDel = new ArrayList<String>();
			QFilter[] qFilters = { new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
					new QFilter("user", "=", userId) };
			StringBuilder selField = new StringBuilder().append("id").append(",").append("org").append(",")
					.append("user").append(",").append("includesuborg").append(",").append("dimtype").append(",")
					.append("entryentity.source").append(",").append("entryentity.bizroleid").append(",")
					.append("entryentity.controlmode").append(",").append("entryentity.bizapp").append(",")
					.append("entryentity.entitytype").append(",").append("entryentity.permitem");
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_userperm", selField.toString(),
					qFilters);
			if (dynamicObjects != null && dynamicObjects.length > 0) {
				for (DynamicObject userPerm : dynamicObjects) {
					String id = userPerm.getString("id");
					DynamicObjectCollection userPermDetail = userPerm.getDynamicObjectCollection("entryentity");
					Iterator<DynamicObject> iterator = userPermDetail.iterator();
					while (iterator.hasNext()) {
						DynamicObject dynamicObject = iterator.next();
						String permSource = dynamicObject.getString("source");// source为空时默认是1
						if (StringUtils.isEmpty(permSource)) {
							permSource = "1";
						}
						if (permSource.equals("1")) {
							iterator.remove();// 移除
						}
					}
					// A header left with no entries is queued for deletion.
					if (userPermDetail.isEmpty()) {
						idListForDel.add(id);
					}
				}

				// Saving first writes the trimmed entries; the empty headers are then deleted by
				// id.
				SaveServiceHelper.save(dynamicObjects);
				if (!CollectionUtils.isEmpty(idListForDel)) {
					DeleteServiceHelper.delete(dynamicObjects[0].getDataEntityType(), idListForDel.toArray());
				}
			}
		}

		// 清除人员菜单缓存等
		UserAppCache.removeCache(userId);
		// Menu, dimension object and direct function caches of this user are cleared, and the
		// direct function cache type is cleared as a whole.
		UserMenuCache.removeCache(userId);
		UserHasPermDimObjCache.removeCache(userId);
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
		return true;

	}

	@Override
	public PermResult userDirectAssignPerm(UserDirectAssignReq req) {
		// A null request is a no-op success. Each added entry without a source description gets
		// the default interface text before UserDirectPermService does the work.
		if (null == req) {
			return PermResult.ok();
		}

		List<UserDirectAssignPermReq> reqList = req.getReqList();
		if (!CollectionUtils.isEmpty(reqList)) {
			for (UserDirectAssignPermReq one : reqList) {
				List<DimFuncPermReq> addList = one.getAddList();
				if (!CollectionUtils.isEmpty(addList)) {
					addList.stream().forEach(x -> {
						String fromTypeDesc = x.getFromTypeDesc();
						if (StringUtils.isEmpty(fromTypeDesc)) {
							x.setFromTypeDesc(ResManager.loadKDString("用户直接授权接口。",
									"AbstractPermissionServiceImpl_56", "bos-mservice-permission"));
						}
					});
				}
			}
		}
		return UserDirectPermService.userDirectAssignPerm(req);
	}

	@Override
	public String getUsableEntitiesInfo(Long userId) {
		return FunctionPermission.getUsableEntitiesInfo(userId);
	}

	@Override
	public String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
		return FunctionPermission.getUsableEntitiesInfo(req);
	}

	@Override
    @Deprecated
	public FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum_deprecated")) {
			span.addTag("userId", String.valueOf(pUserId));
			span.addTag("entityNum", pEntityNum);
			// An empty app id is passed to FieldPermission.
			return FieldPermission.getFieldRulesSum(pUserId, "", pEntityNum);
		}
	}

	@Override
	public FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum")) {
			span.addTag("userId", String.valueOf(pUserId));
			span.addTag("appId", pAppId);
			span.addTag("entityNum", pEntityNum);
			pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
			return FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
		}
	}

	@Override
	public QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getDataPermission_noorg")) {
			span.addTag("userId", String.valueOf(pUserId));
			span.addTag("appId", String.valueOf(pAppId));
			span.addTag("entityNum", pEntityNum);
			pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
			// The app is resolved with getCheckPermAppId2 rather than getCheckPermAppId.
			String checkPermAppId = PermCommonUtil.getCheckPermAppId2(pAppId, pEntityNum);
			return DataPermission.getDataPerm(pUserId, checkPermAppId, pEntityNum);
		}
	}

	@Override
	public QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		// Same app resolution as the three-argument form, with the org ids passed on.
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
		return DataPermission.getDataPerm(userId, checkPermAppId, entityNum, orgIds);
	}

	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam) {
		try (TraceSpan span = Tracer.create("Permission", "getDataPermWithOrg")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			// 解析实体对应的checkDataAppId
			Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(entityNum));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("entOriAppIdMap", entOriAppIdMap);
			paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum, paramMap);

			// 受基础资料管控的实体在此返回null
			Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
			// A null answer from the base-data check also leads to the null return, since only
			// Boolean.FALSE passes.
			if (Boolean.FALSE.equals(checkBaseDataCtrl)) {
				customParam.putAll(paramMap);
				return DataPermission.getDataPermWithOrg(userId, checkPermAppId, entityNum, customParam);
			}
			return null;
		}
	}

	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
		Map<String, Object> customMap = new HashMap<>();
		// A fresh map is passed, so the caller sees none of the added entries.
		return getDataPermWithOrg(userId, appId, entityNum, customMap);
	}

	@Override
	public Set<Long> getAppUser(String appId) {
		return FunctionPermission.getAppUser(appId);
	}

	@Override
	public Set<String> getRolesByUser(Long userId) {
		return UserRoleCache.getRolesByUserId(userId);
	}

	@Override
	public Map<Long, Set<String>> getOrgRolesByUser(Long userId) {
		try (TraceSpan span = Tracer.create("Permission", "getOrgRolesByUser")) {
			span.addTag("userId", String.valueOf(userId));
			return UserRoleCache.getOrgRoleAssignMap(userId);
		}
	}


	public RoleInfo getRoleInfos(String roleId) {
		return RoleCache.getRoleInfoById(roleId);
	}

	/**
	 * Returns false instead of throwing when clearing fails.
	 */
	public boolean clearAllCache() {
		try {
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public boolean clearHasEnableOldAdmin() {
		try {
			CacheMrg.clearHasEnableOldAdmin();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * 清理用户-角色关联关系的缓存
	 */
	private boolean clearUserRoleCache() {
		// Clears the data permission, data rule, app, menu, user, role, dimension object and
		// general-role function caches by type; other cache types are left alone.
		try {
			CacheMrg.clearCache(CacheMrg.getType4DataPerm());
			CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
			CacheMrg.clearCache(CacheMrg.getType4DataRule());
			CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
			CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
			CacheMrg.clearCache(CacheMrg.getType4UserApp());
			CacheMrg.clearCache(CacheMrg.getType4UserMenu());
			CacheMrg.clearCache(CacheMrg.getType4User());
			CacheMrg.clearCache(CacheMrg.getType4UserRole());
			CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
			CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
			return true;
		}
		catch (Exception e) {
			logger.warn(
					"PermissionServiceImpl-clearUserRoleCache-清理用户角色缓存出错: " + e.getMessage(),
					e);
			return false;
		}
	}

	public boolean clearAllUserAppCache() {
		try {
			// Only the app and menu caches are cleared; failures are logged and give false.
			UserAppCache.removeUserAppCache();
			UserMenuCache.removeUserMenuAllCache();
			return true;
		}
		catch (Exception e) {
			logger.warn("PermissionServiceImpl-clearAllUserAppCache-清理权限缓存出错 ", e);
			return false;
		}

	}

	/**
	 * Capitalizes the first character, for example "phone" gives "Phone"; the string must not be
	 * empty.
	 */
	private String upperFirstLetterCase(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * Copies each field declared on obj's own class that has a public getter named get plus the
	 * capitalized name and a non-null value into the property of the same name. A property the
	 * entity lacks is logged and skipped. Any other reflection failure appends a message to
	 * errorInfo and returns false.
	 */
	public Boolean createObject(Object obj, String name, StringBuilder errorInfo,
			DynamicObject dynamicObject)
	{
		Field[] fields = obj.getClass().getDeclaredFields(); // 得到类中定义的属性
		Method[] mthds = obj.getClass().getMethods(); // 得到类中定义的方法
		ArrayList<String> mthdNames = new ArrayList<String>();
		for (int i = 0; i < mthds.length; i++) {
			mthdNames.add(mthds[i].getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
				// mthdNames also holds inherited public methods, since getMethods lists them.
				if (!mthdNames.contains(curMethodName)) {
					continue;
				}
				Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
				if (value == null) {
					continue;

				}
				try {
					dynamicObject.set(fields[i].getName(), value);
				}
				catch (ORMDesignException e) {
					logger.warn(getErrorMessage(), e);
				}
			}
			catch (Exception e) {
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：",
						"AbstractPermissionServiceImpl_15", "bos-mservice-permission",
						new Object[0]) + fields[i];
				logger.warn(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			}

		}
		return true;
	}

	/**
	 * Same copy as createObject, but a null errorInfo returns false first. Null getter values
	 * leave the existing property unchanged, so callers can update only some properties.
	 */
	private Boolean modifyObject(Object obj, String entityNum, StringBuilder errorInfo,
			DynamicObject dynamicObject)
	{
		if (errorInfo == null) {
			return false;
		}
		Field[] fields = obj.getClass().getDeclaredFields(); // 得到类中定义的属性
		Method[] mthds = obj.getClass().getMethods(); // 得到类中定义的方法
		ArrayList<String> mthdNames = new ArrayList<String>();
		for (int i = 0; i < mthds.length; i++) {
			mthdNames.add(mthds[i].getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
				if (!mthdNames.contains(curMethodName)) {
					continue;
				}
				Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
				if (value == null) {
					continue;

				}
				try {
					dynamicObject.set(fields[i].getName(), value);
				}
				catch (ORMDesignException e) {
					logger.warn(getErrorMessage(), e);
				}
			}
			catch (Exception e) {
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：",
						"AbstractPermissionServiceImpl_15", "bos-mservice-permission",
						new Object[0]) + fields[i];
				logger.warn(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			}

		}
		return true;
	}

	/**
	 * Requires errorInfo, a user, a phone, a name and a user type. After copying fields it fills
	 * the name's pinyin, enabled state, creator, create time, validity dates, default picture,
	 * default password and status C. One generated id serves as id and masterid and is written
	 * back to the user; the record is saved and the user added to license groups. Any exception
	 * gives false.
	 */
	public boolean createUser(kd.bos.permission.model.User user, StringBuilder errorInfo)
	{
		try {
			if (errorInfo == null) {
				return false;
			}
			if (user == null) {
				errorInfo.append(ResManager.loadKDString("user不能为空",
						"AbstractPermissionServiceImpl_16", "bos-mservice-permission", new Object[0]));
				return false;
			}
			if (StringUtils.isEmpty(user.getPhone())) {
				errorInfo.append(ResManager.loadKDString("user phone不能为空",
						"AbstractPermissionServiceImpl_17", "bos-mservice-permission", new Object[0]));
				return false;
			}
			String username = user.getName();
			if (StringUtils.isEmpty(user.getName())) {
				errorInfo.append(ResManager.loadKDString("user name不能为空",
						"AbstractPermissionServiceImpl_18", "bos-mservice-permission", new Object[0]));
				return false;
			}
			if (StringUtils.isEmpty(user.getUsertype())) {
				errorInfo.append(ResManager.loadKDString("usertype不能为空",
						"AbstractPermissionServiceImpl_19", "bos-mservice-permission", new Object[0]));
				return false;
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_user");
			if (dynamicObject == null) {
				return false;
			}
			// Copied fields come first, so the values set below overwrite any that share a
			// property name.
			boolean createResult = createObject(user, "bos_user", errorInfo, dynamicObject);
			if (!createResult) {
				return false;
			}
			String simple;
			String full;
			try {
				simple = HZPinyin.getFirstSpell(username); // 简拼
				dynamicObject.set("simplepinyin", simple);
				full = HZPinyin.getFullSpell(username); // 全拼
				dynamicObject.set("fullpinyin", full);
			}
			catch (Exception e) {
				errorInfo.append(ResManager.loadKDString("user 简拼或全拼生成出错",
						"AbstractPermissionServiceImpl_20", "bos-mservice-permission", new Object[0]));
				// Rethrown into the outer catch, which logs it with errorInfo and returns false.
				throw e;
			}
			dynamicObject.set("enable", "1");
			dynamicObject.set("creator", RequestContext.get().getUserId());
			dynamicObject.set("createtime", TimeServiceHelper.now());
			dynamicObject.set("startdate", Utils.getDate(0));
			dynamicObject.set("enddate", Utils.getEndDate());
			dynamicObject
					.set("picturefield", "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
			dynamicObject.set("password", UserServiceHelper.getUserDefaultPsw());
			dynamicObject.set("status", "C");
			// The same id is used for id and masterid.
			long newId = DB.genLongId("bos_user");
			dynamicObject.set("id", newId);
			dynamicObject.set("masterid", newId);
			user.setId(newId);
			SaveServiceHelper.save(dynamicObject.getDataEntityType(),
					new Object[] { dynamicObject });
			// A saved record with a key is added to the license groups.
			if (dynamicObject.getPkValue() != null) {
				Long userId = Long.parseLong(dynamicObject.getPkValue().toString());
				try {
					LicenseServiceHelper.addUser2LicGroupDif(userId);
				}
				catch (NumberFormatException e) {
					logger.warn(getClass().getName() + "创建用户时出错, userId:" + userId, e);
					throw e;
				}
			}
			return true;
		}
		catch (Exception e) {
			logger.warn(getClass().getName() + "创建用户时出错：" + errorInfo, e);
			return false;
		}
	}

	/**
	 * Like createUser without the pinyin and license steps. The number comes from the code rule
	 * and falls back to the partner's own number when the rule yields none. Validation failures
	 * return false; save errors propagate.
	 */
	public boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner不能为空",
					"AbstractPermissionServiceImpl_21", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner.getName())) {
			errorInfo.append(ResManager.loadKDString("bizpartner name不能为空",
					"AbstractPermissionServiceImpl_22", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner.getType())) {
			errorInfo.append(ResManager.loadKDString("bizpartner usertype不能为空",
					"AbstractPermissionServiceImpl_23", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
		boolean createResult = createObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
		if (!createResult) {
			return false;
		}
		dynamicObject.set("enable", "1");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", TimeServiceHelper.now());
		dynamicObject.set("status", "C");

		long newId = DB.genLongId("bd_bizpartner");
		dynamicObject.set("id", newId);
		dynamicObject.set("masterid", newId);
		// The code rule reads the filled record, so the fields must be set before this call.
		String number = CodeRuleServiceHelper.getNumber(
				"bd_bizpartner", dynamicObject, null);
		if (StringUtils.isEmpty(number)) {
			number = bizpartner.getNumber();
		}
		dynamicObject.set("number", number);
		bizpartner.setId(newId);
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	/**
	 * Requires errorInfo, partner, user, user type and partner type. Status is set to A here,
	 * unlike C for users and partners.
	 */
	public boolean createBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner_user == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user不能为空",
					"AbstractPermissionServiceImpl_24", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getBizpartner())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartner不能为空",
					"AbstractPermissionServiceImpl_25", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getUser())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user user不能为空",
					"AbstractPermissionServiceImpl_26", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getUsertype())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user usertype不能为空",
					"AbstractPermissionServiceImpl_27", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getBizpartnertype())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartnertype不能为空",
					"AbstractPermissionServiceImpl_28", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.newDynamicObject("bos_bizpartneruser");
		boolean createResult = createObject(bizpartner_user, "bos_bizpartneruser", errorInfo,
				dynamicObject);
		if (!createResult) {
			return false;
		}
		dynamicObject.set("enable", "1");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", TimeServiceHelper.now());
		dynamicObject.set("status", "A");
		long newId = DB.genLongId("bos_bizpartneruser");
		dynamicObject.set("id", newId);
		dynamicObject.set("masterid", newId);
		bizpartner_user.setId(newId);
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	/**
	 * Loads the user by id, overwrites properties from non-null getters, stamps the modifier and
	 * time from the request, and saves.
	 */
	public boolean modifyUser(kd.bos.permission.model.User user, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (user == null || user.getId() == null) {
			errorInfo.append(ResManager.loadKDString("user或 user.Id不能为空",
					"AbstractPermissionServiceImpl_29", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user");
		boolean modifyResult = modifyObject(user, "bos_user", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	/**
	 * Same update flow as modifyUser, on the partner entity.
	 */
	public boolean modifyBizpartner(Bizpartner bizpartner, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner == null || bizpartner.getId() == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空",
					"AbstractPermissionServiceImpl_30", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizpartner.getId(),
				"bd_bizpartner");
		boolean modifyResult = modifyObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	/**
	 * Same update flow on the partner-user entity.
	 */
	public boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner_user == null || bizpartner_user.getId() == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空",
					"AbstractPermissionServiceImpl_30", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				bizpartner_user.getId(), "bos_bizpartneruser");
		boolean modifyResult = modifyObject(bizpartner_user, "bos_bizpartneruser", errorInfo,
				dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	/**
	 * Each entity with apps gets new perm_bizobjapp rows, one per app. Each entity with a null or
	 * empty list has all its rows deleted; the delete covers only those entities.
	 */
	public boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap,
			StringBuilder errorInfo)
	{
		// The map must not be null here.
		if (entityAppMap.size() == 0) {
			errorInfo.append(ResManager.loadKDString("entityAppMap不能为空",
					"AbstractPermissionServiceImpl_31", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
		ArrayList<String> deleteArray = new ArrayList<String>();
		for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet()) {
			if (entry.getValue() != null && entry.getValue().size() != 0) {
				for (String appId : entry.getValue()) {
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.newDynamicObject("perm_bizobjapp");
					dynamicObject.set("bizobj", entry.getKey());
					dynamicObject.set("bizapp", appId);
					dynamicCollection.add(dynamicObject);
				}
			}
			else {
				deleteArray.add(entry.getKey());
			}
		}
		DeleteServiceHelper.delete("perm_bizobjapp",
				new QFilter[] { new QFilter("bizobj", "in", deleteArray) });
		// With nothing to add, the delete alone is the result.
		if (dynamicCollection.size() == 0) {
			return true;
		}
		SaveServiceHelper.save(dynamicCollection.getDynamicObjectType(), dynamicCollection.toArray());
		return true;
	}

	/**
	 * Deletes rows by id. An exception appends a localized message and the exception text to
	 * errorInfo and returns false.
	 */
	private boolean deleteObj(String entityNum, List<Long> ids, StringBuilder errorInfo) {
		try {
			DeleteServiceHelper.delete(entityNum,
					new QFilter[] { new QFilter("id", "in", ids) });
		}
		catch (Exception e) {
			errorInfo.append(String.format(
					ResManager.loadKDString("删除%s时出现异常:",
							"AbstractPermissionServiceImpl_32", "bos-mservice-permission",
							new Object[0]), entityNum)).append(e.getMessage());
			logger.warn(errorInfo.toString(), e);
			return false;
		}

		return true;
	}

	@Override
	public boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bd_bizpartner", ids, errorInfo);
	}

	@Override
	public boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bos_bizpartneruser", ids, errorInfo);
	}

	@Override
	@Deprecated
	public boolean deleteUser(List<Long> ids, StringBuilder errorInfo) {
		// Returns true without deleting anything.
		return true;
	}


    /**
     * @param obj         返回对象
     * @param entityNum   实体Id
     * @param id          查询Id
     * @param errorInfo   错误信息
     * @return 是否成功
     */
    private boolean queryObject(Object obj, String entityNum, Long id, StringBuilder errorInfo) {
        // Reverse of createObject: for each field declared on obj's class, reads the property of
        // the same name from the loaded record and, when non-null, calls the matching setter.
        // Locale strings become the current-locale value, and referenced records become their id
        // as String or Long according to the setter's parameter type.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(id, entityNum);
        //得到类中的所有属性集合
        Field[] fields = obj.getClass().getDeclaredFields();
        Method[] mthArr = obj.getClass().getMethods();
        for (int i = 0; i < fields.length; i++) {
            try {
                String fieldName = fields[i].getName();
                Object value;
                try {
                    value = userObj.get(fieldName);
                } catch (ORMDesignException e) {
                    logger.warn(getErrorMessage(), e);
                    continue;
                }
                if (value != null) {
                    if (value instanceof ILocaleString)
                        value = ((ILocaleString) value).getLocaleValue();
                    String curMethodName = "set" + upperFirstLetterCase(fields[i].getName());
                    for (Method method : mthArr) {
                        if (method.getName().equals(curMethodName)) {
                            if (value instanceof DynamicObject) {
                                // A referenced record given to a setter of any other type is
                                // passed as the record itself.
                                if (method.getParameterTypes()[0] == String.class)
                                    value = ((DynamicObject) value).getString("id");
                                else if (method.getParameterTypes()[0] == Long.class)
                                    value = ((DynamicObject) value).getLong("id");
                            }
                            // The first setter with the matching name is used, and the loop stops
                            // there.
                            method.invoke(obj, value);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                String errorMsg = String.format(
                        ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Fields为：%1$s，主要原因：%2$s",
                                "AbstractPermissionServiceImpl_33","bos-mservice-permission"), fields[i], e.getMessage());
                logger.warn(errorMsg, e);
                errorInfo.append(errorMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 查询用户对象
     *
     * @param id
     * @param errorInfo
     * @return 返回用户
     */
    public kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo) {
        // Returns null on any reflection failure, with the reason in errorInfo.
        kd.bos.permission.model.User user = new kd.bos.permission.model.User();
        boolean queryResult = queryObject(user, "bos_user", id, errorInfo);
        if (queryResult == false) {
            user = null;
        }
        return user;
    }

    /***
     *查询业务伙伴对象
     * @param id
     * @param errorInfo
     * @return
     */
    public Bizpartner queryBizpartner(Long id, StringBuilder errorInfo) {
        Bizpartner bizpartner = new Bizpartner();
        boolean queryResult = queryObject(bizpartner, "bd_bizpartner", id, errorInfo);
        if (queryResult == false) {
            bizpartner = null;
        }
        return bizpartner;
    }

    /***
     *查询业务伙伴用户对象
     * @param id
     * @param errorInfo
     * @return
     */
    public BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo) {
        BizpartnerUser bizpartnerUser = new BizpartnerUser();
        boolean queryResult = queryObject(bizpartnerUser, "bos_bizpartneruser", id, errorInfo);
        if (queryResult == false) {
            bizpartnerUser = null;
        }
        return bizpartnerUser;
    }

    /**
     * 将(机构|核算组织)下的功能权限屏蔽赋予用户
     *
     * @param userId                机构下功能权限最终屏蔽的用户
     * @param dimType               维度类型
     * @param dimObjIds             当前机构下功能权限的用户（多个机构）
     * @param appEntityPermItemMap  应用|实体类型|功能权限点
     * @param addOrRemove           添加或撤销
     * @param source                来自哪里0：主数据屏蔽，1：角色批量分配，2：用户批量分配  3: 其他
     * @param bizRoleId             通过逻辑角色分配则记录此参数
     * @return 是否成功
     */
    @Deprecated
    public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
                                   Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
                                   String source, Long bizRoleId) {
        // 不处理source和bizRoleId
        return userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
    }

    /**
     * @deprecated 接口已过期
     * @param userId                机构下功能权限最终屏蔽的用户
     * @param orgIds             当前机构下功能权限的用户（多个机构）
     * @param appEntityPermItemMap  应用|实体类型|功能权限点
     * @param addOrRemove           添加或撤销
     * @param source                来自哪里0：主数据屏蔽，1：角色批量分配，2：用户批量分配  3: 其他
     * @param bizRoleId             通过逻辑角色分配则记录此参数
     * @return 是否成功
     */
    @Deprecated
    public boolean userDisFuncPerm(Long userId, List<Long> orgIds,
                                   Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
                                   String source, Long bizRoleId) {
        // 不处理source和bizRoleId
        return userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
    }

    /**
     * 将(机构|核算组织)下的功能权限屏蔽赋予用户
     *
     * @param userId                机构下功能权限最终屏蔽的用户
     * @param dimType               维度类型
     * @param dimObjIds             当前机构下功能权限的用户（多个机构）
     * @param appEntityPermItemMap  应用|实体类型|功能权限点
     * @param addOrRemove           添加或撤销
     * @return 是否成功
     */
    public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
                                   Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        // Adds or removes function shields of one user on several dimension objects. Adding writes
        // one perm_disfunperm row per object, app, entity and item not already shielded. Removing
        // deletes every shield of the user on those objects, whatever the map holds. Both end by
        // clearing the direct and business-role function caches.
        if (userId == null || dimObjIds == null || dimObjIds.size() == 0)
            return false;
        // Both forms of the dimension type are matched when reading or deleting shields; new rows
        // store the second.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        if (addOrRemove) {
            //屏蔽
            if (appEntityPermItemMap == null || appEntityPermItemMap.size() == 0)
                return false;
            // Existing shields on any of the objects are loaded once to build the skip keys.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_disfunperm",
                    "org,bizapp,entitytype,permitem,bizroleid",
                    new QFilter[]{new QFilter("org", "in", dimObjIds), new QFilter("user", "=", userId), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo))});
            //取出已经屏蔽的应用、实体对象、权限点
            List<String> appEntityPermItems;
            {
                int disObjLength = dynamicObjects.length;
                appEntityPermItems = new ArrayList<>(disObjLength);
                for (int i = 0; i < disObjLength; i++) {
                    String bizAppId = dynamicObjects[i].getString("bizapp_id");
                    String entityId = dynamicObjects[i].getString("entitytype_id");
                    String permItemId = dynamicObjects[i].getString("permitem_id");
                    StringBuilder sbAppEntityPermItem = new StringBuilder();
                    // The key format must match the one built in the loops below. For example, org
                    // 7, app "A1", entity "E1" and item "P1" give "7#A1#E1|P1".
                    sbAppEntityPermItem.append(dynamicObjects[i].getLong("org_id")).append('#').append(bizAppId).append('#').append(entityId).append('|').append(permItemId);
                    appEntityPermItems.add(sbAppEntityPermItem.toString());
                }
            }
            //剔除已经存在的屏蔽
            Iterator<Map.Entry<String, Map<String, List<String>>>> iterAppEntityPermItem = appEntityPermItemMap.entrySet().iterator();
            while (iterAppEntityPermItem.hasNext()) {
                Map.Entry<String, Map<String, List<String>>> entry = iterAppEntityPermItem.next();
                String appId = entry.getKey();
                Map<String, List<String>> entityPermItemMap = entry.getValue();
                Iterator<Map.Entry<String, List<String>>> iterEntityPermItem = entityPermItemMap.entrySet().iterator();
                while (iterEntityPermItem.hasNext()) {
                    Map.Entry<String, List<String>> ventry = iterEntityPermItem.next();
                    String entity = ventry.getKey();
                    List<String> permItemList = ventry.getValue();
                    Iterator<String> iterPermItem = permItemList.iterator();
                    while (iterPermItem.hasNext()) {
                        String permItem = iterPermItem.next();
                        StringBuilder sbStr = new StringBuilder(appId)
                                .append('#')
                                .append(entity)
                                .append('|')
                                .append(permItem);
                        // An item is dropped from the caller's map only when every requested
                        // object already shields it. Partly shielded items stay, and the loop
                        // below skips the objects that have them. This edits appEntityPermItemMap
                        // in place.
                        if (dimObjIds.stream().allMatch(o -> appEntityPermItems.contains(o + "#" + sbStr)))
                            iterPermItem.remove();
                    }
                    // Entities and apps left empty are pruned as well.
                    if (permItemList.isEmpty())
                        iterEntityPermItem.remove();
                }
                if (entityPermItemMap.size() == 0)
                    iterAppEntityPermItem.remove();
            }
            List<DynamicObject> objList = new ArrayList<>();
            //构造批量数据,进行批量保存
            for (Map.Entry<String, Map<String, List<String>>> appEntityPermItemEntry : appEntityPermItemMap.entrySet()) {
                String appId = appEntityPermItemEntry.getKey();
                Map<String, List<String>> entityPermItemMap = appEntityPermItemEntry.getValue();
                for (Map.Entry<String, List<String>> entityPermItemEntry : entityPermItemMap.entrySet()) {
                    String entityId = entityPermItemEntry.getKey();
                    List<String> permItemList = entityPermItemEntry.getValue();
                    for (String permItemId : permItemList) {
                        // One row is written per permission item per dimension object that does not
                        // shield it yet. For example, 2 remaining items across 3 new orgs give 6 rows.
                        for (Long dimObjId : dimObjIds) {
                            if (appEntityPermItems.contains(dimObjId + "#" + appId + "#" + entityId + "|" + permItemId))
                                continue;
                            DynamicObject disFuncPerm = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
                            disFuncPerm.set("user", userId);
                            disFuncPerm.set("org", dimObjId);
                            disFuncPerm.set("dimtype", dimTypeInfo[1]);
                            disFuncPerm.set("bizapp", appId);
                            disFuncPerm.set("entitytype", entityId);
                            disFuncPerm.set("permitem", permItemId);
                            // New rows are written with from 0.
                            disFuncPerm.set("from", 0);
                            objList.add(disFuncPerm);
                        }
                    }
                }
            }
            //进行批量保存
            if (objList != null && objList.size() > 0)
                SaveServiceHelper.save(objList.get(0).getDataEntityType(), objList.toArray());
        } else {
            //撤销屏蔽
            QFilter[] qFilters = null;
            // Removal ignores appEntityPermItemMap; every shield on those objects and dimension
            // types goes.
            qFilters = new QFilter[]{new QFilter("org", "in", dimObjIds),
                    new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)),
                    new QFilter("user", "=", userId)};
            DeleteServiceHelper.delete("perm_disfunperm", qFilters);
        }
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
        return true;
    }

    /**
     * 根据角色集合查询业务应用及对应的实体编码
     *
     * @param roleIdSet 角色集合
     * @return 返回map：key为：业务应用编码     value:实体编码
     */
    public Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
        // Copies the role app-to-entity set map into lists, for example {a1={e1,e2}} becomes
        // {a1=[e1,e2]}.
        Map<String, Set<String>> commRoleAppEntSetMap = PermRoleHelper.getCommRoleAppEntSetMap(roleIdSet);
        Map<String, List<String>> appEntityMap = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : commRoleAppEntSetMap.entrySet()) {
            String appId = entry.getKey();
            appEntityMap.computeIfAbsent(appId, k -> new ArrayList<>()).addAll(entry.getValue());
        }
        return appEntityMap;
    }

    /**
     * 根据用户id查询角色中心的角色id列表
     *
     * @param pUserId 用户id
     * @param pOrgId  组织id
     * @return 返回主键Id列表
     */
    public Set<String> getRoles(Long pUserId, Long pOrgId) {
        return UserRoleCache.getRoles(pUserId, pOrgId);
    }

    /**
     * 获取允许的对象，如果不为管理员，并且控制维度开启的话，则返回相应的维度ID
     *
     * @param userId     用户标识
     * @param appId      应用编码
     * @param entityNum  实体编码
     * @param permItemId 权限项ID
     * @return 管理员：hasAllOrgPerm = true 并且 hasPermDimObjs 为空
     * 无权限：hasAllOrgPerm = false 并且 hasPermDimObjs 为空
     * 普通用户且权限对象有值：具体部分组织维度ID。若此值为空，同样表示无任何组织权限。
     */
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        // Full access with an empty list is returned early for all-user apps, entities without
        // function control, and entities with no permission items. Admins then follow the same
        // rules as in getAllPermOrgsNoCache, and the user's granted objects are merged with a
        // partial admin range.
        try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

            //全局参数中，【系统所有应用均开启用户全局权限】，【指定实体开启用户全局权限】的如果配置了直接返回ture，不查询具体权限。
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);

            if (hasPermInAllUserApp) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            //查看实体是否启用了功能权限控制
            PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
            boolean controlFunction = permCtrlType.isControlFunction();
            if (!controlFunction) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            //查看实体是否定义了功能权限点，未定义则直接返回全部权限
            Set<String> permItems = EntityMetadataCache.getPermissionItems(entityNum);
            if (CollectionUtils.isEmpty(permItems)) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            HasPermDimObjResult hasPermDimObjResult = null;

            //管理员，根据全局配置的权限项来过滤管理范围
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // The admin range is read in view "15" whatever the dimension type.
                HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                //类型为10的管理员直接返回管理范围
                if (isAdminUser(userId, "10")) {
                    if (!adminPermResult) {
                        hasAllOrgPerm = false;
                        adminChargeOrgs = new ArrayList<>();
                    }

                    // A type "10" admin's result is final, as on the org paths.
                    return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }

                if (adminPermResult) {
                    hasPermDimObjResult = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
            }

            //不管是什么用户，都进行查询业务单元维度和核算维度，进而过滤出被分配/被授权/继承的维度对象
            HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, checkPermAppId, entityNum, permItemId);

            //如果用户不是全部权限，则需要合并管理员的管理范围
            if (!result.hasAllDimObjPerm() && hasPermDimObjResult != null) {
                //如果管理员有全部权限,那么直接返回.
                if (hasPermDimObjResult.hasAllDimObjPerm()) {
                    return hasPermDimObjResult;
                }
                // Admin ids are added to the list inside the returned result.
                result.getHasPermDimObjs().addAll(hasPermDimObjResult.getHasPermDimObjs());
            }
            return result;
        }
    }

    /**
     * 本地函数,查询管理员管理范围内的组织集合
     *
     * @param adminUserId 集团管理员用户Id
     * @return 返回主键Id列表
     */
    public List<Long> getAdminChargeOrgs(Long adminUserId) {
        // mustQueryAll is true, so a type "10" admin gets every org of view "15" listed rather
        // than an empty list.
        HasPermOrgResult adminChargeOrg = getAdminChargeOrg(adminUserId, "15", true);
        return adminChargeOrg.getHasPermOrgs();
    }

    /**
     * 本地函数,查询管理员管理范围
     *
     * @param adminUserId   集团管理员用户Id
     * @param orgViewType   组织视角
     * @param mustQueryAll  集团管理员是否必须返回所有权限
     * @return 管理范围结果
     */
    @Deprecated
    public HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        Map<String, Object> paraMap = new HashMap<String, Object>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        // The old-admin flag is read here once and passed along in the map.
        return getAdminChargeOrgWithParaMap(adminUserId, orgViewType, mustQueryAll, paraMap);
    }

    /**
     * 本地函数,查询管理员管理范围
     *
     * @param adminUserId   集团管理员用户Id
     * @param orgViewType   组织视角
     * @param mustQueryAll  集团管理员是否必须返回所有权限
     * @param paraMap 参数集, enableOldAdmin 是否启用旧方式
     * @return 管理范围结果
     */
    public HasPermOrgResult getAdminChargeOrgWithParaMap(Long adminUserId, String orgViewType,
            boolean mustQueryAll, Map<String, Object> paraMap) {
        //是否启用旧的管理员查询方式
        boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin") ?
                (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();
        // Type "10" admins get full access, with the view's orgs listed only when mustQueryAll.
        // Users who are not type "20" admins get nothing. Type "20" admins in view "01" get their
        // charge from AdminPermCache or, in old-admin mode, the admin record. In other views the
        // range is filtered by the view's duty, and full access survives only in view "15".
        HasPermOrgResult result = null;
        // The mode flag above comes from paraMap when present, so callers can read it once per
        // request; otherwise PermCommonUtil is asked.
        List<Long> hasPermOrgs = new ArrayList<Long>();
        //类型为10的管理员
        if (isAdminUserWithParaMap(adminUserId, "10", paraMap)) {
            //根据是否需要获取该视角下全部组织，找出所有组织
            if (mustQueryAll) {
                // Without mustQueryAll the list stays empty while the flag says full access.
                hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
            }
            //不需要查找时返回空列表
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
        } else if (!isAdminUserWithParaMap(adminUserId, "20", paraMap)) {
            //既不是类型10也不是类型20的管理员
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
        } else if ("01".equals(orgViewType)) {
            HasPermOrgResult chargeAdminOrgs;
            //不启用旧的管理员查询方式时，从管理员权限缓存获取管理范围
            if (!enableOldAdmin) {
                chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
            } else {
                //按管理员定义的行政组织获取管理范围
                chargeAdminOrgs = getUserChargeAdminOrgs(adminUserId);
            }
            //如果管理全部的组织
            if (chargeAdminOrgs.hasAllOrgPerm()) {
                //有全部组织的权限
                //根据是否需要获取该视角下全部组织，找出所有组织
                if (mustQueryAll) {
                    // Full charge with mustQueryAll lists every org of view "01".
                    List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("01");
                    result = new HasPermOrgResultImpl(true, allOrg);
                } else {
                    result = chargeAdminOrgs;
                }
            } else {
                //没有全部组织的权限，则返回有权限的组织
                result = new HasPermOrgResultImpl(false, chargeAdminOrgs.getHasPermOrgs());
            }
        } else {
            //其他视角
            if (!enableOldAdmin) {
                HasPermOrgResult chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
                //如果管理全部的组织
                if (chargeAdminOrgs.hasAllOrgPerm()) {
                    //有全部组织的权限
                    //根据是否需要获取该视角下全部组织，找出所有组织
                    if (mustQueryAll) {
                        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
                        // Full charge with mustQueryAll keeps the full-access flag only in view
                        // "15"; other views return their orgs as a partial list.
                        if (!"15".equals(orgViewType)) {
                            //视角不为15时，全部权限标志设置为false
                            result = new HasPermOrgResultImpl(false, allOrg);
                        } else {
                            result = new HasPermOrgResultImpl(true, allOrg);
                        }
                    } else {
                        result = chargeAdminOrgs;
                    }
                } else {
                    List<Long> permOrgs = chargeAdminOrgs.getHasPermOrgs();
                    // A partial range outside view "15" keeps only orgs that have the view's duty.
                    if (!"15".equals(orgViewType)) {
                        permOrgs = OrgUnitServiceHelper.filterOrgDuty(permOrgs, orgViewType);
                    }
                    //没有全部组织的权限，则返回有权限的组织
                    result = new HasPermOrgResultImpl(false, permOrgs);
                }

            } else {
                //用老的权限查询方式，读取管理员定义里的组织
                List<Long> bizUnits = new ArrayList<Long>();
                // Old-admin mode outside view "01" reads the business unit list from the admin
                // record and skips id 0.
                DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(),
                        "perm_admin",
                        "id, bizlist.biznumber orgid",
                        new QFilter[]{new QFilter("user", "=", adminUserId)},
                        null);
                if (doc != null && doc.size() > 0) {
                    for (int i = 0; i < doc.size(); i++) {
                        DynamicObject dObj = doc.get(i);
                        Long orgId = dObj.getLong("orgid");
                        if (orgId != 0L) {
                            bizUnits.add(orgId);
                        }
                    }
                }
                if (!"15".equals(orgViewType)) {
                    //按组织视角的职能过滤组织
                    List<Long> filterOrgDuty = OrgUnitServiceHelper.filterOrgDuty(bizUnits, orgViewType);
                    result = new HasPermOrgResultImpl(false, filterOrgDuty);
                } else {
                    //返回管理员维护界面管理范围字段表格里面的列表信息
                    result = new HasPermOrgResultImpl(false, bizUnits);
                }
            }
        }
        return result;
    }

    /**
     * Old-admin lookup by user. No admin record means no orgs and a type "10" admin means full
     * access. Admin org entries give a partial list, and a record without entries inherits from
     * its parent admin through the String overload.
     */
    private HasPermOrgResult getUserChargeAdminOrgs(Long adminUserId) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<>();
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("user", "=", adminUserId)});
        } catch (Exception e) {
            logger.warn("查询管理员查询失败", e);
        }
        //找不到对应的管理员,该用户不可能有权限.
        if (admin == null)
            return new HasPermOrgResultImpl(false, adminOrgs);

        //管理员用户Id
        Long userId = admin.getLong("user_id");

        //如果具有系统管理员身份
        if (isAdminUser(userId, "10"))
            return new HasPermOrgResultImpl(true, adminOrgs);

        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        if (adminOrgCollection == null || adminOrgCollection.isEmpty()) {
            String parentAdminID = admin.getString("parent_id");
            // The parent lookup repeats up the chain until a record with entries, a type "10"
            // admin, or no record is reached.
            result = getUserChargeAdminOrgs(parentAdminID);
        } else {
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            result = new HasPermOrgResultImpl(false, adminOrgs);
        }
        return result;
    }

    /**
     * Same as the Long overload, but looks the admin up by record id.
     */
    private HasPermOrgResult getUserChargeAdminOrgs(String adminID) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<>();
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("id", "=", adminID)});
        } catch (Exception e) {
            logger.warn("查询管理员查询失败", e);
        }
        //找不到对应的管理员,该用户不可能有权限.
        if (admin == null)
            return new HasPermOrgResultImpl(false, new ArrayList<Long>());

        //管理员用户Id
        Long userId = admin.getLong("user_id");
        //如果具有系统管理员身份
        if (isAdminUser(userId, "10"))
            return new HasPermOrgResultImpl(true, new ArrayList<Long>());

        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        if (adminOrgCollection == null || adminOrgCollection.isEmpty()) {
            String parentAdminID = admin.getString("parent_id");
            result = getUserChargeAdminOrgs(parentAdminID);
        } else {
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            result = new HasPermOrgResultImpl(false, adminOrgs);
        }
        return result;
    }


    /**
     * Under a distributed lock per admin id, reads the charge user list from the shared cache, or
     * computes it with mustQueryAll and stores it as JSON. The lock is released in the finally
     * block.
     */
    public List<Long> getAdminChargeUsers(Long adminId) {
        DLock lock = null;
        try {
            lock = DLock.create("PermissionServiceImpl/getAdminChargeUsers/" + adminId);
            lock.lock();
            String cacheType = CacheMrg.getTypeAdminChargeUsers();
            String cacheKey = String.valueOf(adminId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            if (StringUtils.isEmpty(cachedStr)) {
                UserScopeResult adminChargeUser = getAdminChargeUser(adminId, true);
                List<Long> userIDs = adminChargeUser.getUserIDs();
                CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(userIDs));
                return userIDs;
            }
            return SerializationUtils.fromJsonString(cachedStr, List.class);
        }
        finally {
            if (null != lock) {
                lock.unlock();
            }
        }
    }

    public UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        GetAdminChargeUserReq req = new GetAdminChargeUserReq(adminUserId, mustQueryAll, null);
        return getAdminChargeUser(req);
    }

    /**
     * Non-admins get nothing, and type "10" admins get full access with every user id listed only
     * when mustQueryAll. Others must belong to an admin group (new mode) or have an admin record
     * (old mode). They then get the users of their view "01" charge orgs, the partner users of
     * those orgs, and their extra users.
     */
    public UserScopeResult getAdminChargeUser(GetAdminChargeUserReq req) {
        Long adminUserId = req.getAdminUserId();
        boolean mustQueryAll = req.isMustQueryAll();
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

        //是否在管理员列表
        if(!this.isAdminUser(adminUserId)){
            return new UserScopeResultImpl(false, new ArrayList<>());
        }

        UserScopeResult result = null;
        Set<Long> userIds = new HashSet<>(128);
        //判断是否是超级管理员
        if (this.isAdminUser(adminUserId, "10")) {
            if(mustQueryAll) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "id", null, null)) {
                    for (Row row : dataSet) {
                        userIds.add(row.getLong("id"));
                    }
                }
            }
            result = new UserScopeResultImpl(true, new ArrayList<>(userIds));
        } else {
            DynamicObject adminObj = null;
            // 如果没有启用老版管理员权限则只判断是否设置了业务数据管理权限
            if (!enableOldAdmin) {
                String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminUserId + "");
                // An empty cache entry or "{}" means the admin belongs to no group.
                if (!StringUtils.isNotEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
                    return new UserScopeResultImpl(false, new ArrayList<>());
                }

                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> userAdminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                if (CollectionUtils.isEmpty(userAdminGroupIds)) {
                    return new UserScopeResultImpl(false, new ArrayList<>());
                }
            } else {
                adminObj = BusinessDataServiceHelper.loadSingle("perm_admin", "entryentity,entryentity.admin_exception_user", new QFilter[]{new QFilter("user", "=", adminUserId)});
                if (adminObj == null) {
                    return new UserScopeResultImpl(false, new ArrayList<>());
                }
            }
            HasPermOrgResult adminChargeOrgs = this.getAdminChargeOrg(adminUserId, "01", false);
            // 要查询出所有拥有管理员权限的用户
            if(mustQueryAll && adminChargeOrgs.hasAllOrgPerm() ){
                // Full org charge with mustQueryAll lists the users UserHelper.getUserIdSet
                // returns for the type set {1, 2, 3, 10}.
                Set<Long> userIdSet = UserHelper.getUserIdSet("", new HashSet(Arrays.asList(1L, 2L, 3L, 10L)));
                return new UserScopeResultImpl(true, new ArrayList(userIdSet));
            }

            // Without mustQueryAll, full charge returns full access with an empty list.
            if(!mustQueryAll && adminChargeOrgs.hasAllOrgPerm() ){
                return new UserScopeResultImpl(true, new ArrayList<>(userIds));
            }
            // 找到他自己管理的部门，然后找出部门下所有的用户
            List<Long> hasPermOrgsList = adminChargeOrgs.getHasPermOrgs();
            if (null != hasPermOrgsList && !hasPermOrgsList.isEmpty()) {
                Set<Long> inUserIdSet = req.getInUserIdSet();
                // A non-empty in-user set narrows the org user lookup; an empty one is passed as
                // an empty list.
                List<Long> inUserIdList = (null != inUserIdSet && !inUserIdSet.isEmpty()) ? new ArrayList<>(inUserIdSet) : new ArrayList<>(1);
                int hasPermOrgsSize = hasPermOrgsList.size();
                // Above 1000 permitted orgs the user lookup is split into m batches
                // (SqlUtil.getBatchCount with 500) and run on the shared two-thread pool. Results
                // are merged into userIds, and each batch uses the in-user ids as its filter.
                if(hasPermOrgsSize > 1000) {
                    int m = SqlUtil.getBatchCount(500, hasPermOrgsSize);
                    CountDownLatch countDownLatch = new CountDownLatch(m);
                    List<List<Long>> listAvg = ListUtil.averageAssign(hasPermOrgsList, m);
                    List<Future<Set<Long>>> futureList = new ArrayList<>(10);
                    for (List<Long> hasPermOrgs : listAvg) {
                        futureList.add(pool.submit(() -> {
                            try {
                                return UserServiceHelper.getAllUsersOfOrg(hasPermOrgs, false, true, inUserIdList);
                            }
                            catch (Exception e) {
                                logger.warn("AbstractPermissionServiceImpl.getAdminChargeUser.call error.", e);
                                throw new KDBizException(new ErrorCode("0", "AbstractPermissionServiceImpl.getAdminChargeUser.call error."));
                            }
                            finally {
                                countDownLatch.countDown();
                            }
                        }));
                    }
                    // Futures are read in submission order. The first failure is logged and
                    // rethrown as a KDBizException; each task counts down the latch in its finally
                    // block.
                    for (Future<Set<Long>> future : futureList) {
                        try {
                            userIds.addAll(future.get());
                        }
                        catch (Exception e) {
                            logger.warn("AbstractPermissionServiceImpl.getAdminChargeUser.getFuture error.", e);
                            throw new KDBizException(new ErrorCode("0", "AbstractPermissionServiceImpl.getAdminChargeUser.getFuture error."));
                        }
                    }
                }
                else {
                    // Up to 1000 orgs are looked up in one call.
                    userIds = new HashSet(UserServiceHelper.getAllUsersOfOrg(hasPermOrgsList, false, true, inUserIdList));
                }

                // 查询有权组织下的伙伴用户
                StringBuilder sbBizpartnerUserCountSql = new StringBuilder();
                sbBizpartnerUserCountSql.append("select count(fid) usercount from t_sec_bizpartneruser");
                // A count query first checks whether any partner user exists, so the IN query is
                // skipped when there are none.
                Integer userCount = DB.query(DBRoute.base, sbBizpartnerUserCountSql.toString(), null, new ResultSetHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            return rs.getInt(1);
                        }
                        return null;
                    }
                });
                if (userCount != null && userCount > 0) {
                    Set<Long> partnerUserIdSet = new HashSet<>(8);

                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("select fuserid from t_sec_bizpartneruser where ");
                    List<Object> hasPermOrgIdObjList = hasPermOrgsList.stream().collect(Collectors.toList());
                    // SqlBuilder.appendIn binds all permitted org ids.
                    sqlBuilder.appendIn("forgid", hasPermOrgIdObjList);
                    DB.query(DBRoute.base, sqlBuilder, new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws Exception {
                            while (rs.next()) {
                                partnerUserIdSet.add(rs.getLong("fuserid"));
                            }
                            return null;
                        }
                    });

                    userIds.addAll(partnerUserIdSet);
                }
            }
            //再把管理员负责人外的其他人加入，并去重
            if (!enableOldAdmin) {
                // New mode adds the extra users from AdminPermCache; the Set removes repeats.
                List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
                userIds.addAll(adminExtraUser);
            } else {
                // In old mode the admin record loaded above supplies the extra users; adminObj is
                // non-null here because a null record returned earlier.
                DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
                if (additionUsers.size() > 0) {
                    for (DynamicObject additionUser : additionUsers) {
                        userIds.add(Long.parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                    }
                }
            }
            // The result is always partial here.
            result = new UserScopeResultImpl(false, new ArrayList<>(userIds));
        }
        return result;
    }

    @Deprecated
    public List<Long> getAdminExtraUser(Long adminUserId) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return this.getAdminExtraUserWithParaMap(adminUserId, paraMap);
    }

    public List<Long> getAdminExtraUserWithParaMap(Long adminUserId, Map<String, Object> paraMap) {
        // Reads the mode from paraMap when set. Only admins other than type "10" have extra users;
        // all others get an empty list.
        boolean enableOldAdmin = (null != paraMap && null != paraMap.get("enableOldAdmin")) ? (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();
        List<Long> userIds = new ArrayList<>(100);
        if (this.isAdminUserWithParaMap(adminUserId, "", paraMap) && !this.isAdminUserWithParaMap(adminUserId, "10", paraMap)) {
            if (!enableOldAdmin) {
                List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
                userIds.addAll(adminExtraUser);
            } else {
                DynamicObject adminObj = BusinessDataServiceHelper.loadSingle("perm_admin", "entryentity,entryentity.admin_exception_user", new QFilter[]{new QFilter("user", "=", adminUserId)});
                if (adminObj != null) {
                    DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
                    if (additionUsers.size() > 0) {
                        for (DynamicObject additionUser : additionUsers) {
                            userIds.add(Long.parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                        }
                    }
                }
            }
        }
        return userIds;
    }


    public List<String> getAdminChargeApps(Long adminUserId) {
        // A null parameter map is passed.
        return AdminPermCache.getAdminChargeApps(adminUserId, null);
    }

    public List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap) {
        return AdminPermCache.getAdminChargeApps(adminUserId, paraMap);
    }

    public AdminAppResult getAdminApps(Long userId) {
        return this.getAdminApps(userId,false);
    }


    /**
     * With returnExtAppId, each original app is replaced by all its extension apps, or kept when
     * it has none. Otherwise each extension app is mapped back to its original and repeats
     * collapse. A null or empty app list returns the cache result unchanged.
     */
    public AdminAppResult getAdminApps(Long userId, boolean returnExtAppId) {
        AdminAppResult adminApps = AdminPermCache.getAdminApps(userId);
        List<String> appIds = adminApps.getAppIds();

        if(null != appIds && !appIds.isEmpty()){
            if (returnExtAppId){//放出扩展应用ID
                Set<String> allAppIds = new HashSet<>(8);
                // 查出所有与原始应用关联的扩展应用ID
                Map<String, Set<String>> ori2ExtAppIdMap = AppHelper.getOri2ExtAppIdMap(new HashSet<>(appIds));
                // 放出权限控制应用ID卡片，同时将他原始ID扩展应用ID也放出
                for(String appId : appIds){
                    Set<String> extSet = ori2ExtAppIdMap.get(appId);
                    if(null != extSet && !extSet.isEmpty()){
                        // 将关联的扩展应用ID都放出去
                        allAppIds.addAll(extSet);
                    }else{
                        // 没有关联对应的扩展应用，放出去自己
                        allAppIds.add(appId);
                    }
                }
                return new AdminAppResult(adminApps.needAdminAppRange(), new ArrayList<>(allAppIds));
            }

            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRelPrivate(new HashSet<>(appIds));
            // For example [ext1, a2] with ext1 mapped to a1 gives {a1, a2}.
            Set<String> appIdSet = appIds.stream().map(x -> {
                String ori = extAppAndOrgnlAppRel.get(x);
                return StringUtils.isEmpty(ori) ? x : ori;
            }).collect(Collectors.toSet());
            return new AdminAppResult(adminApps.needAdminAppRange(), new ArrayList<>(appIdSet));
        }



        return adminApps;
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd) {
        // View "15".
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", ifAdd);
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, orgViewType, ifAdd);
    }

    /**
     * Full access with mustQueryAll lists every org of view "15"; otherwise the flag and ids are
     * copied from the bos_org dimension result.
     */
    public HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll) {
        HasPermDimObjResult userHasPermDimObjs = this.getUserHasPermDimObjs(userId, "bos_org");
        if (mustQueryAll && userHasPermDimObjs.hasAllDimObjPerm()) {
            List<Long> org = OrgUnitServiceHelper.getAllOrg("15");
            return new HasPermOrgResultImpl(true, org);
        }

        return new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId) {
        HasPermOrgResult result = null;
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        // A null dimension result gives a null result.
        if (userHasPermDimObjs != null) {
            result = new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
        }
        return result;
    }

    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        try (TraceSpan span = Tracer.create("Permission", "getUserHasPermDimObjs")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("dimType", String.valueOf(dimType));

            return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, dimType);
        }
    }

    /**
     * New admin mode reads the extra users from AdminPermCache. Old mode reads them from the admin
     * record, and no record or no entries gives an empty list.
     */
    public List<Long> getUserBeyondChargeOrg(long adminId) {
        if (!PermCommonUtil.hasEnableOldAdmin()) {
            return AdminPermCache.getAdminExtraUser(adminId);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("perm_admin","entryentity,entryentity.admin_exception_user",
                new QFilter[]{new QFilter("user","=",adminId)});
        if(dynamicObject == null){
            return  new ArrayList<>(0);
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        if(Utils.isListEmpty(collection)){
            return  new ArrayList<>(0);
        }
        List<Long> exUserIds = new ArrayList<>(collection.size());
        for(DynamicObject otherManagerUser : collection){
            exUserIds.add(Long.parseLong(otherManagerUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
        }
        return exUserIds;
    }

    public List<Long> getUsersByRoleID(String roleId) {
        return UserRoleCache.getUsersByRoleId(roleId);
    }

    public List<Long> getUsersByRoleNum(String roleNum) {
        return UserRoleCache.getUsersByRoleNum(roleNum);
    }

    @Deprecated
    public DataRule getOperationRule(String appId, String entityNum, String operationKey, Long orgId) {
        // orgId is only traced; the rule is read without a user, with the app resolved by
        // getCheckPermAppId_old.
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            span.addTag("orgId", String.valueOf(orgId));

            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            return (DataRule) OperationRuleObjCache.queryOperationRule(null, checkPermAppId,
                    entityNum, operationKey,new StringBuilder(),false);
        }
    }

    @Override
    @Deprecated
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId) {
        return getOperationRuleFilter(appId, entityNum, operationKey, orgId, null);
    }

    @Override
    @Deprecated
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId, StringBuilder sbNotMatchTips) {
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            span.addTag("orgId", String.valueOf(orgId));
            RequestContext rc = RequestContext.get();
            Long userId = Long.parseLong(rc.getUserId());
            // The key covers account, user, app, entity and operation but not orgId, which the rules
            // do not depend on. The not-match tips are cached with the filter and handed to every
            // caller's builder.
            String key = String.format("%s%s%s%s%s%s", "getOperationRuleFilter_", rc.getAccountId(), userId, appId, entityNum, operationKey);
            // The supplier runs once per key on a thread. It resolves the check app with
            // getCheckPermAppId_old and the extension maps, then queries the rule for the
            // request's user.
            Map<String, Object> qFilterMap = (Map<String, Object>) ThreadCache.get(key, () -> {
                String appId_ = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
                Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
                Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
                extAppAndOrgnlAppRelParamMap.put("entityNumList",Lists.newArrayList(entityNum));
                extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("entOriAppIdMap", entOriAppIdMap);
                paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

                String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appId_, entityNum, paramMap);
                String entityNum_ = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
                StringBuilder tips = new StringBuilder();
                QFilter qFilter = (QFilter) OperationRuleObjCache.queryOperationRule(userId, checkPermAppId,entityNum_, operationKey, tips,true);
                // The map, not the filter, is cached. A missing rule is therefore kept without a
                // filter, and get("qfilter") returns null for it.
                Map<String, Object> map = new HashMap<>(8);
                map.put("tips", tips.toString());
                if(null == qFilter){
                    return map;
                }
                map.put("qfilter",qFilter);
                return map;
            });
            // Tips are appended even when the map was cached by an earlier call; a null builder
            // skips them.
            if (null != sbNotMatchTips) {
                sbNotMatchTips.append(qFilterMap.get("tips"));
            }
            return (QFilter) qFilterMap.get("qfilter");
        }
    }

    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        return OperationRuleObjCache.checkOperationRule(userId, entityNum, operationKey, pkIds, sbNotMatchTips);
    }

    @Override
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        // Uncached form; the user may be null, as the four-argument overload passes.
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            return (QFilter) OperationRuleObjCache.queryOperationRule(userId, checkPermAppId, entityNum, operationKey, sbNotMatchTips, true);
        }
    }

    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        // A null user is passed.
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
        // The app is resolved with getCheckPermAppId2, and a fresh custom map is used.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        Map<String, Object> customMap = new HashMap(16);
        return DataRuleCache.getDataRule(userID, checkPermAppId, entityNum, permItemId, customMap);
    }

    @Override
    public QFilter getDataRuleForBdProp(long userID, String appId, IDataEntityType dataEntityType, String propName, String permItemId, List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam) {
        // The entity number is taken from the entity type's name.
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
        if (CollectionUtils.isEmpty(matchDataRule)) {
            return true;
        }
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
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Only converts a possible app number; no check-permission app is resolved here.
        return DataRuleCache.getDataRuleScript(userId, appId, entityNum, permItemId, customParam);
    }

    @Override
    public Map<Object, Boolean> matchDataRule(long userID, String appId, String entityNum, String permItemId, QFilter[] filters, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataRuleCache.matchDataRule(userID, checkPermAppId, entityNum, permItemId, filters, customParam);
    }

    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, Object[] pkIds, Map<String, Object> paramMap) {
        // The primary keys become an id IN filter, and a null parameter map is replaced by an
        // empty one.
        return matchDataRule(userId, appId, entityNum, permItemId, new QFilter[]{new QFilter("id", "in", pkIds)}, null == paramMap ? new HashMap<>() : paramMap);
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds) {
        Map<String, Object> custParam = new HashMap(16);
        return matchDataRuleWithoutDim(userID, appId, entityNum, permItemId, filters, dimObjIds, custParam);
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userID, String appId, String entityNum, String permItemId, QFilter[] filters, List<Long> dimObjIds, Map<String, Object> custParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Only converts a possible app number before the match.
        return DataRuleCache.matchDataRuleWithoutDim(userID, appId, entityNum, permItemId, filters, dimObjIds, custParam);
    }

    public String getPermCtrlTypeNameByNumber(String number) {
        // Reads from the cache by number and returns the name of the first row found, or null when
        // none is found.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_ctrltype", "name", QFilter.of("number = ?", new Object[]{number}).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap))
            return null;
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    public String getPermItemNameById(String id) {
        // Same lookup by id.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("id = ?", new Object[]{id}).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap))
            return null;
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    public String getPermItemNameByNumber(String number) {
        // Same lookup by number.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("perm_permitem", "name", QFilter.of("number = ?", new Object[]{number}).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectMap))
            return null;
        Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
        return entry.get().getValue().getString("name");
    }

    public boolean setOrgFuncAndViewScheme(String appId, String formNum, Long viewScheme) {
        // A null org function is resolved from the view scheme.
        return setOrgFuncAndViewScheme(appId, formNum, null, viewScheme);
    }

    public boolean setOrgFuncAndViewScheme(String appId, Long viewScheme) {
        // A single space as form number marks the app-level row; queryViewSchemeCfg and
        // deleteViewSchemeCfg use the same marker.
        return setOrgFuncAndViewScheme(appId, " ", null, viewScheme);
    }

    public boolean setOrgFuncAndViewScheme(String appId, String formNum, Long orgFunc, Long viewScheme) {
        // The app id and view scheme are required; missing ones give false.
        if (StringUtils.isEmpty(appId) || viewScheme == null) {
            logger.debug("\u5e94\u7528id\uff0c\u89c6\u56fe\u65b9\u6848id\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a");
            return false;
        }
        if (orgFunc == null) {
            // The org function defaults to the tree type of the view scheme; if the scheme is not
            // found, it stays null.
            DynamicObjectCollection query = QueryServiceHelper.query("bos_org_viewschema", "treetypeid", new QFilter[]{
                    new QFilter("id", "=", viewScheme)});
            if (!query.isEmpty()) {
                orgFunc = query.get(0).getLong("treetypeid");
            }
        }
        try {
            // The first existing row for the app and form is updated, otherwise a new one is
            // created. Errors are logged and give false.
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_custviewscheme", "orgfunc, viewscheme", new QFilter[]{
                    new QFilter("bizapp", "=", appId),
                    new QFilter("bizobject", "=", formNum)});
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
     * app+form row, then the app-level row, then the org function of the org property, and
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
        // The main org property is cast to OrgProp, so the main org field must be an org property.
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
            return query.get(0).getLong("viewscheme");
        }
        // 取表里的应用配置的视图权限方案id
        query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme", new QFilter[]{
                new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", " ")});
        // The app-level row is the one whose form number is a single space.
        if (!query.isEmpty()) {
            return query.get(0).getLong("viewscheme");
        }
        // 取组织树类型配置，作为默认权限方案
        String orgFunc = orgProp.getOrgFunc();
        if (StringUtils.isNotEmpty(orgFunc)) {
            // The org function text is parsed as the scheme id, so it must hold a number.
            return Long.valueOf(orgFunc);
        }
        return DEFAULT_VIEWID;
    }

    /**
     * App-level lookup: the app row, then the app's org function, then DEFAULT_VIEWID.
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
            return query.get(0).getLong("viewscheme");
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
            // True only when at least one row was deleted; no match is logged at debug level.
            int result = DeleteServiceHelper.delete("perm_custviewscheme", new QFilter[]{
                    new QFilter("bizapp", "=", appId),
                    new QFilter("bizobject", "=", formNum)});
            if (result > 0)
                return true;
            logger.debug("\u6ca1\u6709\u7b26\u5408\u67e5\u8be2\u6761\u4ef6\u7684\u6570\u636e");
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage(), e);
        }
        return false;
    }

    public boolean deleteViewSchemeCfg(String appId) {
        // Deletes the app-level row, marked by a single space.
        return deleteViewSchemeCfg(appId, " ");
    }

    /**
     * Finds the enabled statements for the form and locale with status C. With several, the
     * highest version wins, comparing the number after the version's first character; for example
     * v1.2 and v2.0 compare as 1.2 and 2.0. The user must sign unless their latest record for that
     * version has isagree "1". The map holds id, content and form only when signing is needed.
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
            privacystmt = privacystmts.get(0);
        } else {
            privacystmt = privacystmts.stream().max(Comparator.comparing(dynamicObject -> Double.valueOf(dynamicObject.getString("version").substring(1)))).get();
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
        // History records are read only when the user has no current signature record.
        if (privacystmtSigns.length == 0) {
            privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmthistory",
                    "id, privacystmt, isagree, modifytime", filters);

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
     * Among signatures for the given version, the one with the greatest modifytime text wins; null
     * when none match.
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

	/**
     * 获取对userId禁用的应用id
     * 如果在不同组织中对同一应用，既有授权又有禁用，则默认不禁用该应用
	 */
	public Set<String> getAppBlackSet(Long userId) {
		// Returns apps blocked for the user among all-user apps. Each of the user's departments
		// collects the black-list apps set on it, or on one of its superiors in view "01" when the
		// entry includes sub-orgs. If any department has none, nothing is blocked; otherwise the
		// result is the intersection across departments.
		Set<String> appBlackSet = new HashSet<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter alluserApp = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist",
				"id, org, app, isincludesuborg", new QFilter[] { enableFilter, alluserApp });
		if (appBlackList == null || appBlackList.length == 0) {
			// 没有黑名单，直接返回空set
			return appBlackSet;
		}
		// 取用户信息
		List<Map<String, Object>> userInfos = UserServiceHelper.getPosition(Collections.singletonList(userId));
		if (CollectionUtils.isEmpty(userInfos)) {
			// 找不到用户，直接返回
			return appBlackSet;
		}
		List<Map<String, DynamicObject>> orgInfos = (List<Map<String, DynamicObject>>) userInfos.get(0)
				.get("entryentity");
		if (CollectionUtils.isEmpty(orgInfos)) {
			// 没有归属组织时直接返回
			return appBlackSet;
		}
		// 取用户上级组织id
		List<Long> orgIds = new ArrayList<>();
		orgInfos.forEach(orgInfoMap -> {
			DynamicObject dpt = orgInfoMap.get("dpt");
			if (null != dpt) {
				// Departments are matched by their masterid.
				orgIds.add(dpt.getLong("masterid"));
			}
		});
		Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgIds);
		Map<Long, List<String>> map = new HashMap<>();
		int num = 0;
		for (Map<String, DynamicObject> orgInfo : orgInfos) {
			DynamicObject dpt = orgInfo.get("dpt");
			if (null == dpt) {
				continue;
			}
			Long orgId = dpt.getLong("masterid");
			List<String> orgAppBlackList = new ArrayList<>();
			List<Long> superiorOrgs = superiorOrgMap.get(orgId);
			for (DynamicObject appBlack : appBlackList) {
				boolean isincludesuborg = appBlack.getBoolean("isincludesuborg");
				DynamicObject org = appBlack.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObject app = appBlack.getDynamicObject("app");
				if (app == null) {
					continue;
				}
				Long appOrgId = org.getLong("id");
				String appId = app.getString("id");
				if (isincludesuborg) {
					// A sub-org entry applies on its own org and on any org that has it among its
					// superiors.
					if (superiorOrgs != null && (superiorOrgs.contains(appOrgId) || orgId.equals(appOrgId))) {
						orgAppBlackList.add(appId);
					}
				} else {
					if (orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				}
			}
			// The first department without blocks ends the scan; num then falls short of the
			// department count, and the empty set is returned.
			if (CollectionUtils.isEmpty(orgAppBlackList)) {
				// 当前org中没有禁用项
				break;
			} else {
				num++;
				map.put(orgId, orgAppBlackList);
			}
		}
		// 有组织没有禁用项时，不禁用任何应用
		if (num != orgInfos.size()) {
			return appBlackSet;
		}
		// 将各个组织的appId取交集
		List<String> result = map.values().stream().reduce((a, b) -> {
			// retainAll narrows the first department's list in place.
			a.retainAll(b);
			return a;
		}).orElseGet(ArrayList::new);
		appBlackSet.addAll(result);
		return appBlackSet;
	}
	
	/**
	 * 删除指定用户的权限
	 *
	 * @param userIds   用户id列表
	 * @param errorInfo 错误信息
	 */
	public boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
		// Deletes the permission rows of the given users: direct grants and details, role links,
		// business roles, shields, field, data and data-rule rows, super-user rows, and
		// memberships in groups that carry a business or general role. This runs in one required
		// transaction, then all caches are cleared. A failure marks rollback, appends the message
		// and returns false; null or empty input returns true.
		if (userIds != null && !userIds.isEmpty()) {
			if (errorInfo == null) {
				errorInfo = new StringBuilder();
			}

			boolean result = true;
			QFilter userFilter = new QFilter("user", "in", userIds);

			TXHandle h = TX.required();
			Throwable primaryError = null;

			try {
				try {
					// The Long ids form a comma list in the SQL text, for example [1,2] gives 1,2.
					List<String> collect = userIds.stream().map(String::valueOf).collect(Collectors.toList());
					String userIdStr = String.join(",", collect);

					// 删除用户权限单据表
					String directSql = "delete from t_perm_userperm where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, directSql, null);

					// 删除用户权限明细表
					String directDetailSql = "delete from t_perm_userpermdetail where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, directDetailSql, null);

					// 删除用户角色关系
					String userroleSql = "delete from t_perm_userrole where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, userroleSql, null);

					// 删除用户业务角色关系
					DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{userFilter});

					// 删除功能权限禁用
					String userDisPermSql = "delete from t_perm_disfunperm where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, userDisPermSql, null);

					// 删除字段权限
					DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[]{userFilter});
					DeleteServiceHelper.delete("perm_userfieldscheme", new QFilter[]{userFilter});

					// 删除数据权限
					DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{userFilter});
					String userPermDataRuleSql = "delete from t_perm_userdatarule where fuserid in(" + userIdStr + ")";
					String userBdPropDataRuleSql = "delete from t_perm_userdatarule_prop where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, userPermDataRuleSql, null);
					DB.execute(DBRoute.permission, userBdPropDataRuleSql, null);

					// 删除超级管理员
					DeleteServiceHelper.delete("perm_superuser", new QFilter[]{userFilter});

					// 删除用户组成员
					// 1.取用户对应的分配了业务角色的用户组
					StringBuilder usrGrpSql = new StringBuilder(
							"select ugs.fuserid as userid,ugs.fusergroupid as usergroupid from t_sec_usergroupstaff ugs ");
					usrGrpSql.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
							.append("where ugs.fuserid in (").append(userIdStr).append(")");
					// Maps each user to the groups that carry a business role; the memberships are
					// then deleted per user.
					Map<Long, Set<Long>> resultMap = DB.query(DBRoute.base, usrGrpSql.toString(), resultSet -> {
						Map<Long, Set<Long>> map = new HashMap<>();
						while (resultSet.next()) {
							Long userId = resultSet.getLong("userid");
							Long userGroupId = resultSet.getLong("usergroupid");
							map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
						}
						return map;
					});
					for (Map.Entry<Long, Set<Long>> entry : resultMap.entrySet()) {
						DeleteServiceHelper.delete("bos_usergroupstaff",
								new QFilter[]{new QFilter("user", "=", entry.getKey())
										.and("usergroup", "in", entry.getValue())});
					}

					// 2.取用户对应的分配了通用角色的用户组
					StringBuilder usrgrpCommRoleSql = new StringBuilder();
					usrgrpCommRoleSql.append("select b.fuserid, b.fusergroupid from t_perm_usrgrprole a ");
					usrgrpCommRoleSql.append("inner join t_sec_usergroupstaff b on b.fusergroupid  = a.fusrgrpid ");
					usrgrpCommRoleSql.append("where b.fuserid in (").append(userIdStr).append(')');
					// Same grouping for groups that carry a general role.
					Map<Long, Set<Long>> usrgrpCommRoleMap = DB.query(DBRoute.base, usrgrpCommRoleSql.toString(),
							resultSet -> {
								Map<Long, Set<Long>> map = new HashMap<>();
								while (resultSet.next()) {
									Long userId = resultSet.getLong("fuserid");
									Long userGroupId = resultSet.getLong("fusergroupid");
									map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
								}
								return map;
							});
					for (Map.Entry<Long, Set<Long>> entry : usrgrpCommRoleMap.entrySet()) {
						DeleteServiceHelper.delete("bos_usergroupstaff",
								new QFilter[]{new QFilter("user", "=", entry.getKey())
										.and("usergroup", "in", entry.getValue())});
					}

				} catch (Exception ex) {
					h.markRollback();
					logger.warn("删除指定用户权限异常", ex);
					result = false;
					errorInfo.append(ex.getMessage());
				}
			} catch (Throwable t) {
				primaryError = t;
				throw t;
			} finally {
				// The handle is closed by hand; a close failure is attached to a primary error as
				// suppressed.
				if (h != null) {
					if (primaryError != null) {
						try {
							h.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						h.close();
					}
				}
			}

			// 事务结束后清除缓存
			clearAllCache();

			// Caches are cleared even when the delete failed and was rolled back.
			return result;
		} else {
			return true;
		}
	}

	public List<Long> getUserBizRoles(Long pUserID) {
		return UserBizRoleCache.getUserBizRoles(pUserID);
	}

	/**
	 * 判断某用户是否是指定业务规则的责任人
	 *
	 * @param userID     责任人id
	 * @param orgID      组织id,当orgID为空时，只判断 用户是否是对应业务规则上的责任人
	 * @param appID      应用id
	 * @param entityNum  单据的编号
	 * @param operateKey 操作的关键字
	 * @return 是什么返回true,不是返回false
	 */
	public boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
		// Exists query over perm_director; a null orgID drops the org filter, so any org matches.
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appID);
		QFilter entityFilter = new QFilter("operationruleobj.entitytype", "=", entityNum);
		QFilter opKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter userFilter = new QFilter("director", "=", userID);

		QFilter[] qFilters = null;
		if (orgID == null) {
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter};
		} else {
			QFilter orgFilter = new QFilter("org", "=", orgID);
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter, orgFilter};
		}
		return QueryServiceHelper.exists("perm_director", qFilters);
	}

	/**
	 * 获取用户作为某一个操作规则的责任人的负责组织
	 *
	 * @param userId     用户id
	 * @param appId      应用id
	 * @param entityNum  单据编码
	 * @param operateKey 操作key
	 * @return 当前用户负责的组织id集合
	 */
	public List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey) {
		// Queries enabled rule objects where the user is director for the app, entity and
		// operation, and collects each row's org key.
		List<Long> inchargeOrgs = new ArrayList<>(8);
		ORM orm = ORM.create();
		String selectFields = "id, org.id";
		QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
		QFilter operateKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
		QFilter directorFilter = new QFilter("director.id", "=", userId);
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);
		QFilter[] filters = { entityFilter, operateKeyFilter, objenabledFilter, directorFilter, appFilter };
		List<DynamicObject> list = orm.query("perm_director", selectFields, filters);
		if (list == null || list.size() == 0) {
			return inchargeOrgs;
		}
		DynamicObject org = null;
		for (DynamicObject director : list) {
			org = director.getDynamicObject("org");
			inchargeOrgs.add((Long) org.getPkValue());
		}
		return inchargeOrgs;
	}

	/**
	 * 是否启用有效期控制
	 *
	 * @return 是：true，否：false
	 */
	public boolean isEnableValidateTime() {
		return PermCommonUtil.isEnableValidateTime();
	}

	/**
	 * 是否启用单一业务角色控制
	 *
	 * @return 是：true，否：false
	 */
	public boolean isEnableSingleBizRole() {
		return PermCommonUtil.isEnableSingleBizRole();
	}

	/**
	 * 权限校验
	 *
	 * @param userId         用户id
	 * @param dimType        维度类型
	 * @param orgIdViewTypeMap   组织ID与对应的视图类型
	 * @param appId          应用id
	 * @param entityNum      实体标识
	 * @param permItemId       功能标识
	 * @param appointOrg     是否指定组织
	 * @return 返回校验结果 : 1-有权限,0-无权限
	 */
	public int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, 
			String permItemId, boolean appointOrg) {
		// With appointOrg, an empty map fails and each org is checked in its own view until one
		// passes. Without it, the org map is ignored and the plain function check decides.
		if (CollectionUtils.isEmpty(orgIdViewTypeMap) && appointOrg) {
			return 0;
		}

		boolean superUser = isSuperUser(userId);
		// 超级用户
		if (superUser) {
			return 1;
		}

		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		// 实体没有关联功能点
		if (!hasBindingFunPerm) {
			return 1;
		}

		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);

		if (!validPermItemId) {
			return 0;
		}

		// The first form of the suitable dimension type is used for the checks.
		dimType = PermCommonUtil.getSuitableDimType(dimType)[0];
		if (appointOrg) {
			for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
				Long orgId = entry.getKey();
				String orgViewType = entry.getValue();
				// 只要其中一个检查通过就返回
				int tempCheckResult = checkPermission(userId, orgViewType, dimType, orgId, appId, entityNum, permItemId);
				if (tempCheckResult == 1) {
					return 1;
				}
			}
			return 0;
		} else {
			// 未指定组织时，判断用户是否有该功能权限
			boolean result = hasSpecificPerm(userId.longValue(), null, appId, entityNum, permItemId);
			if (result) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	/**
     * 批量权限校验（不校验菜单应用）
     * @param userId 要校验的用户ID
     *
     * @param appId  功能所在的应用ID 如果是批量校验多个特定应用上的，请置空该值
     *
     * @param entityNum 要校验的实体ID
     *
     * @param permItemId 要校验的功能点
     *
     * @param checkDimObjParam 待校验的组织参数
     *
     * @return 无权限的校验参数，空列表说明用户对这些对象都拥有访问权限；
     *         null 表示功能点无效或没有可校验的应用
     */
    @Override
    public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
                                                       List<CheckDimObjParam> checkDimObjParam) {
        return checkPermissionBatch(userId, appId, entityNum, permItemId, checkDimObjParam, false);
    }

    /**
     * 批量权限校验
     * @param userId 要校验的用户ID
     *
     * @param appId  功能所在的应用ID 如果是批量校验多个特定应用上的，请置空该值
     *
     * @param entityNum 要校验的实体ID
     *
     * @param permItemId 要校验的功能点
     *
     * @param checkDimObjParam 待校验的组织参数
     *
     * @param pNeedCheckMenuApp true 需要校验菜单应用，false 只校验单据所属于的应用
     *
     * @return 无权限的校验参数，空列表说明用户对这些对象都拥有访问权限；
     *         null 表示功能点无效或没有可校验的应用
     */
    public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
                                                       List<CheckDimObjParam> checkDimObjParam, boolean pNeedCheckMenuApp) {
        // With an app, a single-app check runs. Otherwise each check app, plus on request the apps
        // whose menus open this entity, is checked. An app with no failures returns an empty list,
        // and null results are skipped. Otherwise failures are narrowed to entries failing in
        // every app, and null is returned when no app gave a usable result.
        if (StringUtils.isNotEmpty(appId)) {
            //指定应用不需要考虑菜单应用
            return checkPermissionBatchPrivate(userId, appId, entityNum, permItemId, checkDimObjParam);
        } else {
            List<CheckDimObjParam> result = null;
            List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);

            if (allCheckPermAppIds != null && !allCheckPermAppIds.isEmpty()) {

                if (pNeedCheckMenuApp) {
                    Map<String, List<AppMenuInfo>> allAppMenus =  AppMetadataCache.getAllAppMenus();
                    List<AppMenuInfo> appMenuInfoList = allAppMenus.values().stream().flatMap(x -> x.stream())
                            .collect(Collectors.toList()).stream().filter(x -> Objects.equals(entityNum, x.getFormId()))
                            .collect(Collectors.toList());
                    Set<String> menuAppIds = new HashSet<>(8);

                    if (null != appMenuInfoList && !appMenuInfoList.isEmpty()) {

                        Set<String> appNumSet = appMenuInfoList.stream().filter(x -> StringUtils.isNotEmpty(x.getAppId()))
                                .map(x -> x.getAppId()).collect(Collectors.toSet());

                        for (String appNum : appNumSet) {
                            AppInfo appInfo = null;
                            try {
                                appInfo = AppHelper.getMetaAppInfo(appNum);
                            } catch (Exception e) {
                                //校验应用编码时出现异常，忽略该应用编码
                                logger.debug(e.getMessage());
                                continue;
                            }

                            if (null == appInfo) {
                                continue;
                            }

                            menuAppIds.add(appInfo.getId());
                        }
                    }
                    // Menu app ids are appended to the list returned by PermCommonUtil.
                    allCheckPermAppIds.addAll(menuAppIds);
                }

                for (String checkPermAppId : allCheckPermAppIds) {
                    List<CheckDimObjParam> tempList = checkPermissionBatchPrivate(userId, checkPermAppId, entityNum,
                            permItemId, checkDimObjParam);
                    if (tempList == null) {
                        //功能点无效或无任何有权组织
                        continue;
                    } else if (tempList != null && tempList.isEmpty()) {
                        //在该应用中校验用户对参数中的列表都是有权限的
                        return new ArrayList<CheckDimObjParam>(0);
                    } else if (result == null) {
                        // The first app with failures seeds the result.
                        result = tempList;
                    } else {
                        //取交集
                        Iterator<CheckDimObjParam> iterator = result.iterator();
                        // Entries are compared by id. A failure is kept only if the same id fails
                        // in this app too, and matched ids are removed from tempList; entries with
                        // a null id are always kept. For example result ids {1,2} and app failures
                        // {2,3} leave {2}.
                        while (iterator.hasNext()) {
                            CheckDimObjParam chkParam = iterator.next();

                            Object pkId = chkParam.getId();
                            if (pkId == null) {
                                //主键为空时跳过
                                continue;
                            }

                            //标识是否在应用集合里存在这个主键
                            boolean foundPkId = false;

                            Iterator<CheckDimObjParam> iterator2 = tempList.iterator();
                            while (iterator2.hasNext()) {
                                CheckDimObjParam chkParam2 = iterator2.next();

                                Object pkId2 = chkParam2.getId();
                                if (pkId.equals(pkId2)) {
                                    foundPkId = true;
                                    //从应用中去掉，防止与之后的有重复
                                    iterator2.remove();
                                }
                            }

                            if (!foundPkId) {
                                //当前主键在该应用中有权限，从无权限结果中去掉
                                iterator.remove();
                            }
                        }
                    }
                }
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * 在指定应用中批量权限校验
     * @param userId 要校验的用户ID
     *
     * @param appId  功能所在的应用ID
     *
     * @param entityNum 要校验的实体ID
     *
     * @param permItemId 要校验的功能点
     *
     * @param checkDimObjParam 待校验的组织参数
     *
     * @return 无权限的校验参数，空列表说明用户对这些对象都拥有访问权限；
     *         null 表示功能点无效或无任何有权组织
     */
    private List<CheckDimObjParam> checkPermissionBatchPrivate(Long userId, String appId, String entityNum, String permItemId,
                                                               List<CheckDimObjParam> checkDimObjParam) {
        List<CheckDimObjParam> result = new ArrayList<>(10);

        // 超级用户
        boolean superUser = isSuperUser(userId);
        // Super users get an empty list, meaning no failures.
        if (superUser) {
            // 超级用户跳过校验
            return result;
        }

        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);

        if (!validPermItemId) {
            //功能点无效
            return null;
        }

        // An unbound item has no failures.
        boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
        if (!isBind) {
            return result;
        }

        if (CollectionUtils.isEmpty(checkDimObjParam)) {
            return result;
        }
        
        // "1" 主维度，"2" 辅助维度
        String dimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
        String assistDimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
        String assistDimensionFieldKey = PermCommonUtil.getCheckPermOrg(entityNum, "2");

        // The main range is always computed; the assist range only when its view differs.
        HasPermOrgResult dimensionResult = getAllPermOrgs(userId.longValue(), dimensionFieldView, appId, entityNum, permItemId);

        if (dimensionResult.hasAllOrgPerm()) {
            result = new ArrayList<>(10);
        } else {

            List<Long> dimensioinHasPermOrgs = dimensionResult.getHasPermOrgs();

            // Without an assist field, entries fail when their main org is set and not permitted;
            // entries without a main org never fail.
            if (StringUtils.isEmpty(assistDimensionFieldKey)) {
                if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
                    result = null;
                } else {
                    result = checkDimObjParam.stream()
                            .filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg()))
                            .collect(Collectors.toList());
                }

            } else if (dimensionFieldView.equals(assistDimensionFieldView)) {
                // When both views are the same, an entry fails only when neither its main nor its
                // assist org is permitted, and entries without a main org pass. For example with
                // {1} permitted, (2,1) passes and (2,3) fails.
                if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
                    result = null;
                } else {
                    result = checkDimObjParam.stream()
                            .filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg()) && !dimensioinHasPermOrgs.contains(x.getAssistDimensionOrg()))
                            .collect(Collectors.toList());
                }
            } else {
                HasPermOrgResult assistDimensionResult = getAllPermOrgs(userId.longValue(), assistDimensionFieldView, appId, entityNum,
                        permItemId);
                // A full assist range clears every failure, even when the main range is partial.
                if (assistDimensionResult.hasAllOrgPerm()) {
                    result = new ArrayList<>(10);
                } else {

                    List<Long> assistDimensionHasPermOrgs = assistDimensionResult.getHasPermOrgs();
                    if (CollectionUtils.isEmpty(dimensioinHasPermOrgs) && CollectionUtils.isEmpty(assistDimensionHasPermOrgs)) {
                        // No permitted org in either view gives null, which the multi-app caller
                        // skips.
                        result = null;
                    } else {
                        // When main and assist views differ, an entry is reported when its main
                        // org is set and not permitted in its view, and its assist org is either
                        // missing or not permitted in its own view.
                        result = checkDimObjParam.stream()
                                .filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg())
                                        && (null == x.getAssistDimensionOrg() || !assistDimensionHasPermOrgs.contains(x.getAssistDimensionOrg())))
                                .collect(Collectors.toList());
                    }
                }
            }
        }

        return result;
    }
    
    /**
	 * 用户分配整体权限
	 * 
	 * @param userId            申请人
	 * @param ovrallDataRuleList 分配的数据规则列表
	 * @param assignMode        数据规则分配方式
	 * @param processInfo       错误信息
	 * 
	 * @return 是否分配成功
	 */
	@Deprecated
	public boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {
		return DataRuleCache.userAssignOverAllDataRules(userId, ovrallDataRuleList, assignMode, processInfo);
	}

	/**
	 * 获取用户对某一实体的整体数据规则
	 * 
	 * @param userId       用户id
	 * @param entityNum    实体标识
	 * @return 用户数据权限过滤条件
	 */
	@Deprecated
	public QFilter getUserOverAllDataRule(Long userId, String entityNum){
		return DataRuleCache.getUserOverAllDataRules(userId, entityNum);
	}

	/**
	 * 获取用户的整体数据规则，按实体标识分组
	 */
	@Deprecated
	public Map<String, QFilter> getUserOverAllDataRule(Long userId) {
		return DataRuleCache.getUserOverAllDataRules(userId);
	}

	/**
     * 获取用户对某一单据的整体数据规则过滤条件
     * 
     * @param userId       用户id
     * @param billEntityNum    实体编号
     * @return 用户数据权限过滤条件
     */
    @Deprecated
	public QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
    	return DataRuleCache.getUserOverAllDataRulesFilter(userId, billEntityNum);
	}

	/**
	 * 判断是否启用了老版本的默认管理员
	 */
	public boolean hasEnableOldAdmin() {
		return PermCommonUtil.hasEnableOldAdmin();
	}

	/**
	 * 获取指定操作规则的sql脚本
	 */
	public StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser,
			boolean containExUserGrp, boolean containExRole) {
		return PermDataMigrationUtils.generateOpRulesSql(rulesId, containEnabledStatus, containExUser, containExUserGrp,
				containExRole);
	}

	/**
	 * 根据sql导出数据到文件
	 */
	public List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {
		return PermDataMigrationUtils.exportDataBySqlFile(sbSql, exportPath, threshold);
	}

	/**
	 * 根据sql文件导入数据
	 */
	public boolean importDataBySqlFile(List<String> fileUrlList) {
		return PermDataMigrationUtils.importDataBySqlFile(fileUrlList);
	}

	/**
	 * 获取通用角色sql脚本
	 */
	public StringBuilder generateComRolesSql(Set<String> roleIds) {
		// Builds the parameter map for the given general roles with field, data rule, dimension
		// user and dimension group content, control type ALL, and isPreset "0".
		Map<String, Object> paraMap = new HashMap<>(3);
		paraMap.put("roleIds", roleIds);
		paraMap.put("include_field", true);
		paraMap.put("include_dr", true);
		paraMap.put("include_dimuser", true);
		paraMap.put("include_dimug", true);
		paraMap.put("controltype", "ALL");
		paraMap.put("isPreset", "0");
		return PermDataMigrationUtils.generateComRolesSql(paraMap);
	}


    public StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {
        return PermDataMigrationUtils.generateBizRolesSql(bizRoleIds);
    }

    public Map<String, Boolean> getListViewHasPermBtnList(long userId, String appId, String formNum) {
        // List views pass no dimension objects, 0 and 0.
        return BatchCheckPermCache.getCache4UserHasPermBtns(true, userId, 0, 0, appId, formNum);
    }

    public Map<String, Boolean> getBillViewHasPermBtnList(long userId, long dimObjId, long assistDimObjId, String appId, String formNum) {
        return BatchCheckPermCache.getCache4UserHasPermBtns(false, userId, dimObjId, assistDimObjId, appId, formNum);
    }

    @Deprecated
    public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum) {
        // Without an app, each check app's map is merged so that an item is true when any app
        // grants it; a stored true is never overwritten by a later false. An empty app list gives
        // an empty map.
        Map<String, Boolean> result = new HashMap<>(8);
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(formNum));
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        if (StringUtils.isNotEmpty(appId)) {
            return getHasPermItems(userId, appId, formNum, paramMap);
        }
        // The form number is turned into its entity number before the check apps are found.
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
        if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {
            return result;
        }
        for (String checkPermAppId : allCheckPermAppIds) {
            Map<String, Boolean> tempResult = getHasPermItems(userId, checkPermAppId, entityNum, paramMap);
            if (tempResult == null || tempResult.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Boolean> entry : tempResult.entrySet()) {
                String key = entry.getKey();
                Boolean val = entry.getValue();
                if (Boolean.TRUE.equals(result.get(key))) {
                    continue;
                }
                result.put(key, val);
            }
        }
        return result;
    }

    public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum, Map<String, Object> paramMap) {
        return BatchCheckPermCache.getCache4UserHasPermItems(true, userId, 0, 0, appId, formNum, paramMap);
    }

    public Map<String, Boolean> getHasPermItems(Long userId, long dimId, long assistDimId, String appId, String formNum) {
        return BatchCheckPermCache.getCache4UserHasPermItems(false, userId, dimId, assistDimId, appId, formNum);
    }

    public Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        return PermCommonUtil.getCheckPermAllUserAppEntMap();
    }

    /**
     * Type "10" admins get full access. Type "20" admins get the union of their charge in views
     * "01" and "15", full in both giving full access, with a full view expanded to its orgs. In
     * old-admin mode the view "01" range comes from the admin record and business units from its
     * list, never full access. Others get nothing.
     */
    public HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        HasPermOrgResult result = null;
        List<Long> hasPermOrgs = new ArrayList<>();

        if (isAdminUser(adminUserId, "10")) {
            // 类型10的管理员管辖全部组织
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
        } else if (isAdminUser(adminUserId, "20")) {
            if (!enableOldAdmin) {
                HasPermOrgResult chargeOrgResult = AdminPermCache.getAdminChargeOrgRange(adminUserId, "01");
                HasPermOrgResult chargeBizUnitResult = AdminPermCache.getAdminChargeOrgRange(adminUserId, "15");
                boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm(),
                        chargeAllBizUnit = chargeBizUnitResult.hasAllOrgPerm();
                if (chargeAllOrg && chargeAllBizUnit) {
                    result = new HasPermOrgResultImpl(true, new ArrayList<>());
                } else {
                    List<Long> chargeOrgList = chargeAllOrg ? getAllOrg("01") : chargeOrgResult.getHasPermOrgs(),
                            chargeBizUnitList = chargeAllBizUnit ? getAllOrg("15") : chargeBizUnitResult.getHasPermOrgs();
                    // The two lists are concatenated, so an org charged in both views appears
                    // twice.
                    chargeOrgList.addAll(chargeBizUnitList);
                    result = new HasPermOrgResultImpl(false, chargeOrgList);
                }
            } else {
                HasPermOrgResult chargeOrgResult = getUserChargeAdminOrgs(adminUserId);
                List<Long> bizUnits = new ArrayList<>();
                DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
                        "id, bizlist.biznumber orgid", new QFilter[]{new QFilter("user", "=", adminUserId)}, null);
                if (doc != null && doc.size() > 0) {
                    for (int i = 0; i < doc.size(); i++) {
                        DynamicObject dObj = doc.get(i);
                        Long orgId = dObj.getLong("orgid");
                        if (orgId == 0) {
                            continue;
                        }
                        bizUnits.add(orgId);
                    }
                }
                boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
                List<Long> chargeOrgList = chargeAllOrg ? getAllOrg("01") : chargeOrgResult.getHasPermOrgs();
                bizUnits.addAll(chargeOrgList);
                result = new HasPermOrgResultImpl(false, bizUnits);
            }
        } else {
            // 既非类型10也非类型20的管理员不管辖任何组织
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
        }
        return result;
    }

    /**
     * Lists org ids from the structure rows of the view number, read through the cache; rows
     * without an org are skipped.
     */
    private List<Long> getAllOrg(String orgViewType) {
        QFilter viewFilter = new QFilter("view.number", "=", orgViewType);
        QFilter[] filters = new QFilter[]{viewFilter};
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", filters);
        // 如果运营体系中没有数据，则不需要去查询组织
        if (CollectionUtils.isEmpty(structureMap)) {
            return new ArrayList<>();
        }
        List<Long> allOrgIds = new ArrayList<Long>(structureMap.size());
        for (DynamicObject structureObj : structureMap.values()) {
            DynamicObject orgObj = structureObj.getDynamicObject("org");
            if (orgObj != null) {
                allOrgIds.add(orgObj.getLong("id"));
            }

        }
        return allOrgIds;
    }

    /**
     * <pre>
     * 修改单据状态时判断修改的数据是否都在当前管理员的管辖范围内, 并给出提示信息:
     * 可以传入"业务组织"或"组织属性"
     *
     * 针对批量选择的单据,把在管辖范围内和不在管辖范围内的行分开
     *
     * @param model 视图值模型
     * @param view 表单界面
     * @param orgIdProperty 组织id对应的弱类型字段标识
     * @param orgDymProperty 组织对应的动态属性字段标识
     *
     * @param selectrows 选择的行下标
     * @param currUserId 操作的管理员id
     * @param opName 当前操作

     * @return result[0] 选择的行中能管辖的组织行下标
     *         result[1] 选择的行中不能管辖的组织行下标
     *
     */
    public int[][] checkAdminChargeOrgsAndHint(IDataModel model, IFormView view, String orgIdProperty,
                                               String orgDymProperty, int[] selectrows, long currUserId, String opName) {
        // Splits selected rows into in-charge and not-in-charge by each row's org, reading the
        // admin's charge list from the shared cache or computing and caching it. Full access is
        // cached as the marker literal and returns every row as in charge. Rows without an org
        // count as in charge.
        int[][] result = new int[2][];
        String cacheType = CacheMrg.getType4AdminChargeOrgs();
        String cacheKey = cacheType + "_" + currUserId;
        String cache = CacheMrg.getCache(cacheType, cacheKey);
        List<Long> adminChargeOrgs = null;
        if (StringUtils.isNotEmpty(cache)) {
            if ("chargeAllOrgAndBizUnit".equals(cache)) {
                result[0] = selectrows;
                return result;
            }
            adminChargeOrgs = JSON.parseArray(cache, Long.class);
        } else {
            HasPermOrgResult orgResult = getAdminChargeOrgAndBizUnit(currUserId);
            if (orgResult.hasAllOrgPerm()) {
                result[0] = selectrows;
                CacheMrg.putCache(cacheType, cacheKey, "chargeAllOrgAndBizUnit");
                return result;
            }
            adminChargeOrgs = orgResult.getHasPermOrgs();
            cache = JSON.toJSONString(adminChargeOrgs);
            CacheMrg.putCache(cacheType, cacheKey, cache);
        }
        // An empty charge list puts every selected row in result[1].
        if (adminChargeOrgs.isEmpty()) {
            result[1] = selectrows;
            return result;
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        Long orgId = null;
        for (int row : selectrows) {
            if (StringUtils.isNotEmpty(orgIdProperty)) {
                // orgIdProperty takes precedence, and its value is the id as a String.
                String value = (String) model.getValue(orgIdProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                orgId = Long.parseLong(value);
            } else {
                DynamicObject value = (DynamicObject) model.getValue(orgDymProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                orgId = (Long) value.getPkValue();
            }
            if (adminChargeOrgs.contains(orgId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            // 提示管辖不了的组织名称
            int dontChargeOrgsCount = result[1].length;
            StringBuilder builder = new StringBuilder();
            // With two failing rows the text starts with the org label and lists both names; with
            // five it lists three names and then the count 5, without the label.
            int threshold = Math.min(dontChargeOrgsCount, 3);
            if (dontChargeOrgsCount <= 3) {
                builder.append(ResManager.loadKDString("组织", "AbstractPermissionServiceImpl_35", "bos-mservice-permission", new Object[0])).append("：");
            }
            for (int index = 0; index < threshold; index++) {
                // Names are read from orgDymProperty even when ids came from orgIdProperty.
                DynamicObject org = (DynamicObject)model.getValue(orgDymProperty, result[1][index]);
                if (org != null) {
                    String orgName = org.getString("name");
                    builder.append("“").append(orgName).append("”，");
                }
            }
            // Drops the trailing separator before the closing text is appended.
            builder.deleteCharAt(builder.length() - 1);
            if (dontChargeOrgsCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个组织", "AbstractPermissionServiceImpl_36", "bos-mservice-permission", new Object[0]), dontChargeOrgsCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[]{opName}));
            // The notice is shown on the view directly; the split is still returned.
            view.showErrorNotification(builder.toString());
        }

        return result;
    }

    /**
     * <pre>
     * 修改单据状态时判断修改的数据是否都在当前管理员的管辖范围内, 并给出提示信息:
     * 可以传入"用户id"或"用户标签"
     *
     * 针对批量选择的单据,把在管辖范围内和不在管辖范围内的行分开
     *
     * @param model 视图值模型
     * @param view 表单界面
     * @param userIdProperty 用户id对应的弱类型字段标识
     * @param userDymProperty 用户对应的动态属性字段标识
     * @param selectrows 选择的行下标
     * @param currUserId 操作的管理员id
     * @param opName 当前操作
     *
     * @return result[0] 选择的行中能管辖的用户行下标
     *         result[1] 选择的行中不能管辖的用户行下标
     */
    @Deprecated
    public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String userIdProperty,
                                                String userDymProperty, int[] selectrows, long currUserId, String opName) {
        // Same split as the org version but over the admin's charge users, cached by user id.
        int[][] result = new int[2][];

        String cacheType = CacheMrg.getTypeAdminChargeUsers();
        String cacheKey = String.valueOf(currUserId);
        String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
        List<Long> adminChargeUsersList = new ArrayList<>(1);
        if (StringUtils.isEmpty(cachedStr)) {
            UserScopeResult adminChargeUser = this.getAdminChargeUser(currUserId, true);
            adminChargeUsersList.addAll(adminChargeUser.getUserIDs());
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(adminChargeUsersList));
        } else {
            List<Long> userIdsList = JSON.parseArray(cachedStr, Long.class);
            if (userIdsList != null) {
                adminChargeUsersList.addAll(userIdsList);
            }
        }
        if (adminChargeUsersList.isEmpty()) {
            result[1] = selectrows;
            return result;
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        Long userId = null;
        for (int row : selectrows) {
            if (StringUtils.isNotEmpty(userIdProperty)) {
                String value = (String) model.getValue(userIdProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = Long.parseLong(value);
            } else {
                DynamicObject value = (DynamicObject) model.getValue(userDymProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = (Long) value.getPkValue();
            }
            if (adminChargeUsersList.contains(userId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            // 提示管辖不了的用户名称
            int dontChargeUsersCount = result[1].length;
            StringBuilder builder = new StringBuilder();
            int threshold = Math.min(dontChargeUsersCount, 3);
            if (dontChargeUsersCount <= 3) {
                builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39", "bos-mservice-permission", new Object[0])).append("：");
            }
            for (int index = 0; index < threshold; index++) {
                DynamicObject user = (DynamicObject)model.getValue(userDymProperty, result[1][index]);
                if (user != null) {
                    String userName = user.getString("name");
                    builder.append("“").append(userName).append("”，");
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            if (dontChargeUsersCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个用户", "AbstractPermissionServiceImpl_37", "bos-mservice-permission", new Object[0]), dontChargeUsersCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[]{opName}));
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    /**
     * <pre>
     * 修改单据状态时判断修改的数据是否都在当前管理员的管辖范围内, 并给出提示信息:
     * 可以传入"用户id"或"用户标签"
     *
     * 针对批量选择的单据,把在管辖范围内和不在管辖范围内的行分开
     *
     * @param model 视图值模型
     * @param view 表单界面
     * @param entryentityFlag 分录标识
     * @param userIdProperty 用户id对应的弱类型字段标识
     * @param userDymProperty 用户对应的动态属性字段标识
     * @param selectrows 选择的行下标
     * @param currUserId 操作的管理员id
     * @param opName 当前操作
     *
     * @return result[0] 选择的行中能管辖的用户行下标
     *         result[1] 选择的行中不能管辖的用户行下标
     */
    public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String entryentityFlag, String userIdProperty,
                                                String userDymProperty, int[] selectrows, long currUserId, String opName) {
        // Reads users from the named entry rows, and an empty entry name puts every row in
        // result[1]. Rows out of range, or without a user, count as in charge.
        int[][] result = new int[2][];
        if (StringUtils.isEmpty(entryentityFlag)) {
            result[1] = selectrows;
            return result;
        }
        String cacheType = CacheMrg.getTypeAdminChargeUsers();
        String cacheKey = String.valueOf(currUserId);
        String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
        Set<Long> adminChargeUsersSet = new HashSet<>(1);
        if (StringUtils.isEmpty(cachedStr)) {
            UserScopeResult adminChargeUser = this.getAdminChargeUser(currUserId, true);
            adminChargeUsersSet.addAll(adminChargeUser.getUserIDs());
            // getAdminChargeUsers and both user hint methods share this cache type and key.
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(adminChargeUsersSet));
        } else {
            List<Long> userIdsList = JSON.parseArray(cachedStr, Long.class);
            if (userIdsList != null) {
                adminChargeUsersSet.addAll(userIdsList);
            }
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        Long userId = null;
        DynamicObject dyn;
        DynamicObjectCollection doc = model.getEntryEntity(entryentityFlag);
        for (int row : selectrows) {
            dyn = null;
            if (doc != null && row < doc.size()) {
                dyn = doc.get(row);
            }
            if (null == dyn) {
                chargeRows.add(row);
                continue;
            }
            if (StringUtils.isNotEmpty(userIdProperty)) {
                String value = dyn.getString(userIdProperty);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = Long.parseLong(value);
            } else {
                DynamicObject value = dyn.getDynamicObject(userDymProperty);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = (Long) value.getPkValue();
            }
            if (adminChargeUsersSet.contains(userId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            // 提示管辖不了的用户名称
            int dontChargeUsersCount = result[1].length;
            StringBuilder builder = new StringBuilder();
            int threshold = Math.min(dontChargeUsersCount, 3);
            if (dontChargeUsersCount <= 3) {
                builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39", "bos-mservice-permission", new Object[0])).append("：");
            }
            DynamicObject user;
            for (int index = 0; index < threshold; index++) {
                // Names are taken from the entry rows of the failing indexes.
                dyn = doc.get(result[1][index]);
                if (null != dyn) {
                    user = dyn.getDynamicObject(userDymProperty);
                    if (user != null) {
                        String userName = user.getString("name");
                        builder.append("“").append(userName).append("”，");
                    }
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            if (dontChargeUsersCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个用户", "AbstractPermissionServiceImpl_37", "bos-mservice-permission", new Object[0]), dontChargeUsersCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[]{opName}));
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    public boolean hasEnableOldDataRule(){
        return PermCommonUtil.hasEnableOldDataRule();
    }

    public List<AdminInfo> getTopAdminInfo() {
        return AdminGroupService.getTopAdminInfo();
    }

    public QFilter getViewPermFilter(Long userId, String appId, String entityNum) {
        return PermFilterUtil.getViewPermFilter(userId, appId, entityNum);
    }

    public PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        PermResult permResult = UserGroupService.userAssignUserGroup(req);
        // Code -1 is returned unchanged; otherwise caches are cleared only when the service
        // reports dataChange.
        if (-1 == permResult.getCode()){
            return permResult;
        }
        Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
        boolean dataChange = (boolean)dataMap.get("dataChange");
        if (dataChange){
            // 清除权限缓存
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
        }
        return permResult;
    }

    public PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> req, PermLogReq permLogReq) {
        return UserGroupService.userAssignUserGroupWithPermLog(req,permLogReq);
    }

    public PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        PermResult permResult = UserGroupService.userGroupsAssignUser(req);
        // Same rule: clear caches only on a reported change.
        if (-1 == permResult.getCode()){
            return permResult;
        }
        Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
        boolean dataChange = (boolean)dataMap.get("dataChange");
        if (dataChange){
            // 清除权限缓存
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
        }
        return permResult;
    }

	/**
	 * Adds users to user groups and records the permission log.
	 * 用户组添加用户，并记录权限操作日志
	 * 
	 * @param reqList user group & user information	用户组及用户信息
	 * @param permLogReq data needed for the permission log	记录权限日志需要的数据
	 * @return result of assigning operation	分配操作结果
	 */
	public PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
		return UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
	}

	/**
	 * Get the users of each user group
	 * 获取用户组下的所有用户
	 */
	public Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
		return UserGroupService.getGrpIdUIdSetMap(usrGrpIdSet);
	}

	/**
	 * Get all the user groups to which a user belongs
	 * 获取用户所属的所有用户组
	 */
	public Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
		return UserGroupService.getUIdGrpIdSetMap(userIdSet);
	}

	public JSONObject decryptData(long schemeId, String bizData) {
        // The scheme service is looked up by name on each call.
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        return service.decrypt(schemeId, bizData);
	}
	public  SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData){
		// The same dataProcessing call as encryptData, with the flag false.
		EncryptSchemeService service =  (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.dataProcessing(bizData,false);
	}
	public JSONObject encryptData(long schemeId, String bizData) {
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        return service.encrypt(schemeId, bizData);
	}
	public  SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData){
		EncryptSchemeService service =  (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.dataProcessing(bizData,true);
	}

	/**
	 * 获取所有密钥方案
	 */
	public List<DynamicObject> getSchemes() {
		return SchemeUtil.getSchemes();
	}

	/**
	 * 检查密钥方案的密钥是否在开通
	 */
	public boolean checkSchemeEnable(long schemeId) {
		return SchemeUtil.checkSchemeEnable(schemeId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(String data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(String data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	/**
	 * 使用租户和账套对应的密钥方案生成签名
	 */
	public JSONObject generateSignature(String data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(Map<String, String> data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	/**
	 * 使用租户和账套对应的密钥方案生成签名
	 */
	public JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	public long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
		return SchemeUtil.addNewScheme(schemeNumber, schemeName, algorithm, length);
	}

	/**
	 * 获取支持的算法
	 */
	public Map<String, List<Integer>> getSupportAlgorithms() {
		return SchemeUtil.getSupportAlgorithms();
	}
	
	/**
	 * 基础数据专用接口，获取指定实体指定操作的数据权限过滤脚本
	 * 
	 * @param appId 应用ID
	 * @param entityNum form entity number 表单实体编号
	 * @param operationKey operation key 操作编号
	 * @param sbNotMatchTips tips collected when no rule matches 未匹配时的提示信息
	 * @return String
	 */
	public String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
		return OperationRuleObjCache.getSpecialDataPermScript(appId, entityNum, operationKey, sbNotMatchTips);
	}
	

	/********************************common interface********************************/
	
	/*
	 * 角色分配用户，并记录权限操作日志
	 */
	public PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
		// Fills in the default source description on added entries that lack one, then delegates.
		if (!CollectionUtils.isEmpty(reqList)) {
			for (RoleAssignUserDimReq roleAssignUserDimReq : reqList) {
				List<UserDimReq> addList = roleAssignUserDimReq.getAddList();
				if (!CollectionUtils.isEmpty(addList)) {
					addList.stream().forEach(x -> {
						String fromTypeDesc = x.getFromTypeDesc();
						if (StringUtils.isEmpty(fromTypeDesc)) {
							x.setFromTypeDesc(ResManager.loadKDString("通用角色分配用户接口。","AbstractPermissionServiceImpl_55", "bos-mservice-permission"));
						}
					});
				}
			}
		}
		return UserRoleService.roleAssignUserDim(reqList, permLogReq);
	}

	/*
	 * 用户分配角色，并记录权限操作日志
	 */
	public PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
		// Same default-description step for the user side.
		if (!CollectionUtils.isEmpty(reqList)) {
			for (UserAssignDimRoleReq userAssignDimRoleReq : reqList) {
				List<DimRoleReq> addList = userAssignDimRoleReq.getAddList();
				if (!CollectionUtils.isEmpty(addList)) {
					addList.stream().forEach(x -> {
						String fromTypeDesc = x.getFromTypeDesc();
						if (StringUtils.isEmpty(fromTypeDesc)) {
							x.setFromTypeDesc(ResManager.loadKDString("用户分配通用角色接口。","AbstractPermissionServiceImpl_54", "bos-mservice-permission"));
						}
					});
				}
			}
		}
		return UserRoleService.userAssignDimRole(reqList, permLogReq);
	}

	/**
	 * Only record permission logs, no update to the database
	 */
	public PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
		return DrService.justDrPermLog(pre, after, userIdSet, permLogReq);
	}

	public PermResult addOrDelAdmin(Set<Long> userIds, Long adminGroupId, boolean add) {
		try {
			// No users, or a missing or zero group id, returns ok with an informational message.
			if (null == userIds || userIds.isEmpty() || null == adminGroupId || Objects.equals(0L, adminGroupId)) {
				return PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。", "AbstractPermissionServiceImpl_46", "bos-mservice-permission")));
			}
			// The current user must control the group, and the group must belong to the current
			// admin strategy, as checked by checkAdminCommonInfo.
			PermResult checkRes = checkAdminCommonInfo(RequestContext.get().getCurrUserId(), adminGroupId, "admin");
			if (!checkRes.isOk()) {
				return checkRes;
			}
			// 添加管理员
			if (add) {
				// Each user becomes one perm_useradmingroup row linking the loaded user and group,
				// saved through CommonService with the permission log and full cache clearing.
				List<DynamicObject> saveList = new ArrayList<>(10);
				userIds.forEach(primaryKeyValue -> {
					// 构建用户与管理员分组的关联
					DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
					userAdminGroup.set("user", BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_user", "id, number, name"));
					userAdminGroup.set("usergroup", BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup", "id, number, name"));
					saveList.add(userAdminGroup);
				});
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> req.setOperEntnum(value), "perm_useradmingroup")
						.with((req, value) -> req.setOperationKey(value), "save")
						.with((req, value) -> req.setDataEntities(value), saveList.toArray(new DynamicObject[saveList.size()]))
						// 是否记录权限日志
						.with((req, value) -> req.setEntSavePermlog(value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> req.setNeedClearAllCache(value), "1")
						// 权限日志业务类型
						.with((req, value) -> req.setPermLogBusiType(value), "admin_add")
						// 权限日志操作类型
						.with((req, value) -> req.setPermLogOp(value), "save")
						// 权限日志操作按钮
						.with((req, value) -> req.setPermLogOpbtn(value), ConstantsHelper.getAdd())
						// 权限日志接口方法
						.with((req, value) -> req.setPermLogInterfaceMethod(value), "AbstractPermissionServiceImpl.addOrDelAdmin")
						.build());
				if (permResult.isOk()) {
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("添加成功。", "AbstractPermissionServiceImpl_51", "bos-mservice-permission")));
				} else {
					return permResult;
				}
			} else {// 删除管理员
				// Removal loads the existing links of those users in this group and deletes them
				// through the same common operation.
				DynamicObject[] dynArr = BusinessDataServiceHelper.load("perm_useradmingroup", "id", new QFilter[]{ new QFilter("usergroup", "=", adminGroupId), new QFilter("user", "in", userIds)});
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> req.setOperEntnum(value), "perm_useradmingroup")
						.with((req, value) -> req.setOperationKey(value), "delete")
						.with((req, value) -> req.setDataEntities(value), dynArr)
						// 是否记录权限日志
						.with((req, value) -> req.setEntSavePermlog(value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> req.setNeedClearAllCache(value), "1")
						// 权限日志业务类型
						.with((req, value) -> req.setPermLogBusiType(value), "admin_del")
						// 权限日志操作类型
						.with((req, value) -> req.setPermLogOp(value), "delete")
						// 权限日志操作按钮
						.with((req, value) -> req.setPermLogOpbtn(value), ConstantsHelper.getDel())
						// 权限日志接口方法
						.with((req, value) -> req.setPermLogInterfaceMethod(value), "AbstractPermissionServiceImpl.addOrDelAdmin")
						.build());
				if (!permResult.isOk()) {
					return permResult;
				}
				return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47", "bos-mservice-permission")));
			}
		} catch (Exception e) {
			logger.warn("PermissionServiceImpl.addOrDelAdmin error", e);
			// Any exception is logged and reported as a generic save failure.
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。", "AbstractPermissionServiceImpl_48", "bos-mservice-permission"));
		}
	}

	/**
	 * Add checks the parent group; update and delete check the group itself.
	 */
	public PermResult addOrDelAdminGroup(String type, AdminGroupReq adminGroupInfo) {
		try {
			// 新增时校验上级分组，修改、删除时校验分组本身
			PermResult checkRes = checkAdminCommonInfo(RequestContext.get().getCurrUserId(),
					OperationTypeEnum.ADD.getCode().equals(type) ? adminGroupInfo.getParent() : adminGroupInfo.getId(), "adminGroup");
			if (!checkRes.isOk()) {
				return checkRes;
			}
			if (OperationTypeEnum.ADD.getCode().equals(type)) {
				Long parentGroupId = adminGroupInfo.getParent();
				DynamicObject parentAdminGroup = BusinessDataServiceHelper.loadSingle(parentGroupId, "perm_admingroup");
				// A new group takes scheme and type from its parent, sits one level lower and
				// becomes a leaf; its longnumber is the parent's plus a dot and its number, for
				// example 01 and 02 give 01.02.
				String parentLongNumber = parentAdminGroup.getString("longnumber");
				Long parentLevel = parentAdminGroup.getLong("level");
				Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
				Long adminTypeId = parentAdminGroup.getLong("admintype.id");
				DynamicObject newAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
				String name = adminGroupInfo.getName();
				String number = adminGroupInfo.getNumber();
				if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
					newAdminGroup.set("name", name);
					newAdminGroup.set("number", number);
					newAdminGroup.set("longnumber", parentLongNumber + "." + number);
					newAdminGroup.set("parent", parentAdminGroup);
					String description = adminGroupInfo.getDescription();
					if (description != null) {
						newAdminGroup.set("description", description);
					}
					// 父级分组不可管理域，才可以重新定义管理域
					boolean parentIsDomain = parentAdminGroup.getBoolean("isdomain");
					if (!parentIsDomain) {
						boolean isDomain = adminGroupInfo.domainGroup();
						if (isDomain) {
							newAdminGroup.set("isdomain", true);
							Long domainId = adminGroupInfo.getDomain();
							newAdminGroup.set("domain", domainId);
						}
					} else {	// 子节点默认继承父级节点管理域
						// A child of a domain group inherits the parent's domain.
						Long parentDomainId = parentAdminGroup.getLong("domain.id");
						newAdminGroup.set("isdomain", true);
						newAdminGroup.set("domain", parentDomainId);
					}
					newAdminGroup.set("isleaf", true);
					newAdminGroup.set("level", parentLevel + 1L);
					newAdminGroup.set("status", "C");
					newAdminGroup.set("adminscheme", adminSchemeId);
					newAdminGroup.set("admintype", adminTypeId);
					newAdminGroup.set("enable", "1");
					// One generated id is used for id and masterid and returned on success.
					Long newGroupId = DB.genLongId("t_perm_admingroup");
					newAdminGroup.set("id", newGroupId);
					newAdminGroup.set("masterid", newGroupId);
					// 权限公共操作参数
					PermResult permResult = CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
							.with((req, value) -> req.setOperEntnum(value), "perm_admingroup")
							.with((req, value) -> req.setOperationKey(value), "save")
							.with((req, value) -> req.setDataEntities(value), new DynamicObject[]{newAdminGroup})
							// 是否记录权限日志
							.with((req, value) -> req.setEntSavePermlog(value), Boolean.TRUE)
							// 是否清除所有缓存
							.with((req, value) -> req.setNeedClearAllCache(value), "1")
							// 权限日志业务类型
							.with((req, value) -> req.setPermLogBusiType(value), "admingroup_add")
							// 权限日志操作类型
							.with((req, value) -> req.setPermLogOp(value), "save")
							// 权限日志操作按钮
							.with((req, value) -> req.setPermLogOpbtn(value), ConstantsHelper.getAdd())
							// 权限日志接口方法
							.with((req, value) -> req.setPermLogInterfaceMethod(value), "AbstractPermissionServiceImpl.addOrDelAdminGroup")
							// 参数是否已经检查
							.with((req, value) -> req.setAlreadyCheckBusiParam(value), "1")
							.build());
					if (permResult.isOk()) {
						return PermResult.ok(newGroupId);
					} else {
						return permResult;
					}
				} else {
					return PermResult.fail(String.format(ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。", "AbstractPermissionServiceImpl_49", "bos-mservice-permission"), number, name));
				}
			} else if (OperationTypeEnum.UPDATE.getCode().equals(type)) {	// 更新管理员分组
				Long adminGroupId = adminGroupInfo.getId();
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup");
				String name = adminGroupInfo.getName();
				if (StringUtils.isNotEmpty(name)) {
					adminGroup.set("name", name);
				}
				String description = adminGroupInfo.getDescription();
				if (description != null) {
					adminGroup.set("description", description);
				}
				// 父级分组不可管理域，才可以重新定义管理域
				boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
				if (!parentIsDomain) {
					boolean isDomain = adminGroupInfo.domainGroup();
					if (isDomain) {
						adminGroup.set("isdomain", true);
						Long domainId = adminGroupInfo.getDomain();
						adminGroup.set("domain", domainId);
					}
				}
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> req.setOperEntnum(value), "perm_admingroup")
						.with((req, value) -> req.setOperationKey(value), "save")
						.with((req, value) -> req.setDataEntities(value), new DynamicObject[]{adminGroup})
						// 是否记录权限日志
						.with((req, value) -> req.setEntSavePermlog(value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> req.setNeedClearAllCache(value), "1")
						// 权限日志业务类型
						.with((req, value) -> req.setPermLogBusiType(value), "admingroup_modify")
						// 权限日志操作类型
						.with((req, value) -> req.setPermLogOp(value), "save")
						// 权限日志操作按钮
						.with((req, value) -> req.setPermLogOpbtn(value), ConstantsHelper.getUpdate())
						// 权限日志接口方法
						.with((req, value) -> req.setPermLogInterfaceMethod(value), "AbstractPermissionServiceImpl.addOrDelAdminGroup")
						// 参数是否已经检查
						.with((req, value) -> req.setAlreadyCheckBusiParam(value), "1")
						.build());
				if (permResult.isOk()) {
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("保存成功。", "AbstractPermissionServiceImpl_50", "bos-mservice-permission")));
				} else {
					return permResult;
				}
			} else if (OperationTypeEnum.DELETE.getCode().equals(type)) {	// 删除管理员分组
				Long adminGroupId = adminGroupInfo.getId();
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> req.setOperEntnum(value), "perm_admingroup")
						.with((req, value) -> req.setOperationKey(value), "delete")
						.with((req, value) -> req.setDataEntities(value), new DynamicObject[]{BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup")})
						// 是否记录权限日志
						.with((req, value) -> req.setEntSavePermlog(value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> req.setNeedClearAllCache(value), "1")
						// 权限日志业务类型
						.with((req, value) -> req.setPermLogBusiType(value), "admingroup_del")
						// 权限日志操作类型
						.with((req, value) -> req.setPermLogOp(value), "delete")
						// 权限日志操作按钮
						.with((req, value) -> req.setPermLogOpbtn(value), ConstantsHelper.getDel())
						// 权限日志接口方法
						.with((req, value) -> req.setPermLogInterfaceMethod(value), "AbstractPermissionServiceImpl.addOrDelAdminGroup")
						// 参数是否已经检查
						.with((req, value) -> req.setAlreadyCheckBusiParam(value), "1")
						.build());
				if (permResult.isOk()) {
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47", "bos-mservice-permission")));
				} else {
					return permResult;
				}
			} else {
				// An unknown type returns a failure naming it.
				return PermResult.fail(ResManager.loadKDString("无当前操作类型type=%s", "AbstractPermissionServiceImpl_53", "bos-mservice-permission", type));
			}
		} catch (Exception e) {
			logger.warn("PermissionServiceImpl.addOrDelAdminGroup error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。", "AbstractPermissionServiceImpl_48", "bos-mservice-permission"));
		}
	}

    /**
     * Fails when the group is missing, belongs to a different admin scheme than the current
     * strategy, or lies outside the user's range for the given type ("admin" or "adminGroup").
     * Success carries the loaded group.
     */
    private PermResult checkAdminCommonInfo(Long userId, Long adminGroupId, String type) {
        DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId,
            "perm_admingroup");
        if (adminGroup == null) {
            return PermResult.fail(
                ResManager.loadKDString("该管理员组不存在。", "AbstractPermissionServiceImpl_42", "bos-mservice-permission"));
        }
        long adminSchemeId = adminGroup.getLong("adminscheme.id");
        long currentAdminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
        if (currentAdminSchemeId != adminSchemeId) {
            return PermResult.fail(ResManager.loadKDString("该管理员组不属于当前虚拟管理员控制策略。",
                "AbstractPermissionServiceImpl_43", "bos-mservice-permission"));
        }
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
        try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("dimType", dimType);
            return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, appId, dimType);
        }
    }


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

    public boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList,
        boolean addOrRemove, StringBuilder processInfo) {
        return BizRoleService.bizRoleAssignFuncPerm(bizRoleId, bizRolePermList, addOrRemove, processInfo);
    }

    public boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList,
        boolean addOrRemove, StringBuilder processInfo) {
        return BizRoleService.bizRoleDisFuncPerm(bizRoleId, bizRoleDisPermList, addOrRemove, processInfo);
    }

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
        // Menu apps are included.
        return this.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, true);
    }

    public Map<String, Boolean> checkMultiPermItemInfos(final long pUserId, String pFormNum, Set<String> pPermItems,
        boolean pNeedCheckMenuApp) {
        return BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, pNeedCheckMenuApp);
    }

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

    public PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewMapList, pProcessInfo);
    }

    public PermResult appendPermItemAuthByAppUpgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo) {
        return AppendPermItemAuthByAppUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, pProcessInfo);
    }

    public PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
        return AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
    }

    public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        return DataRuleCache.getHasPermPkIdsForMulBdProp(userId, appId,dataEntityType,mulBaseDataPropKey,selectedPkIds,dimObjIds,customParam);
    }

    public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return this.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
    }

    public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        return DataRuleCache.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
    }

    public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return this.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
    }

    public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        return DataRuleCache.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
    }

    public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // the given number is a form number; resolve it to the entity type behind the form
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        // The form's entity type is loaded for the data rule lookup.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return this.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
    }

    public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        return DataRuleCache.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
    }

    public boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey, Map<String, Object> customParam) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        return this.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
    }

    public boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        return DataRuleCache.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
    }

    public List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
        return AdminSchemeHelper.queryAllSysApp(returnNum, includeSpecificApp);
    }

    public Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq req) {
        return AppHelper.getExtAppAndOrgnlAppRel(req.getAppIdSet());
    }

    public Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq req) {
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        // A null or empty entity set becomes an empty list.
        extAppAndOrgnlAppRelParamMap.put("entityNumList", CollectionUtils.isEmpty(req.getEntityNumSet()) ? new ArrayList<>(1) : new ArrayList<>(req.getEntityNumSet()));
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
