/*
 * Reads, copies, validates, saves, deletes and batch-assigns permissions granted directly to
 * users, working against the perm_userpermdetail entity and a set of permission helper classes.
 * The read methods run a permission check, validate the request and confirm that the target user
 * is in the current administrator's charge. They then turn the pipe-delimited strings returned by
 * DirectAuthorizeHelper into model objects carrying app, entity and item names. beforeSaveCheck
 * validates import rows one at a time through importCommonCheck, which prefers lookups the caller
 * prepared in the request's parameter map and queries only what is missing. After a save or
 * delete, the affected user ids drive per-user diff maps, a global cache clear, cancelled form
 * caches and permission log rows, and added function permissions also register user licenses.
 * userDirectAssignPerm saves all additions before any deletion and reports failures as a
 * PermResult instead of throwing.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.api.group.Query;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.DimNewDrPrPerm;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.UserFieldPerm;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.UserFuncPerm;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.permission.model.perm.resp.GetUserAllPermResp;
import kd.bos.permission.model.perm.resp.GetUserFieldPermResp;
import kd.bos.permission.model.perm.resp.GetUserFuncPermResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.model.perm.user.UserDrDim;
import kd.bos.permission.model.perm.user.UserDrPrDim;
import kd.bos.permission.model.perm.user.UserFieldPermDim;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The superclass supplies checkPerm, commonValidate and the extension hooks (saveExt, delExt,
 * afterMainEntitySaveExt and the others), and each hook is called only after this class has
 * finished its own work for that step. IPermExt supplies the default beforeDelCheck used below.
 * The class declares no instance fields, only a static logger, so every result depends on the
 * request, the RequestContext and the helper classes.
 */
public class UserDirectPermService extends CommonService implements IPermExt {

    private static final Log log = LogFactory.getLog(UserDirectPermService.class);

    /**
     * 按用户ID获取用户直接授权的功能权限，按维度返回结果。
     */
    public GetUserFuncPermResp getUserFunctionPerm(UserDirectPermReq req) {
        // All read methods share this order: the permission check against bos_usergroup_user, then
        // validateReq for bean validation and the administrator's user scope, then the helper
        // read. A user outside the scope is rejected before any permission data is loaded for that
        // user.
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);
        this.validateReq(req);

        // The helper returns one entry per dimension, keyed as "dimId|includeSubFlag", whose value
        // holds strings of the form "appId|entityNumber|permItemId". getProcessedData parses both
        // shapes by position, so the helper's format and that parser must change together.
        Map<String, Set<String>> userFunctionPerm = DirectAuthorizeHelper.getUserFunctionPerm(req);
        List<UserFuncPerm> userFuncPerm = getProcessedData(req, userFunctionPerm);

        return new GetUserFuncPermResp(userFuncPerm);
    }

    /**
     * 获取用户禁用权限
     */
    public GetUserFuncPermResp getUserDisFunctionPerm(UserDirectPermReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);
        this.validateReq(req);

        // The disabled permissions come back in the same key and value shape as the granted ones,
        // so the same conversion serves both.
        Map<String, Set<String>> userDisFunctionPerm = DirectAuthorizeHelper.getUserDisFunctionPerm(req);
        List<UserFuncPerm> userDisFuncPerm = getProcessedData(req, userDisFunctionPerm);

        return new GetUserFuncPermResp(userDisFuncPerm);
    }

    /**
     * Converts the helper map into UserFuncPerm objects, one per dimension key. Example: key
     * "100|1" with value {"app1|ent1|item9"} gives dimId 100, includeSub true and one PermItem
     * whose app, entity and item names come from the three lookup maps. Any second key part other
     * than exactly "1" means includeSub false, and an app or entity missing from its lookup map
     * leaves that name null while the ids are still set.
     */
    private List<UserFuncPerm> getProcessedData(UserDirectPermReq req, Map<String, Set<String>> data) {
        List<UserFuncPerm> list;
        Long userId = req.getUserId();
        // Null or empty input yields an empty list, never null, so the caller can wrap the result
        // in a response without checks.
        if (CollectionUtils.isEmpty(data)) {
            list = new ArrayList<>(16);
        } else {
            list = new ArrayList<>(data.size());
            // The three lookup maps are loaded once per call and shared by every entry and every
            // permission string, rather than read per item; entity names are taken in the language
            // of the current request.
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> allEntityNameMap =
                FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();

            for (Map.Entry<String, Set<String>> entry : data.entrySet()) {
                // split takes a regular expression, so the pipe must be escaped; an unescaped "|"
                // matches the empty string and would split between every character.
                String[] dimInfo = entry.getKey().split("\\|");

                UserFuncPerm userFuncPerm = new UserFuncPerm();
                userFuncPerm.setUserId(userId);
                userFuncPerm.setDimId(Long.parseLong(dimInfo[0]));
                userFuncPerm.setIncludeSub(dimInfo[1].equals("1"));

                Set<String> value = entry.getValue();
                // A LinkedHashSet keeps the helper's iteration order of the permission strings in
                // the response.
                Set<PermItem> funcPermSet = new LinkedHashSet<>(value.size());
                userFuncPerm.setFuncPermSet(funcPermSet);
                for (String perm : value) {
                    String[] permInfo = perm.split("\\|");

                    String appId = permInfo[0];
                    String appName = allAppIdNameMap.get(appId);

                    String entityNum = permInfo[1];
                    String entityName = allEntityNameMap.get(entityNum);

                    String permItemId = permInfo[2];
                    Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
                    String permItemName = permItemInfo.get("name");
                    String permItemNumber = permItemInfo.get("number");

                    PermItem permItem = new PermItem();
                    permItem.setAppId(appId);
                    permItem.setAppName(appName);
                    permItem.setEntityNumber(entityNum);
                    permItem.setEntityName(entityName);
                    permItem.setPermItemId(permItemId);
                    permItem.setPermItemName(permItemName);
                    permItem.setPermItemNumber(permItemNumber);

                    funcPermSet.add(permItem);
                }

                list.add(userFuncPerm);
            }
        }

        return list;
    }

    /**
     * 按用户ID获取用户直接授权的字段权限，按维度返回结果。
     */
    public GetUserFieldPermResp getUserFieldPerm(UserDirectPermReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);
        this.validateReq(req);

        Long userId = req.getUserId();
        // Unlike the function maps, the value here is nested: for each "dimId|includeSubFlag" key
        // there is a map from "appId|entityNumber" to strings of the form "fieldName|controlMode",
        // each parsed by position below.
        Map<String, Map<String, Set<String>>> userFieldPerms = DirectAuthorizeHelper.getUserFieldPerm(req);
        List<UserFieldPerm> list;
        if (CollectionUtils.isEmpty(userFieldPerms)) {
            list = new ArrayList<>(16);
        } else {
            list = new ArrayList<>(userFieldPerms.size());
            Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
            Map<String, String> allEntityNameMap =
                FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
            String appId;
            String appName;
            String entityNum;
            String entityName;
            for (Map.Entry<String, Map<String, Set<String>>> entry : userFieldPerms.entrySet()) {
                // 组装主信息
                String[] dimInfo = entry.getKey().split("\\|");

                UserFieldPerm userFieldPerm = new UserFieldPerm();
                userFieldPerm.setUserId(userId);
                userFieldPerm.setDimId(Long.parseLong(dimInfo[0]));
                userFieldPerm.setIncludeSub(dimInfo[1].equals("1"));

                // 组装应用+页面的对应权限数据
                Map<String, Set<String>> appEntityMap = entry.getValue();
                // A HashSet, so field permissions come back without a stable order, unlike the
                // function permission sets built above.
                Set<FieldPerm> fieldPermSet = new HashSet<>(100);
                userFieldPerm.setFieldPermSet(fieldPermSet);
                for (Map.Entry<String, Set<String>> appEntity : appEntityMap.entrySet()) {
                    String appKey = appEntity.getKey();
                    String[] appEntityInfo = appKey.split("\\|");
                    appId = appEntityInfo[0];
                    entityNum = appEntityInfo[1];
                    appName = allAppIdNameMap.get(appId);
                    entityName = allEntityNameMap.get(entityNum);

                    // 获取字段的名称对应关系
                    MainEntityType mainEntityType = null;
                    // Entity metadata is needed to show field captions. An entity whose metadata
                    // cannot be loaded is logged and skipped, so its field permissions disappear
                    // from the response while the dimension entry itself is still returned.
                    try {
                        mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                    } catch (Exception e) {
                        log.warn("UserDirectPermService.getUserFieldPerm getDataEntityType error, entityNum:{}",
                            entityNum);
                        continue;
                    }
                    // parseProperty yields one map per field with "field_id" and "field_name";
                    // they are flattened into one lookup so each permission string costs a single
                    // map read. A field absent from the metadata gets a null comment but is still
                    // returned.
                    List<Map<String, String>> fieldNameInfo = new ChoiceFieldPageCustomQuery().parseProperty(mainEntityType);
                    Map<String, String> fieldNameMap = new HashMap<>(fieldNameInfo.size());
                    for (Map<String, String> fieldNameDetail : fieldNameInfo) {
                        fieldNameMap.put(fieldNameDetail.get("field_id"), fieldNameDetail.get("field_name"));
                    }

                    Set<String> fieldPermValue = appEntity.getValue();
                    for (String value : fieldPermValue) {
                        String[] field = value.split("\\|");
                        String fieldName = field[0];
                        String mode = field[1];
                        String fieldComment = fieldNameMap.get(fieldName);
                        // Only the exact mode "10" takes resource UserDirectPermService_0; every
                        // other mode, including an unexpected one, takes UserDirectPermService_1.
                        // The raw mode is stored beside the label, so callers can still tell the
                        // modes apart.
                        String modeDesc = mode.equals("10")
                            ? ResManager.loadKDString("禁止查看", "UserDirectPermService_0", "bos-mservice-permission")
                            : ResManager.loadKDString("禁止编辑", "UserDirectPermService_1", "bos-mservice-permission");

                        FieldPerm fieldPerm = new FieldPerm();
                        fieldPerm.setAppId(appId);
                        fieldPerm.setAppName(appName);
                        fieldPerm.setEntityNumber(entityNum);
                        fieldPerm.setEntityName(entityName);
                        fieldPerm.setFieldName(fieldName);
                        fieldPerm.setFieldComment(fieldComment);
                        fieldPerm.setControlMode(mode);
                        fieldPerm.setControlModeDesc(modeDesc);

                        fieldPermSet.add(fieldPerm);
                    }
                }
                // The dimension entry is added even when every app-entity pair was skipped,
                // leaving it with an empty field permission set.
                list.add(userFieldPerm);
            }
        }
        return new GetUserFieldPermResp(list);
    }

    /**
     * 按用户ID获取用户直接授权的全部权限，包括功能（含禁用功能）、字段，按维度返回结果。
     */
    public GetUserAllPermResp getUserAllPerm(UserDirectPermReq req) {
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);
        // This validation uses the Query group, while each delegated call below runs checkPerm and
        // validateReq again with no group, so the permission and scope checks run four times in
        // one call.
        this.validateReq(req, Query.class);

        GetUserFuncPermResp userFunctionPerm = this.getUserFunctionPerm(req);
        GetUserFuncPermResp userDisFunctionPerm = this.getUserDisFunctionPerm(req);
        GetUserFieldPermResp userFieldPerm = this.getUserFieldPerm(req);
        //数据规则与行权限返回空列表
        List<NewDrPerm> drPerms = new ArrayList<>(10);
        List<NewDrPrPerm> drPrPerms = new ArrayList<>(10);

        return new GetUserAllPermResp(userFunctionPerm.getFuncPerms(), userDisFunctionPerm.getFuncPerms(),
            userFieldPerm.getFieldPerms(), drPerms, drPrPerms);
    }

    /**
     * 复制用户的权限，将用户的权限复制给另外的用户，每次提交的用户数量限制为最大10个。
     */
    public PermResult copyUserPerm(UserPermCopyReq req) {
        // Checks run in a fixed order: permission, Update-group validation, target count,
        // administrator scope, then the copy flags. Example: eleven target users fail on the count
        // before any scope lookup, and a null or empty target list fails on the empty check.
        super.checkPerm("bos_usergroup_user", "47150e89000000ac", req);
        super.commonValidate(req, Update.class);
        Long sourceUserId = req.getSourceUserId();
        List<Long> targetUserIds = req.getTargetUserIds();
        if (CollectionUtils.isEmpty(targetUserIds)) {
            throw new RuntimeException(ResManager.loadKDString("目标用户不能为空。",
                "UserDirectPermService_2", "bos-mservice-permission"));
        }
        if (targetUserIds.size() > 10) {
            throw new RuntimeException(ResManager.loadKDString("目标用户数量不可超过10。",
                "UserDirectPermService_3", "bos-mservice-permission"));
        }

        // When the administrator's scope covers all users, both scope checks below are skipped and
        // any source and target ids pass.
        long currUserId = RequestContext.get().getCurrUserId();
        UserScopeResult result = ((AbstractPermissionServiceImpl)PermissionServiceImplFactory.getImpl(null))
            .getAdminChargeUser(currUserId,false);
        if (!result.isAllUser()) {
            List<Long> changeUsers = result.getUserIDs();
            // The source user has to be in scope as well as every target.
            if (!changeUsers.contains(sourceUserId)) {
                throw new RuntimeException(ResManager.loadKDString("该用户不在您的人员管辖范围内。",
                    "UserDirectPermService_4", "bos-mservice-permission"));
            }

            // All out-of-scope targets are collected before failing, so one message names them
            // all. Example: targets 5, 6 and 7 with only 5 in scope give the id text "6,7".
            boolean includeTargetUser = true;
            List<String> userIds = new ArrayList<>(10);
            for (Long targetUserId : targetUserIds) {
                if (!changeUsers.contains(targetUserId)) {
                    includeTargetUser = false;
                    userIds.add(targetUserId + "");
                }
            }
            if (!includeTargetUser) {
                String idStr = String.join(",", userIds);
                throw new RuntimeException(
                    ResManager.loadKDString("目标用户“%s”不在您的管辖范围内。", "UserDirectPermService_5", "bos-mservice-permission",
                        idStr));
            }
        }

        // At least one of the four copy flags must be set. This check comes after the scope
        // checks, so an out-of-scope request reports the scope error even when no flag is set.
        if (!req.copyUserPerm() && !req.copyDisFuncPerm() && !req.copyRole() && !req.copyBizRole()) {
            throw new RuntimeException(ResManager.loadKDString("请选择需要复制的权限。",
                "UserDirectPermService_6", "bos-mservice-permission"));
        }

        // The copy itself is done by DirectAuthorizeHelper; this method only guards the call.
        return DirectAuthorizeHelper.copyUserPerm(req);
    }

    /**
     * Runs bean validation for the given groups, then requires the requested user id to be in the
     * current administrator's charge unless that scope covers all users. A null user id is treated
     * like any id absent from the scope list and fails.
     */
    private void validateReq(UserDirectPermReq req, Class<?>... groups) {
        super.commonValidate(req, groups);
        Long userId = req.getUserId();
        long currUserId = RequestContext.get().getCurrUserId();
        UserScopeResult result = ((AbstractPermissionServiceImpl)PermissionServiceImplFactory.getImpl(null))
            .getAdminChargeUser(currUserId,false);
        if (!result.isAllUser() && !result.getUserIDs().contains(userId)) {
            throw new RuntimeException(
                ResManager.loadKDString("该用户不在您的人员管辖范围内。", "UserDirectPermService_4", "bos-mservice-permission"));
        }
    }

    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A null request or an empty bean list reports pass false with empty maps, even though no
        // bean failed.
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        List<UserDirectPermImportBean> needCheckBeanList = req.getNeedCheckBeanList();
        if (CollectionUtils.isEmpty(needCheckBeanList)) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // A missing parameter map is replaced by an empty one, so every lookup in
        // importCommonCheck falls back to its own per-bean query instead of failing on null.
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }

        boolean pass = true;
        Map<Integer, UserDirectPermImportBean> passedMap = new HashMap<>(10);
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);

        boolean oneSuccess = true;
        boolean failFast = req.isFailFast();
        OperationTypeEnum operationTypeEnum = null;

        //根据导入类型确定操作类型，目前只支持新增
        EnumsImportType enumsImportType = req.getEnumsImportType();
        // Only the NEW import type is accepted; any other type, null included, throws before any
        // bean is touched.
        if (EnumsImportType.NEW == enumsImportType) {
            operationTypeEnum = OperationTypeEnum.ADD;
        } else {
            throw new KDBizException("unsurpport importType.");
        }

        // Null beans are skipped and count neither as passed nor as failed.
        for (UserDirectPermImportBean willSaveBean : needCheckBeanList) {
            if (null == willSaveBean) {
                continue;
            }
            //刷入已经判定好的操作枚举
            willSaveBean.setOperationTypeEnum(operationTypeEnum);

            // A throwable from a check is logged and rethrown, so one bean that throws aborts the
            // whole batch and the results collected so far are not returned.
            try {
                //逐个bean进行校验
                oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                //快速失败时遇到失败即停止，否则校验完全部数据
                if (!oneSuccess && failFast) {
                    pass = false;
                    break;
                } else {
                    if (!oneSuccess && !failFast) {
                        pass = false;
                    }
                }
            } catch (Throwable t) {
                log.warn(t);
                throw t;
            }
        }

        // The passed map and the two error maps are shared across all beans and filled inside
        // importCommonCheck; the error maps are LinkedHashMaps, so errors come back in the order
        // they were found.
        PermCheckResp permCheckResp = new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
        // The extension hook runs after the response is built and receives only the request.
        super.beforeSaveCheckExt(req);
        return permCheckResp;
    }

    //谨记，该方法中，尽量不要使用新的数据库操作，已经调用的方法中，也要减少数据库操作频率，因为上层参数可能已经准备了，需要用起来
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, UserDirectPermImportBean willSaveBean,
        Map<Integer, UserDirectPermImportBean> passedMap, Map<Integer, List<String>> failedErrorMap,
        Map<String, List<String>> numFailedErrorMap) {
        // The result comes solely from importCommonCheck; the bean is recorded in the passed map
        // there, not here.
        boolean checkResult = false;
        //导入时的通用校验
        checkResult = importCommonCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
        //获得是否失败时就停止后继校验的参数
        boolean failFast = req.isFailFast();

        if (failFast) {
            return checkResult;
        } else {
            return checkResult;
        }
    }

    /**
     * Runs every import rule for one bean. Each failing rule records a message under both the line
     * number and the business number, sets the result false, and returns at once under failFast;
     * otherwise checking continues, so one bean can collect several messages. Each lookup first
     * reads a prepared value from the request's parameter map by a fixed key and queries only for
     * this bean when that key is absent. A bean enters the passed map only if every rule passed.
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req, UserDirectPermImportBean willSaveBean,
        Map<Integer, UserDirectPermImportBean> passedMap, Map<Integer, List<String>> failedErrorMap,
        Map<String, List<String>> numFailedErrorMap) {
        boolean checkResult = true;
        boolean failFast = req.isFailFast();

        //0.Excel的行号
        int lineNum = willSaveBean.getLineNum();
        //1.业务主键，用于前端展示报错清单时，标识是哪个对象的报错信息。
        String busiUniqueStr = willSaveBean.getNumber();

        //2.操作类型
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        // beforeSaveCheck, the only caller chain, sets ADD on every bean first, so this rule
        // cannot fail on that path.
        if (null == operationTypeEnum) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", "bos-mservice-permission"));

            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //3.上层准备好的参数，缺失的参数从数据库中查询
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        //用于数据库查询所需
        long currUserId = RequestContext.get().getCurrUserId();

        //4.用户工号不能为空
        String userNumber = willSaveBean.getUserNumber();
        // The user number must be non-null because trim is called on it; blank or whitespace-only
        // numbers fail. With failFast off, later rules still run with that number.
        if (StringUtils.isEmpty(userNumber.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("用户工号不能为空。", "UserRoleService_22", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //5.判断工号是否存在
        Map<String, Boolean> userNumExistMap = null;
        // The existence map is keyed by user number, and a missing entry fails the same way as a
        // false one. A prepared map must therefore hold every number in the batch, or an existing
        // user is reported as missing.
        if (null == checkNeedParamMap.get("userNumExistMap")) {
            //如果没塞进去，就从数据库中捞出来
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", Sets.newHashSet(userNumber));
        } else {
            userNumExistMap = (Map<String, Boolean>)checkNeedParamMap.get("userNumExistMap");
        }
        if (null == userNumExistMap.get(userNumber) || !userNumExistMap.get(userNumber)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                String.format(ResManager.loadKDString("工号“%1$s”不存在。", "UserRoleService_12", "bos-mservice-permission"),
                    userNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //6.判断用户是否在当前管理员行政组织管辖范围内或例外人员范围内
        String dimType = willSaveBean.getDimType();
        //当前管理员在该维度类型下有权限的用户范围
        GetHasPermUserResp hasPermUser = null;
        // The administrator's user scope is looked up per dimension type. A prepared map that is
        // empty or lacks this type yields null. A null scope, or one covering all users, skips the
        // rule; otherwise the user number must match the number of a PermUser in the scope's user
        // set.
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermUserMap")) {
            //如果没塞进去，就从数据库中捞出来
            hasPermUser =
                PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq(dimType, currUserId, null, Sets.newHashSet(userNumber)));
        } else {
            Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap =
                (Map<String, GetHasPermUserResp>)checkNeedParamMap.get("dimTypeAdminHasPermUserMap");
            hasPermUser = CollectionUtils.isEmpty(dimTypeAdminHasPermUserMap) ? null : dimTypeAdminHasPermUserMap.get(dimType);
        }
        if (null != hasPermUser && !hasPermUser.isHasAllUser()) {
            //没有全部用户的权限时，到userSet中查找当前工号
            Set<PermUser> userSet = hasPermUser.getUserSet();
            PermUser permUser = userSet.stream().filter(x -> Objects.equals(userNumber, x.getUserNumber())).findFirst().orElse(null);
            if (null == permUser) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。",
                        "UserRoleService_13", "bos-mservice-permission"), userNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        //7.权限控制对象编码、dimNum不能为空
        String dimNum = willSaveBean.getDimNum();
        // Like the user number, the control object number must be non-null, and blank values fail.
        if (StringUtils.isEmpty(dimNum.trim())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("权限控制对象编码不能为空。", "UserRoleService_21", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //7.1 权限控制对象是否在当前管理员管辖范围内
        GetHasPermPermCtrlObjResp hasPermDimResult = null;
        // This object scope result is read only later, in the rule that checks whether the
        // administrator may use this control object; the same null-skip and all-permissions rules
        // apply there.
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap")) {
            //如果没塞进去，就从数据库中捞出来
            hasPermDimResult =
                PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, currUserId, null, Sets.newHashSet(dimNum)));
        } else {
            Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap =
                (Map<String, GetHasPermPermCtrlObjResp>)checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap");
            hasPermDimResult = CollectionUtils.isEmpty(dimTypeAdminHasPermPermCtrlObjMap) ? null : dimTypeAdminHasPermPermCtrlObjMap.get(dimType);
        }

        //7.2 权限控制类型不存在或不能为空
        String dimTypeNumBig = willSaveBean.getDimTypeBig();
        // A non-empty control type must be a key of the big control type map, which is loaded in
        // full when not prepared. An empty string falls to the else branch and fails with the
        // cannot-be-empty message.
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            Map<String, PermCtrlType> permCtrlTypeNumMap = null;
            if (null == checkNeedParamMap.get("bigPermCtrlTypeMap")) {
                permCtrlTypeNumMap = IsoDimHelper.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null));
            } else {
                permCtrlTypeNumMap = (Map<String, PermCtrlType>)checkNeedParamMap.get("bigPermCtrlTypeMap");
            }
            PermCtrlType permCtrlType = permCtrlTypeNumMap.get(dimTypeNumBig);
            if (null == permCtrlType) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("权限控制类型编码“%1$s”不存在。",
                        "ComRoleService_41", "bos-mservice-permission"), dimTypeNumBig));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        } else {
            if (StringUtils.isEmpty(dimTypeNumBig.trim())) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    ResManager.loadKDString("权限控制类型不能为空。", "UserRoleService_20", "bos-mservice-permission"));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        //7.3 对象编码是否存在
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = null;
        // Without prepared data, the number is checked for existence against the entity named by
        // the dimension type and wrapped in a one-entry map keyed by that type, the same shape a
        // caller must prepare.
        if (null == checkNeedParamMap.get("dimTypeDimNumExistMap")) {
            Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimType, Sets.newHashSet(dimNum));
            dimTypeDimNumExistMap = new HashMap<>(8);
            dimTypeDimNumExistMap.put(dimType, dimNumExistMap);
        } else {
            dimTypeDimNumExistMap = (Map<String, Map<String, Boolean>>)checkNeedParamMap.get("dimTypeDimNumExistMap");
        }
        //判断该数据库中是否存在他的信息
        if (null == dimTypeDimNumExistMap || dimTypeDimNumExistMap.isEmpty() ||
            (null != dimTypeDimNumExistMap && !dimTypeDimNumExistMap.isEmpty() &&
                (null == dimTypeDimNumExistMap.get(dimType) || dimTypeDimNumExistMap.get(dimType).isEmpty()))) {
            // Reached when the outer map is null or empty, or holds no non-empty map for this
            // dimension type. The specific number is tested separately below; the two rules never
            // both fire for one bean, because this one needs an empty inner map and the next a
            // non-empty one.
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission"),
                    dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // Example: a prepared map {typeA: {"A01": true}} with number "A02" passes the rule above
        // but fails here; a false value fails the same way as a missing one.
        if (!CollectionUtils.isEmpty(dimTypeDimNumExistMap)
            && !CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            //该维度类型下有信息时，判断具体编码是否存在
            Map<String, Boolean> dimNumExistMap = dimTypeDimNumExistMap.get(dimType);
            if (null == dimNumExistMap.get(dimNum) || !dimNumExistMap.get(dimNum)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission"),
                        dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        //7.4 当前用户管理员是否有该控制对象
        if (null != hasPermDimResult && !hasPermDimResult.isHasAllDimPerm()) {
            // With a scope result that does not grant all control objects, the object number must
            // match the number of a Dim in the permitted set; a null result skips this rule.
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            Dim dim = hasPermDimSet.stream().filter(x -> Objects.equals(dimNum, x.getDimNumber())).findFirst().orElse(null);
            if (null == dim) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。",
                        "UserRoleService_11", "bos-mservice-permission"), dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // Covers the case the rule above skips: an empty dimension type with no scope result is
        // reported as outside the administrator's range.
        if (StringUtils.isEmpty(dimType) && null == hasPermDimResult) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。",
                    "UserRoleService_11", "bos-mservice-permission"), dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //8.分配组织及下级不能为空
        Boolean includeSub = willSaveBean.getIncludeSub();
        // The flag is a wrapper, so a null value is possible, and it fails with the message that
        // the value must be yes or no.
        if (null == includeSub) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                ResManager.loadKDString("分配组织及下级不正确，应为是或否。", "UserRoleService_17", "bos-mservice-permission"));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //9.应用编码不存在或不能为空
        String appNumber = willSaveBean.getAppNumber();
        // The app, entity, item and link steps first gather lookups only; their checks come
        // afterwards, in the order app, app scope, entity, control type, app-entity link, item
        // number, entity-item link, item id.
        Map<String, Set<App>> appMap = null;
        if (null == checkNeedParamMap.get("appMap")) {
            appMap = AppHelper.getAppMap(Sets.newHashSet(appNumber), "number");
        } else {
            appMap = (Map<String, Set<App>>)checkNeedParamMap.get("appMap");
        }

        //10.业务对象编码不存在或不能为空
        String entityNumber = willSaveBean.getEntityNumber();
        Map<String, Set<Entity>> entMap = null;
        if (null == checkNeedParamMap.get("entMap")) {
            entMap = FormHelper.getEntMap(Sets.newHashSet(entityNumber), "number");
        } else {
            entMap = (Map<String, Set<Entity>>)checkNeedParamMap.get("entMap");
        }

        //11.权限项编码不存在或不能为空
        String permItemNumber = willSaveBean.getPermItemNumber();
        Map<String, Set<PermItem>> permItemMap = null;
        if (null == checkNeedParamMap.get("permItemMap")) {
            // Items are looked up by number here and by id in the next lookup; the two maps serve
            // different rules, and the id rule is skipped when the bean gives no id.
            permItemMap = PermItemHelper.getPermItemMap(Sets.newHashSet(permItemNumber), "number");
        } else {
            permItemMap = (Map<String, Set<PermItem>>)checkNeedParamMap.get("permItemMap");
        }

        //12.权限项ID不存在或可以为空（PermItem）
        String permItemId = willSaveBean.getPermItemId();
        Map<String, PermItem> permItemExistMap = null;
        if (null == checkNeedParamMap.get("permItemExistMap")) {
            permItemExistMap = PermItemHelper.getPermItemMap(Sets.newHashSet(permItemId));
        } else {
            permItemExistMap = (Map<String, PermItem>)checkNeedParamMap.get("permItemExistMap");
        }

        //13.应用、业务对象、权限项之间的从属关系
        Set<PermItem> plainPermItemSet = null;
        Map<String, Set<String>> appNumEntNumSetMap = null;
        Map<String, Set<String>> entNumPermItemNumSetMap = null;
        // Without prepared data, every DIM_ORG permission item is loaded with only three fields
        // and indexed two ways, app number to entity numbers and entity number to item numbers,
        // for the link rules below.
        if (null == checkNeedParamMap.get("plainPermItemSet")) {
            GetPlainPermItemListReq getPlainPermItemListReq = new GetPlainPermItemListReq();
            getPlainPermItemListReq.setDimType("DIM_ORG");
            getPlainPermItemListReq.setReturnByField(true);
            getPlainPermItemListReq.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListReq);
            plainPermItemSet = new HashSet<>(plainPermItemList);
            appNumEntNumSetMap = new HashMap<>(8);
            entNumPermItemNumSetMap = new HashMap<>(8);

            for (PermItem permItem : plainPermItemSet) {
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8))
                    .add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8))
                    .add(permItem.getPermItemNumber());
            }
        } else {
            // A caller that prepares plainPermItemSet must also prepare appNumEntNumSetMap and
            // entNumPermItemNumSetMap, because both are read directly in the link rules below with
            // no fallback query.
            plainPermItemSet = (Set<PermItem>)checkNeedParamMap.get("plainPermItemSet");
            //以下两个也可以拿到
            appNumEntNumSetMap = (Map<String, Set<String>>)checkNeedParamMap.get("appNumEntNumSetMap");
            entNumPermItemNumSetMap = (Map<String, Set<String>>)checkNeedParamMap.get("entNumPermItemNumSetMap");
        }

        //9.应用编码不存在或不能为空
        if (null == appMap || null == appMap.get(appNumber) || appMap.get(appNumber).isEmpty()) {
            // An app number is valid only when its lookup holds a non-empty set of apps.
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                String.format(ResManager.loadKDString("应用编码“%1$s”不存在。", "ComRoleService_33", "bos-mservice-permission"),
                    appNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //9.1 应用编码是否在当前管理员管辖范围内
        AppInfo appInfo = null;
        // The prepared allAppInfo map is keyed by app number, while adminChargeAppSet holds app
        // ids, so the comparison goes through appInfo.getId(). An unknown app fails here as well
        // as in the previous rule, giving two messages when failFast is off.
        if (null == checkNeedParamMap.get("allAppInfo")) {
            appInfo = AppMetadataCache.getAppInfo(appNumber);
        } else {
            appInfo = ((Map<String, AppInfo>)checkNeedParamMap.get("allAppInfo")).get(appNumber);
        }
        Set<String> adminChargeAppSet;
        if (null == checkNeedParamMap.get("adminChargeAppSet")) {
            adminChargeAppSet =
                new HashSet<>(AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null));
        } else {
            adminChargeAppSet = (Set<String>)checkNeedParamMap.get("adminChargeAppSet");
        }
        if (null == appInfo || !adminChargeAppSet.contains(appInfo.getId())) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                String.format(
                    ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。", "ComRoleService_49", "bos-mservice-permission"),
                    appNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //10.业务对象编码不存在或不能为空
        if (null == entMap || null == entMap.get(entityNumber) || entMap.get(entityNumber).isEmpty()) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                String.format(ResManager.loadKDString("业务对象编码“%1$s”不存在。", "ComRoleService_45", "bos-mservice-permission"),
                    entityNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        //10.1 业务对象的权限控制类型是否正确
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            // The form's control type is compared only when the bean names one. Without prepared
            // data the form's dimension counts only if the form controls functions, is not an
            // empty object and has a dimension; otherwise the type stays empty and the rule
            // passes. An empty or "DIM_NULL" form type also passes. Example: form type "A" with
            // bean type "B" fails, and the message reports the entity, "B" and "A".
            String formPermCtrlType = "";
            Map<String, String> formCtrlTypeMap;
            if (null == checkNeedParamMap.get("formCtrlTypeMap")) {
                PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNumber);
                boolean controlFunction = permissionControlType.isControlFunction();
                boolean emptyObject = permissionControlType.isEmptyObject();
                String dimension = permissionControlType.getDimension();
                if (controlFunction && !emptyObject && StringUtils.isNotEmpty(dimension)) {
                    formPermCtrlType = dimension;
                }
            } else {
                formCtrlTypeMap = (Map<String, String>)checkNeedParamMap.get("formCtrlTypeMap");
                formPermCtrlType = formCtrlTypeMap.get(entityNumber);
            }
            if (StringUtils.isNotEmpty(formPermCtrlType) && !Objects.equals("DIM_NULL", formPermCtrlType) &&
                !Objects.equals(dimTypeNumBig, formPermCtrlType)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(
                    ResManager.loadKDString("业务对象”%1$s“的权限控制类型”%2$s“不正确，正确的权限控制类型应该是”%3$s“。",
                        "UserDirectPermService_7", "bos-mservice-permission"), entityNumber, dimTypeNumBig, formPermCtrlType));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        //13.1 应用下是否有该业务对象
        Set<String> entNumSet = appNumEntNumSetMap.get(appNumber);
        // An app absent from the index yields a null set and skips this rule, so only a known app
        // that lacks the entity fails.
        if (null != entNumSet && !entNumSet.contains(entityNumber)) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(
                ResManager.loadKDString("应用编码“%1$s”下无业务对象编码“%2$s”。", "ComRoleService_47", "bos-mservice-permission"),
                appNumber, entityNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        //14.权限项编码是否存在
        if (StringUtils.isNotEmpty(permItemNumber)) {
            // An empty item number skips this rule and the entity-item rule below, so a bean
            // without an item number is rejected by neither.
            if (null == permItemMap || null == permItemMap.get(permItemNumber) || permItemMap.get(
                permItemNumber).isEmpty()) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("权限项编码“%1$s”不存在。", "ComRoleService_46", "bos-mservice-permission"),
                        permItemNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        //15.业务对象下是否有该权限项
        Set<String> permItemSet = entNumPermItemNumSetMap.get(entityNumber);
        // As with apps, an entity absent from the index yields a null set and skips the rule.
        if (StringUtils.isNotEmpty(permItemNumber)) {
            if (null != permItemSet && !permItemSet.contains(permItemNumber)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(
                        ResManager.loadKDString("业务对象编码“%1$s”下无权限项编码“%2$s”。", "ComRoleService_48", "bos-mservice-permission"),
                        entityNumber, permItemNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        //16.权限项id是否存在
        if (StringUtils.isNotEmpty(permItemId)) {
            // permItemExistMap is keyed by item id, so a prepared map must hold every id given in
            // the batch.
            if (null == permItemExistMap.get(permItemId)) {
                wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                    String.format(ResManager.loadKDString("权限项id“%1$s”不存在。", "ComRoleService_59", "bos-mservice-permission"),
                        permItemId));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        //为后面的重复数据校验准备参数
        Map<String, UserFuncDim> userFuncDimMap = null;
        // The duplicate rule needs existing rows under the composite key of return type 1. Without
        // prepared data they are queried by this bean's user number, app number, entity number,
        // item number and dimension number, each resolved to ids in getFilter.
        if (null == checkNeedParamMap.get("userFuncDimMap")) {
            Map<String, Set<String>> dimTypeDimNumSetMap = new HashMap<>(8);
            dimTypeDimNumSetMap.put(dimType, Sets.newHashSet(dimNum));

            userFuncDimMap = getUserFuncDimMap(
                new GetUserFuncDimReq(1, null, null, Sets.newHashSet(userNumber), null, Sets.newHashSet(appNumber),
                    Sets.newHashSet(entityNumber), null, Sets.newHashSet(permItemNumber), null, null,
                    dimTypeDimNumSetMap));
        } else {
            userFuncDimMap = (Map<String, UserFuncDim>)checkNeedParamMap.get("userFuncDimMap");
        }

        //17.数据是否已存在
        if (StringUtils.isNotEmpty(userNumber)) {
            //将下面用的总参数都拼出来。
            Map<String, Set<User>> userNumMap;
            // The duplicate rule runs only when users, dimension ids, apps, entities and items all
            // resolve to non-empty sets; if any is empty, for example an item number with no
            // match, no duplicate can be reported. Every combination of the resolved values forms
            // a key "userId|appId|entityNumber|permItemId|dimType|dimId", such as
            // "1001|a1|e1|p1|T|5", and any key already present fails the bean.
            if (null == checkNeedParamMap.get("userNumMap")) {
                userNumMap = UserHelper.getUserMap(Sets.newHashSet(userNumber), "number");
            } else {
                userNumMap = (Map<String, Set<User>>)checkNeedParamMap.get("userNumMap");
            }
            Set<User> users = userNumMap.get(userNumber);

            Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = null;
            if (null == checkNeedParamMap.get("dimTypeDimNumDimMap")) {
                dimTypeDimNumDimMap = new HashMap<>(8);
                Map<String, Set<Dim>> dimNumDimSetMap =
                    IsoDimHelper.getDimSetMap(Sets.newHashSet(dimNum), "number", dimType);
                dimTypeDimNumDimMap.put(dimType, dimNumDimSetMap);
            } else {
                dimTypeDimNumDimMap = (Map<String, Map<String, Set<Dim>>>)checkNeedParamMap.get("dimTypeDimNumDimMap");
            }
            Map<String, Set<Dim>> dimNumDimMap = dimTypeDimNumDimMap.get(dimType);
            // A dimension number with no match gives an empty id set, which also turns the
            // duplicate rule off for this bean.
            Set<Long> dimIdSet =
                null == dimNumDimMap || null == dimNumDimMap.get(dimNum) ? new HashSet<>(1) : dimNumDimMap.get(dimNum).stream()
                    .map(Dim::getDimId).collect(Collectors.toSet());

            //需要对比的数据集都不为空时，才进行对比。
            if (!CollectionUtils.isEmpty(users) && !CollectionUtils.isEmpty(dimIdSet) &&
                (null != appMap && !appMap.isEmpty() && null != appMap.get(appNumber) &&
                    !appMap.get(appNumber).isEmpty()) &&
                (null != entMap && !entMap.isEmpty() && null != entMap.get(entityNumber) &&
                    !entMap.get(entityNumber).isEmpty()) &&
                (null != permItemMap && !permItemMap.isEmpty() && null != permItemMap.get(permItemNumber) &&
                    !permItemMap.get(permItemNumber).isEmpty())) {
                Set<App> apps = appMap.get(appNumber);
                Set<Entity> ents = entMap.get(entityNumber);
                Set<PermItem> permItems = permItemMap.get(permItemNumber);

                for (User user : users) {
                    for (App app : apps) {
                        for (Entity ent : ents) {
                            for (PermItem permItem : permItems) {
                                for (Long dimId : dimIdSet) {
                                    // This key must match the key built in getUserFuncDimMap for
                                    // return type 1 character for character, or existing rows are
                                    // never found.
                                    String key = user.getFid() + "|" + app.getAppId() + "|" + ent.getEntityNumber() +
                                        "|" + permItem.getPermItemId() + "|" + dimType + "|" + dimId;
                                    // With failFast off, a bean matching several existing keys
                                    // records the message once per match.
                                    if (userFuncDimMap.containsKey(key)) {
                                        wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap,
                                            ResManager.loadKDString("数据已存在。",
                                                "UserRoleService_18", "bos-mservice-permission"));
                                        checkResult = false;
                                        if (failFast) {
                                            return checkResult;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (checkResult) {
            // Keyed by line number, so two beans carrying the same line number keep only the later
            // one.
            passedMap.put(lineNum, willSaveBean);
        }
        return checkResult;
    }

    /**
     * Queries perm_userpermdetail with the conditions from getFilter and maps each row to a
     * UserFuncDim. Return type 1 keys rows by
     * "userId|appId|entityNumber|permItemId|dimType|dimId", type 2 by row id, and any other type,
     * null included, leaves the map empty. Rows sharing one composite key keep only the last one
     * read. The DataSet is closed by try-with-resources even when a row read throws.
     */
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserFuncDimReq req) {
        Map<String, UserFuncDim> map = new HashMap<>(8);
        List<QFilter> filterList = getFilter(req);
        Integer returnType = req.getReturnType();
        try (DataSet dataSet = QueryServiceHelper
            .queryDataSet("UserDirectPermService.getUserFuncDimMap", "perm_userpermdetail",
                "id, user, bizapp, entitytype, permitem, dimtype, dimid, includesub",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "")) {
            StringBuilder sb = null;
            UserFuncDim one = null;
            Long userId;
            String appId;
            String entNum;
            String permitemId;
            String dimType;
            Long dimId;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UserFuncDim();

                userId = row.getLong("user");
                appId = row.getString("bizapp");
                entNum = row.getString("entitytype");
                permitemId = row.getString("permitem");
                dimType = row.getString("dimtype");
                dimId = row.getLong("dimid");

                one.setId(row.getString("id"));
                one.setUserId(userId);
                one.setAppId(appId);
                one.setEntityNumber(entNum);
                one.setPermItemId(permitemId);
                one.setDimType(dimType);
                one.setDimId(dimId);
                one.setIncludeSub(row.getBoolean("includesub"));

                //1：按业务组合键返回；2：按主键id返回
                if (Objects.equals(1, returnType)) {
                    // Example: user 1001, app a1, entity e1, item p1, type T and dimension 5 give
                    // "1001|a1|e1|p1|T|5"; importCommonCheck and userDirectAssignPerm_del rebuild
                    // keys in this exact format.
                    sb = new StringBuilder();
                    sb.append(userId).append("|").append(appId).append("|").append(entNum).append("|")
                        .append(permitemId).append("|").append(dimType).append("|").append(dimId);
                    map.put(sb.toString(), one);
                } else {
                    if (Objects.equals(2, returnType)) {
                        map.put(row.getString("id"), one);
                    }
                }
            }
        }

        return map;
    }

    /**
     * Returns the distinct dimension types of the matching rows; userDirectAssignPerm_del calls it
     * with only row ids to find which types a delete touches.
     */
    public static Set<String> getDimTypeSet(GetUserFuncDimReq req) {
        Set<String> result = new HashSet<>(8);
        List<QFilter> filterList = getFilter(req);
        try (DataSet dataSet = QueryServiceHelper
            .queryDataSet("UserDirectPermService.getDimTypeSet", "perm_userpermdetail", "dimtype",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.add(row.getString("dimtype"));
            }
        }

        return result;
    }

    /**
     * Builds one "in" condition per non-empty criterion, and a null or empty criterion adds
     * nothing. Number sets are resolved to ids through the helpers before filtering. A request
     * with both dimTypeSet and dimTypeDimNumSetMap gets two separate dimtype conditions, and one
     * with user ids and user numbers gets two user conditions.
     */
    private static List<QFilter> getFilter(GetUserFuncDimReq req) {
        List<QFilter> filterList = new ArrayList<>(10);
        Set<String> mainIdSet = req.getMainIdSet();
        if (!CollectionUtils.isEmpty(mainIdSet)) {
            filterList.add(new QFilter("id", "in", mainIdSet));
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (!CollectionUtils.isEmpty(userIdSet)) {
            filterList.add(new QFilter("user", "in", userIdSet));
        }
        // Numbers are resolved to ids first. If none resolve, the condition matches no row.
        // Conditions from user ids and from user numbers can both be added.
        Set<String> userNumberSet = req.getUserNumberSet();
        if (!CollectionUtils.isEmpty(userNumberSet)) {
            Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumberSet, "number");
            Set<Long> collect =
                userMap.values().stream().flatMap(x -> x.stream()).map(User::getFid).collect(Collectors.toSet());
            filterList.add(new QFilter("user", "in", collect));
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (!CollectionUtils.isEmpty(appIdSet)) {
            filterList.add(new QFilter("bizapp", "in", appIdSet));
        }

        Set<String> appNumSet = req.getAppNumSet();
        if (!CollectionUtils.isEmpty(appNumSet)) {
            // Same rule as user numbers: app numbers that resolve to no app ids match no row.
            Map<String, Set<App>> appMap = AppHelper.getAppMap(appNumSet, "number");
            Set<String> collect =
                appMap.values().stream().flatMap(x -> x.stream()).map(App::getAppId).collect(Collectors.toSet());
            filterList.add(new QFilter("bizapp", "in", collect));
        }

        Set<String> entNumSet = req.getEntNumSet();
        if (!CollectionUtils.isEmpty(entNumSet)) {
            filterList.add(new QFilter("entitytype", "in", entNumSet));
        }

        Set<String> permItemIdSet = req.getPermItemIdSet();
        if (!CollectionUtils.isEmpty(permItemIdSet)) {
            filterList.add(new QFilter("permitem", "in", permItemIdSet));
        }

        Set<String> permItemNumSet = req.getPermItemNumSet();
        if (!CollectionUtils.isEmpty(permItemNumSet)) {
            // Same rule again: permission item numbers that resolve to no ids match no row.
            Map<String, Set<PermItem>> permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
            Set<String> collect = permItemMap.values().stream().flatMap(x -> x.stream()).map(PermItem::getPermItemId)
                .collect(Collectors.toSet());
            filterList.add(new QFilter("permitem", "in", collect));
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (!CollectionUtils.isEmpty(dimTypeSet)) {
            filterList.add(new QFilter("dimtype", "in", dimTypeSet));
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (!CollectionUtils.isEmpty(dimIdSet)) {
            filterList.add(new QFilter("dimid", "in", dimIdSet));
        }

        // Types and resolved ids are pooled into two separate sets rather than paired. Example:
        // {T1: [n1], T2: [n2]} gives dimtype in {T1, T2} and dimid in the ids of n1 under T1 and
        // n2 under T2, and each condition is tested on its own. A type whose numbers resolve to
        // nothing still enters the type set.
        Map<String, Set<String>> dimTypeDimNumSetMap = req.getDimTypeDimNumSetMap();
        if (null != dimTypeDimNumSetMap && !dimTypeDimNumSetMap.isEmpty()) {
            Set<String> innerDimTypeSet = new HashSet<>(8);
            Set<Long> innerDimIdSet = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> dimTypeDimNumSet : dimTypeDimNumSetMap.entrySet()) {
                String dimType = dimTypeDimNumSet.getKey();
                Set<String> dimNumberSet = dimTypeDimNumSet.getValue();
                // Entries with an empty type or no numbers are skipped and add neither a type nor
                // ids.
                if (StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(dimNumberSet)) {
                    continue;
                }
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumberSet, "number", dimType);
                Set<Long> collect = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId)
                    .collect(Collectors.toSet());

                innerDimTypeSet.add(dimType);
                innerDimIdSet.addAll(collect);
            }
            if (!CollectionUtils.isEmpty(innerDimTypeSet)) {
                filterList.add(new QFilter("dimtype", "in", innerDimTypeSet));
                filterList.add(new QFilter("dimid", "in", innerDimIdSet));
            }
        }

        return filterList;
    }

    /**
     * Runs the platform operation named by the request on the current form's data entities,
     * skipping it when there are none; saveExt runs in both cases.
     */
    @Override
    public PermResult save(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        DynamicObject[] dataEntities = req.getDataEntities();
        OperateOption option = req.getOption();

        if (null != dataEntities && dataEntities.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        }

        super.saveExt(req);

        return PermResult.ok();
    }

    /**
     * Works only with a UserDirectPermAfterSaveReq; a different request type, like every other
     * failure in here, is logged and rethrown as KDBizException with the message. Only the five
     * add maps are read, so every diff is built as additions, with no deletes or updates.
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            // User ids are gathered as strings from the keys of all five add maps into one set, so
            // a user present in several maps gets one diff entry per category.
            Set<String> userIdSet = new HashSet<>(8);
            UserDirectPermAfterSaveReq req = (UserDirectPermAfterSaveReq)reqOri;
            //汇总五类权限数据涉及的用户
            Map<Long, Set<UserFuncDim>> addUserUFDMap = req.getAddUserUFDMap();
            if (null != addUserUFDMap && !addUserUFDMap.isEmpty()) {
                Set<String> addUserUFDUserIdSet =
                    addUserUFDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUserUFDUserIdSet && !addUserUFDUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUserUFDUserIdSet);
                }
            }
            Map<Long, Set<UserFieldPermDim>> addUFPDMap = req.getAddUFPDMap();
            if (null != addUFPDMap && !addUFPDMap.isEmpty()) {
                Set<String> addUFPDUserIdSet =
                    addUFPDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUFPDUserIdSet && !addUFPDUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUFPDUserIdSet);
                }
            }
            Map<Long, Set<UserFieldPermScheme>> addUFPSMap = req.getAddUFPSMap();
            if (null != addUFPSMap && !addUFPSMap.isEmpty()) {
                Set<String> addUFPSUserIdSet =
                    addUFPSMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUFPSUserIdSet && !addUFPSUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUFPSUserIdSet);
                }
            }
            Map<Long, Set<UserDrDim>> addUDRMap = req.getAddUDRMap();
            if (null != addUDRMap && !addUDRMap.isEmpty()) {
                Set<String> addUDRUserIdSet = addUDRMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUDRUserIdSet && !addUDRUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUDRUserIdSet);
                }
            }
            Map<Long, Set<UserDrPrDim>> addUDRPRMap = req.getAddUDRPRMap();
            if (null != addUDRPRMap && !addUDRPRMap.isEmpty()) {
                Set<String> addUDRPRUserIdSet =
                    addUDRPRMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
                if (null != addUDRPRUserIdSet && !addUDRPRUserIdSet.isEmpty()) {
                    userIdSet.addAll(addUDRPRUserIdSet);
                }
            }

            // getDiffDimFuncMap also registers user licenses for the added function permissions,
            // so that happens before the cache is cleared and whether or not the permission log is
            // enabled.
            Map<String, Map<String, Object>> diffDimFuncMap =
                getDiffDimFuncMap(addUserUFDMap, null, null, userIdSet);
            Map<String, Map<String, Object>> diffDimFieldMap =
                getDiffDimFieldMap(addUFPDMap, null, null, userIdSet);
            Map<String, Map<String, Object>> diffDimFpsMap = getDiffDimFpsMap(addUFPSMap, null, null, userIdSet);
            //数据规则与行权限的差异
            Map<String, Map<String, Object>> diffDimDrMap =
                getDiffDimDrMap(addUDRMap, null, null, userIdSet);
            Map<String, Map<String, Object>> diffDimDrPrMap =
                getDiffDimDrPrMap(addUDRPRMap, null, null, userIdSet);
            // Data rule and row permission diffs are merged per user because the log row stores
            // them under one key.
            Map<String, Map<String, Object>> userDiffDrAndPrMap = getUserDiffDrAndPrMap(diffDimDrMap, diffDimDrPrMap);

            //同步该用户的权限缓存。全局清除
            CacheMrg.clearAllCache();

            //取消用户的页面缓存
            PermCommonUtil.cancelShowForm(
                null == addUserUFDMap ? new ArrayList<>(0) : new ArrayList<>(addUserUFDMap.keySet()), null, false);

            //记权限日志
            userFuncPermRelateChange2PermLog(diffDimFuncMap, diffDimFieldMap, diffDimFpsMap, userDiffDrAndPrMap,
                reqOri.getPermLogReq());

            // Reached after the global cache clear, the form cancellation for users of the
            // function add map only, and the log write; that write swallows its own errors, so a
            // logging failure never stops this hook.
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            log.warn("UserDirectPermService.afterMainEntitySave error.", e);
            throw new KDBizException(e.getMessage());
        }

        return PermResult.ok();
    }

    /**
     * Merges the two diff maps into one entry per user, with "newDrMap" and "newDrPrMap" keys.
     * Example: user "7" present only in the rule map gets {newDrMap: ...} alone. Both inputs must
     * be non-null; the caller passes results of the getDiff methods, which never return null.
     */
    private Map<String, Map<String, Object>>
        getUserDiffDrAndPrMap(Map<String, Map<String, Object>> diffDimDrMap,
            Map<String, Map<String, Object>> diffDimDrPrMap) {
        Map<String, Map<String, Object>> result = new HashMap<>(8);

        Map<String, Object> value;
        //钩出userDrMap
        for (Map.Entry<String, Map<String, Object>> one : diffDimDrMap.entrySet()) {
            String userId = one.getKey();
            value = one.getValue();
            result.computeIfAbsent(userId, k -> new HashMap<>(8)).put("newDrMap", value);
        }

        //钩出userDrPrMap
        for (Map.Entry<String, Map<String, Object>> one : diffDimDrPrMap.entrySet()) {
            String userId = one.getKey();
            value = one.getValue();
            result.computeIfAbsent(userId, k -> new HashMap<>(8)).put("newDrPrMap", value);
        }

        return result;
    }

    /**
     * The response is the IPermExt default check; the extension hook runs afterwards and gets only
     * the request.
     */
    @Override
    public PermCheckResp beforeDelCheck(PermCheckReq req) {
        PermCheckResp permCheckResp = IPermExt.super.beforeDelCheck(req);
        super.beforeDelCheckExt(req);
        return permCheckResp;
    }

    /**
     * Deletes by the request's main ids; a null id set becomes an empty array and skips the
     * operation, while delExt runs either way.
     */
    @Override
    public PermResult del(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        Object[] ids = null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();

        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        }

        super.delExt(req);

        return PermResult.ok();
    }

    /**
     * Only deleted function permissions are handled; when there are none the method returns at
     * once and skips the cache clear, the log and afterDelExt.
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            UserDirectPermAfterDelReq req = (UserDirectPermAfterDelReq)reqOri;
            Map<Long, Set<UserFuncDim>> delUserUFDMap = req.getDelUserUFDMap();
            if (null == delUserUFDMap || delUserUFDMap.isEmpty()) {
                return PermResult.ok();
            }
            // Ids are string forms of the map keys, the form getDiffDimFuncMap parses back with
            // Long.valueOf.
            Set<String> userIdSet = delUserUFDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
            if (null == userIdSet || userIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // Passed as the delete map, so getLogDimFuncList gets no license map and no licenses
            // are registered for deletions.
            Map<String, Map<String, Object>> diffDimFuncMap =
                getDiffDimFuncMap(null, delUserUFDMap, null, userIdSet);

            //同步该用户的权限缓存。全局清除
            CacheMrg.clearAllCache();
            //取消用户的页面缓存
            PermCommonUtil.cancelShowForm(new ArrayList<>(delUserUFDMap.keySet()), null, false);

            userFuncPermRelateChange2PermLog(diffDimFuncMap, null, null, null, reqOri.getPermLogReq());

            super.afterDelExt(req);
        } catch (Exception e) {
            log.warn("UserDirectPermService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }

        return PermResult.ok();
    }

    /**
     * Writes one permission log row per affected user. It does nothing when logging is disabled,
     * the log request is null or all four diff maps are empty. Null maps become empty ones so
     * later lookups need no null checks. Every exception is only logged, so a logging failure
     * never fails the save or delete that called it.
     */
    private void userFuncPermRelateChange2PermLog(Map<String, Map<String, Object>> userDiffDimFuncMap,
        Map<String, Map<String, Object>> userDiffDimFieldMap, Map<String, Map<String, Object>> userDiffDimFpsMap,
        Map<String, Map<String, Object>> userDiffDrAndPrMap, PermLogReq permLogReq) {
        try {
            //权限日志启用时，走该方法
            if (!PermCommonUtil.isEnablePermLog() || null == permLogReq) {
                return;
            }

            userDiffDimFuncMap = null == userDiffDimFuncMap ? new HashMap<>(0) : userDiffDimFuncMap;
            userDiffDimFieldMap = null == userDiffDimFieldMap ? new HashMap<>(0) : userDiffDimFieldMap;
            userDiffDimFpsMap = null == userDiffDimFpsMap ? new HashMap<>(0) : userDiffDimFpsMap;
            userDiffDrAndPrMap = null == userDiffDrAndPrMap ? new HashMap<>(0) : userDiffDrAndPrMap;

            //四类差异都为空时，不需要记日志
            if (CollectionUtils.isEmpty(userDiffDimFuncMap) && CollectionUtils.isEmpty(userDiffDimFieldMap) &&
                CollectionUtils.isEmpty(userDiffDimFpsMap) && CollectionUtils.isEmpty(userDiffDrAndPrMap)) {
                return;
            }

            // The union of user ids across the four maps; a user present in any one gets a row,
            // with empty maps for the categories it lacks.
            Set<String> allUserIdSet = new HashSet<>(8);
            allUserIdSet.addAll(null == userDiffDimFuncMap.keySet() ? new HashSet<>(0) : userDiffDimFuncMap.keySet());
            allUserIdSet.addAll(null == userDiffDimFieldMap.keySet() ? new HashSet<>(0) : userDiffDimFieldMap.keySet());
            allUserIdSet.addAll(null == userDiffDimFpsMap.keySet() ? new HashSet<>(0) : userDiffDimFpsMap.keySet());
            allUserIdSet.addAll(null == userDiffDrAndPrMap.keySet() ? new HashSet<>(0) : userDiffDrAndPrMap.keySet());
            if (null == allUserIdSet || allUserIdSet.isEmpty()) {
                return;
            }

            //获得本次操作的用户信息Map
            Map<Long, User> userInfoMap = UserHelper
                .getUserInfoMapByIds(allUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()), null);
            //判断必填项是否都已经填写
            permLogReq.check(false);
            // One log number is fetched per user up front, and idx walks the set in its iteration
            // order, so each row takes a distinct entry of the array. The required-field check
            // just above runs after users are loaded; if it throws, no row is written.
            String[] permLogFnumbers = PermLogUtil.getPermLogFnumbers(allUserIdSet.size());
            int idx = 0;
            for (String oneUserId : allUserIdSet) {
                //集中获得所需数据
                Map<String, Object> diffMap = new HashMap<>(3);
                // The diff content holds the four per-user maps, the request language and the
                // single influenced user; it is serialized to JSON and compressed into
                // diff_content.
                diffMap.put("diffDimFuncMap",
                    null == userDiffDimFuncMap.get(oneUserId) ? new HashMap<>(0) : userDiffDimFuncMap.get(oneUserId));
                diffMap.put("diffDimFieldMap",
                    null == userDiffDimFieldMap.get(oneUserId) ? new HashMap<>(0) : userDiffDimFieldMap.get(oneUserId));
                diffMap.put("diffDimFpsMap",
                    null == userDiffDimFpsMap.get(oneUserId) ? new HashMap<>(0) : userDiffDimFpsMap.get(oneUserId));
                diffMap.put("diffDrAndPrMap",
                    null == userDiffDrAndPrMap.get(oneUserId) ? new HashMap<>(0) : userDiffDrAndPrMap.get(oneUserId));
                diffMap.put("langStr", RequestContext.get().getLang().name());
                diffMap.put("influenceUsers", Collections.singletonList(String.valueOf(oneUserId)));
                //未传应用和云时，根据表单编码获取
                String formNum = permLogReq.getFormIdentity();
                // When the log request lacks them, the app id comes from the form number and the
                // cloud id from that app's metadata; these lookups repeat for every user.
                String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : permLogReq.getAppId();
                String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId() : permLogReq.getCloudId();

                //组装一行数据
                Map<String, Object> map = new HashMap<>(20);
                map.put("number", permLogFnumbers[idx]);
                map.put("busi_from", permLogReq.getBusiFrom());
                map.put("busi_type", permLogReq.getBusiType());
                map.put("cloud_id", cloudId);
                map.put("app_id", appId);
                map.put("form_identity", formNum);
                map.put("op", permLogReq.getOp());
                map.put("opbtn", permLogReq.getOpbtn());
                map.put("interface_method", permLogReq.getInterfaceMethod());
                map.put("op_item_id", permLogReq.getOpItemId());
                //从user获得user名称
                User user = userInfoMap.get(Long.valueOf(oneUserId));
                if (null != user) {
                    map.put("op_item_number", user.getFnumber());
                    map.put("op_item_name", user.getFtruename());
                }
                // An exception here or in the write ends the loop, so users not yet reached get no
                // row, and the error is only logged.
                map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", permLogReq.getOperTime());
                map.put("client_type", permLogReq.getClientType());
                map.put("client_ip", permLogReq.getClientIp());
                map.put("client_name", permLogReq.getClientType());

                List<Map<String, Object>> list = new ArrayList<>();
                list.add(map);
                //写入权限日志
                BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
                // Each user's row goes out in its own log call as a one-row list.
                BDLogHelper.addBDLog(info);
                idx++;
            }
        } catch (Exception e) {
            log.warn("UserDirectPermService.userFuncPermRelateChange2PermLog error.", e);
        }
    }

    //组装行权限日志差异
    private static Map<String, Map<String, Object>> getDiffDimDrPrMap(Map<Long, Set<UserDrPrDim>> addUserUDRPRMap,
        Map<Long, Set<UserDrPrDim>> delUserUDRPRMap, Map<Long, Set<UserDrPrDim>> updateUserUDRPRMap,
        Set<String> userIdSet) {
        // Builds per-user data rule row permission diffs under "delDrPr", "addDrPr" and
        // "updateDrPr". Each change type's operation description is its change word followed by
        // the data rule description. Null input maps are treated as empty.
        String DrDesc = ConstantsHelper.getDataRule();

        //删除的带行维度数权限数据
        String delDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delEDC = EnumsDataChangeType.DEL;
        String delOpDesc = delDesc + DrDesc;

        //新增的带行维度数权限数据
        String addDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addEDC = EnumsDataChangeType.ADD;
        String addOpDesc = addDesc + DrDesc;

        //更新的带行维度数权限数据
        String updateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateEDC = EnumsDataChangeType.UPDATE;
        String updateOpDesc = updateDesc + DrDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);
        Map<String, Object> diffDimDrMap;

        addUserUDRPRMap = null == addUserUDRPRMap ? new HashMap<>(1) : addUserUDRPRMap;
        delUserUDRPRMap = null == delUserUDRPRMap ? new HashMap<>(1) : delUserUDRPRMap;
        updateUserUDRPRMap = null == updateUserUDRPRMap ? new HashMap<>(1) : updateUserUDRPRMap;

        for (String userId : userIdSet) {
            diffDimDrMap = new HashMap<>(3);

            diffDimDrMap.put("delDrPr", getLogDimDrPrList(delUserUDRPRMap, delDesc, delEDC, delOpDesc));
            diffDimDrMap.put("addDrPr", getLogDimDrPrList(addUserUDRPRMap, addDesc, addEDC, addOpDesc));
            diffDimDrMap.put("updateDrPr", getLogDimDrPrList(updateUserUDRPRMap, updateDesc, updateEDC, updateOpDesc));

            resultMap.put(userId, diffDimDrMap);
        }

        return resultMap;
    }

    /**
     * Turns UserDrPrDim entries into log rows carrying the change type, its label and the before
     * and after rule id and name. Entries with a null or zero user key or an empty set are
     * skipped, and the cloud id is always left empty.
     */
    private static List<DimNewDrPrPerm> getLogDimDrPrList(Map<Long, Set<UserDrPrDim>> userUDRPRMap,
        String dimFuncDesc, EnumsDataChangeType DFC, String OpDesc) {
        List<DimNewDrPrPerm> list = new ArrayList<>(10);
        DimNewDrPrPerm one = null;
        Long key;
        Set<UserDrPrDim> value;
        for (Map.Entry<Long, Set<UserDrPrDim>> userUDRPR : userUDRPRMap.entrySet()) {
            key = userUDRPR.getKey();
            value = userUDRPR.getValue();
            if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                continue;
            }
            for (UserDrPrDim userDrPrDim : value) {
                one = new DimNewDrPrPerm();
                String appId = userDrPrDim.getAppId();
                String entityNumber = userDrPrDim.getEntityNumber();
                one.setCloudId("");
                one.setAppId(appId);
                one.setEntityId(entityNumber);
                one.setPropKey(userDrPrDim.getPropKey());
                one.setPropEntNum(userDrPrDim.getPropEntNum());
                one.setDimId(userDrPrDim.getDimId());
                one.setIncludesuborg(userDrPrDim.getIncludesuborg());
                one.setDimType(userDrPrDim.getDimType());
                one.setOpDesc(OpDesc);
                one.setDataChangeType(DFC);
                one.setDataChangeTypeDesc(dimFuncDesc);
                one.setPreDataRuleId(userDrPrDim.getPreDataRuleId());
                one.setPreDataRuleName(userDrPrDim.getPreDataRuleName());
                one.setAfterDataRuleId(userDrPrDim.getAfterDataRuleId());
                one.setAfterDataRuleName(userDrPrDim.getAfterDataRuleName());
                list.add(one);
            }
        }
        return list;
    }

    //组装数据规则权限日志差异
    private static Map<String, Map<String, Object>> getDiffDimDrMap(Map<Long, Set<UserDrDim>> addUserUDRMap,
        Map<Long, Set<UserDrDim>> delUserUDRMap, Map<Long, Set<UserDrDim>> updateUserUDRMap, Set<String> userIdSet) {
        // The plain data rule counterpart of the row permission builder, with keys "delDr",
        // "addDr" and "updateDr"; null input maps are treated as empty.
        String DrDesc = ConstantsHelper.getDataRule();

        //删除的带维度数权限数据
        String delDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delEDC = EnumsDataChangeType.DEL;
        String delOpDesc = delDesc + DrDesc;

        //新增的带维度数权限数据
        String addDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addEDC = EnumsDataChangeType.ADD;
        String addOpDesc = addDesc + DrDesc;

        //更新的带维度数权限数据
        String updateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateEDC = EnumsDataChangeType.UPDATE;
        String updateOpDesc = updateDesc + DrDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);
        Map<String, Object> diffDimDrMap;

        addUserUDRMap = null == addUserUDRMap ? new HashMap<>(1) : addUserUDRMap;
        delUserUDRMap = null == delUserUDRMap ? new HashMap<>(1) : delUserUDRMap;
        updateUserUDRMap = null == updateUserUDRMap ? new HashMap<>(1) : updateUserUDRMap;

        for (String userId : userIdSet) {
            diffDimDrMap = new HashMap<>(3);

            diffDimDrMap.put("delDr", getLogDimDrList(delUserUDRMap, delDesc, delEDC, delOpDesc));
            diffDimDrMap.put("addDr", getLogDimDrList(addUserUDRMap, addDesc, addEDC, addOpDesc));
            diffDimDrMap.put("updateDr", getLogDimDrList(updateUserUDRMap, updateDesc, updateEDC, updateOpDesc));

            resultMap.put(userId, diffDimDrMap);
        }

        return resultMap;
    }

    /**
     * Copies the permission item id where the row permission list copies a property key and
     * entity. Null or zero user keys and empty sets produce no rows, and the cloud id stays empty.
     */
    private static List<DimNewDrPerm> getLogDimDrList(Map<Long, Set<UserDrDim>> userUDRMap, String dimFuncDesc,
        EnumsDataChangeType DFC, String OpDesc) {
        List<DimNewDrPerm> list = new ArrayList<>(10);
        DimNewDrPerm one = null;
        Long key;
        Set<UserDrDim> value;
        for (Map.Entry<Long, Set<UserDrDim>> userUDR : userUDRMap.entrySet()) {
            key = userUDR.getKey();
            value = userUDR.getValue();
            if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                continue;
            }
            for (UserDrDim userDrDim : value) {
                one = new DimNewDrPerm();
                String appId = userDrDim.getAppId();
                String entityNumber = userDrDim.getEntityNumber();
                one.setCloudId("");
                one.setAppId(appId);
                one.setEntityId(entityNumber);
                one.setPermItemId(userDrDim.getPermItemId());
                one.setDimId(userDrDim.getDimId());
                one.setIncludesuborg(userDrDim.getIncludesuborg());
                one.setDimType(userDrDim.getDimType());
                one.setOpDesc(OpDesc);
                one.setDataChangeType(DFC);
                one.setDataChangeTypeDesc(dimFuncDesc);
                one.setPreDataRuleId(userDrDim.getPreDataRuleId());
                one.setPreDataRuleName(userDrDim.getPreDataRuleName());
                one.setAfterDataRuleId(userDrDim.getAfterDataRuleId());
                one.setAfterDataRuleName(userDrDim.getAfterDataRuleName());
                list.add(one);
            }
        }
        return list;
    }

    //组装字段权限方案日志差异，key为用户id
    private static Map<String, Map<String, Object>> getDiffDimFpsMap(
        Map<Long, Set<UserFieldPermScheme>> addUserFPSMap, Map<Long, Set<UserFieldPermScheme>> delUserFPSMap,
        Map<Long, Set<UserFieldPermScheme>> updateUserFPSMap, Set<String> userIdSet) {
        // Unlike the other diff builders, the raw UserFieldPermScheme sets go in unchanged under
        // "del", "add" and "update", and a user with no entry gets null instead of an empty list.
        // Each user id string must parse as a long.
        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);
        Map<String, Object> diffDimFpsMap;

        addUserFPSMap = null == addUserFPSMap ? new HashMap<>(0) : addUserFPSMap;
        delUserFPSMap = null == delUserFPSMap ? new HashMap<>(0) : delUserFPSMap;
        updateUserFPSMap = null == updateUserFPSMap ? new HashMap<>(0) : updateUserFPSMap;

        for (String userId : userIdSet) {
            Long userIdLong = Long.valueOf(userId);

            diffDimFpsMap = new HashMap<>(3);

            diffDimFpsMap.put("del", delUserFPSMap.get(userIdLong));
            diffDimFpsMap.put("add", addUserFPSMap.get(userIdLong));
            diffDimFpsMap.put("update", updateUserFPSMap.get(userIdLong));

            resultMap.put(userId, diffDimFpsMap);
        }

        return resultMap;
    }

    //组装维度字段权限日志差异，key为用户id
    private static Map<String, Map<String, Object>> getDiffDimFieldMap(
        Map<Long, Set<UserFieldPermDim>> addUserUFPDMap, Map<Long, Set<UserFieldPermDim>> delUserUFPDMap,
        Map<Long, Set<UserFieldPermDim>> updateUserUFPDMap,
        Set<String> userIdSet) {
        //维度字段权限描述
        String fieldPermDesc = ConstantsHelper.getFieldPerm();

        //删除的字段维度数权限数据
        String delDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delEDC = EnumsDataChangeType.DEL;
        String delOpDesc = delDesc + fieldPermDesc;

        //新增的字段维度数权限数据
        String addDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addEDC = EnumsDataChangeType.ADD;
        String addOpDesc = addDesc + fieldPermDesc;

        //更新的字段维度数权限数据
        String updateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateEDC = EnumsDataChangeType.UPDATE;
        String updateOpDesc = updateDesc + fieldPermDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);
        Map<String, Object> diffDimFieldMap;

        addUserUFPDMap = null == addUserUFPDMap ? new HashMap<>(1) : addUserUFPDMap;
        delUserUFPDMap = null == delUserUFPDMap ? new HashMap<>(1) : delUserUFPDMap;
        updateUserUFPDMap = null == updateUserUFPDMap ? new HashMap<>(1) : updateUserUFPDMap;

        // Wraps each user's set in a one-entry map, so getLogDimFieldList sees only that user's
        // rows; a user without an entry gets a null set, which that method skips, leaving an empty
        // list.
        for (String userId : userIdSet) {
            diffDimFieldMap = new HashMap<>(3);
            Long userIdL = Long.valueOf(userId);

            diffDimFieldMap.put("del", getLogDimFieldList(
                Collections.singletonMap(userIdL, delUserUFPDMap.get(userIdL)), delDesc, delEDC, delOpDesc));
            diffDimFieldMap.put("add", getLogDimFieldList(
                Collections.singletonMap(userIdL, addUserUFPDMap.get(userIdL)), addDesc, addEDC, addOpDesc));
            diffDimFieldMap.put("update", getLogDimFieldList(
                Collections.singletonMap(userIdL, updateUserUFPDMap.get(userIdL)), updateDesc, updateEDC, updateOpDesc));

            resultMap.put(userId, diffDimFieldMap);
        }

        return resultMap;
    }

    /**
     * includeSub is written as the text "1" or "0". Null or zero user keys and empty sets are
     * skipped, and the cloud id stays empty.
     */
    private static List<LogDimField> getLogDimFieldList(Map<Long, Set<UserFieldPermDim>> userUFPDMap,
        String dimFuncDesc, EnumsDataChangeType DFC, String OpDesc) {
        List<LogDimField> list = new ArrayList<>(10);
        LogDimField one = null;
        Long key;
        Set<UserFieldPermDim> value;
        for (Map.Entry<Long, Set<UserFieldPermDim>> userUFPD : userUFPDMap.entrySet()) {
            key = userUFPD.getKey();
            value = userUFPD.getValue();
            if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                continue;
            }
            for (UserFieldPermDim userFieldDim : value) {
                one = new LogDimField();
                String appId = userFieldDim.getAppId();
                String entityNumber = userFieldDim.getEntityNumber();
                one.setCloudId("");
                one.setAppId(appId);
                one.setEntityId(entityNumber);
                one.setFieldName(userFieldDim.getFieldName());
                one.setControlMode(userFieldDim.getControlMode());
                one.setDimId(userFieldDim.getDimId());
                one.setIncludesuborg(userFieldDim.getIncludeSub() ? "1" : "0");
                one.setDimType(userFieldDim.getDimType());
                one.setOpDesc(OpDesc);
                one.setDataChangeType(DFC);
                one.setDataChangeTypeDesc(dimFuncDesc);
                list.add(one);
            }
        }
        return list;
    }

    //组装功能权限日志差异，key为用户id；新增和更新的数据同时登记用户许可
    private static Map<String, Map<String, Object>> getDiffDimFuncMap(
        Map<Long, Set<UserFuncDim>> addUserUFDMap, Map<Long, Set<UserFuncDim>> delUserUFDMap,
        Map<Long, Set<UserFuncDim>> updateUserUFDMap,
        Set<String> userIdSet) {
        // Builds per-user function diffs and, as a side effect, registers licenses. Only the add
        // and update calls receive this map, so only those record app-to-entity pairs. After the
        // loop each user with pairs gets one license call. Example: user 1001 adding items on app
        // a1 for entities e1 and e2 produces {a1: [e1, e2]} for that user.
        Map<Long, Map<String, Set<String>>> userAppEntSetMap = new HashMap<>(8);

        String funcPermDesc = ConstantsHelper.getFuncPerm();
        //删除的功能维度数权限数据
        String dimFuncDelDesc = ConstantsHelper.getDel();
        EnumsDataChangeType delDFC = EnumsDataChangeType.DEL;
        String delOpDesc = dimFuncDelDesc + funcPermDesc;
        //新增的功能维度数权限数据
        String dimFuncAddDesc = ConstantsHelper.getAdd();
        EnumsDataChangeType addDFC = EnumsDataChangeType.ADD;
        String addOpDesc = dimFuncAddDesc + funcPermDesc;
        //更新的功能维度数权限数据
        String dimFuncUpdateDesc = ConstantsHelper.getUpdate();
        EnumsDataChangeType updateDFC = EnumsDataChangeType.UPDATE;
        String updateOpDesc = dimFuncUpdateDesc + funcPermDesc;

        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);
        Map<String, Object> diffDimFuncMap;

        addUserUFDMap = null == addUserUFDMap ? new HashMap<>(1) : addUserUFDMap;
        delUserUFDMap = null == delUserUFDMap ? new HashMap<>(1) : delUserUFDMap;
        updateUserUFDMap = null == updateUserUFDMap ? new HashMap<>(1) : updateUserUFDMap;

        for (String userId : userIdSet) {
            diffDimFuncMap = new HashMap<>(3);

            Long userIdL = Long.valueOf(userId);

            diffDimFuncMap.put("del",
                getLogDimFuncList(userIdL, delUserUFDMap.get(userIdL), dimFuncDelDesc, delDFC, delOpDesc, null));
            diffDimFuncMap.put("add",
                getLogDimFuncList(userIdL, addUserUFDMap.get(userIdL), dimFuncAddDesc, addDFC, addOpDesc,
                    userAppEntSetMap));
            diffDimFuncMap.put("update",
                getLogDimFuncList(userIdL, updateUserUFDMap.get(userIdL), dimFuncUpdateDesc, updateDFC, updateOpDesc,
                    userAppEntSetMap));

            resultMap.put(userId, diffDimFuncMap);
        }

        //处理授权产生的正式license
        if (null != userAppEntSetMap && !userAppEntSetMap.isEmpty()) {
            Long key;
            Map<String, Set<String>> value;
            for (Map.Entry<Long, Map<String, Set<String>>> entry : userAppEntSetMap.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                // Null or zero user keys, empty app ids and empty entity sets are skipped, so no
                // license call is made with nothing to register.
                if (null == key || Objects.equals(0L, key) || null == value || value.isEmpty()) {
                    continue;
                }
                Map<String, List<String>> valueMap = new HashMap<>(value.size());
                String appId;
                Set<String> entNumSet;
                for (Map.Entry<String, Set<String>> vv : value.entrySet()) {
                    appId = vv.getKey();
                    entNumSet = vv.getValue();
                    if (StringUtils.isEmpty(appId) || null == entNumSet || entNumSet.isEmpty()) {
                        continue;
                    }
                    // Entity sets become lists because the license helper takes a map from app id
                    // to a list of entity numbers.
                    valueMap.computeIfAbsent(appId, k -> new ArrayList<>(10)).addAll(entNumSet);
                }
                if (null == valueMap || valueMap.isEmpty()) {
                    continue;
                }
                //valueMap：key为appId，value为业务对象编码集合
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(key, valueMap);
            }
        }

        return resultMap;
    }

    //组装功能维度数权限日志
    private static List<LogDimFunc> getLogDimFuncList(Long userIdL, Set<UserFuncDim> userUFDSet,
        String dimFuncDesc, EnumsDataChangeType DFC, String OpDesc,
        Map<Long, Map<String, Set<String>>> userAppEntListMap) {
        // Turns one user's UserFuncDim set into log rows, and a null or empty set yields an empty
        // list. For ADD and UPDATE rows the app and entity are also recorded in the license map,
        // which therefore must be non-null for those types; DEL rows skip that step, so the delete
        // call may pass null.
        List<LogDimFunc> list = new ArrayList<>(10);
        if (null == userUFDSet || userUFDSet.isEmpty()) {
            return list;
        }
        LogDimFunc one = null;
        for (UserFuncDim userFuncDim : userUFDSet) {
            one = new LogDimFunc();
            String appId = userFuncDim.getAppId();
            String entityNumber = userFuncDim.getEntityNumber();
            one.setUserId(userIdL);
            one.setCloudId("");
            one.setAppId(appId);
            one.setEntityId(entityNumber);
            one.setPermItemId(userFuncDim.getPermItemId());
            one.setDimId(userFuncDim.getDimId());
            one.setIncludesuborg(userFuncDim.getIncludeSub() ? "1" : "0");
            one.setDimType(userFuncDim.getDimType());
            one.setOpDesc(OpDesc);
            one.setDataChangeType(DFC);
            one.setDataChangeTypeDesc(dimFuncDesc);

            list.add(one);

            //只有新增和更新的时候，需要触发LIC信息的调用
            if (EnumsDataChangeType.ADD != DFC && EnumsDataChangeType.UPDATE != DFC) {
                continue;
            }
            //新增和更新都放入userAppEntListMap中。
            userAppEntListMap.computeIfAbsent(userIdL, k -> new HashMap<>(8)).computeIfAbsent(appId, y -> new HashSet<>(8))
                .add(entityNumber);
        }
        return list;
    }

    /**
     * 用户维度直接分配：先新增，后删除。
     */
    public static PermResult userDirectAssignPerm(UserDirectAssignReq oriReq) {
        // Applies batched additions and deletions of users' direct function permissions. Requests
        // with a null user, a zero user or an empty dimension type are ignored in both passes. The
        // first pass gathers criteria for the base data lookup and the deletion; the second builds
        // the new perm_userpermdetail objects. Any exception becomes a failed PermResult with its
        // message instead of propagating.
        try {
            // A null request or an empty request list is a success with nothing done.
            if (null == oriReq || null == oriReq.getReqList() || oriReq.getReqList().isEmpty()) {
                return PermResult.ok();
            }

            //组装表自身数据对应的Set集合
            Set<Long> add_userIdSet = new HashSet<>(8);
            Set<String> add_appIdSet = new HashSet<>(8);
            Set<String> add_entNumSet = new HashSet<>(8);
            Set<String> add_permItemIdSet = new HashSet<>(8);
            Map<String, Set<Long>> add_dimTypeDimIdSetMap = new HashMap<>(8);
            Set<String> add_fromTypeDescSet = new HashSet<>(8);

            Set<Long> del_userIdSet = new HashSet<>(8);
            Set<String> del_dimTypeSet = new HashSet<>(8);
            Set<Long> del_dimIdSet = new HashSet<>(8);
            Set<String> del_appIdSet = new HashSet<>(8);
            Set<String> del_entNumSet = new HashSet<>(8);
            Set<String> del_permItemIdSet = new HashSet<>(8);
            Set<String> del_fromTypeDescSet = new HashSet<>(8);
            Set<String> del_keySet = new HashSet<>(8);

            List<UserDirectAssignPermReq> reqList = oriReq.getReqList();

            for (UserDirectAssignPermReq req : reqList) {
                if (null == req) {
                    continue;
                }
                Long userId = req.getUserId();
                String dimType = req.getDimType();
                if (null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty((dimType))) {
                    continue;
                }
                //先循环add操作
                List<DimFuncPermReq> addList = req.getAddList();
                // A user enters the add criteria only when its add list is non-empty. Dimension
                // ids are grouped by the request's dimension type, so each type's dimension
                // objects are loaded in one query.
                if (null != addList && !addList.isEmpty()) {
                    add_userIdSet.add(userId);
                    for (DimFuncPermReq one : addList) {
                        if (null == one) {
                            continue;
                        }
                        add_dimTypeDimIdSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(one.getDimId());
                        add_appIdSet.add(one.getAppId());
                        add_entNumSet.add(one.getEntityNumber());
                        add_permItemIdSet.add(one.getPermItemId());
                        add_fromTypeDescSet.add(one.getFromTypeDesc());
                    }
                }

                //接下来循环del操作
                List<DimFuncPermReq> delList = req.getDelList();
                if (null != delList && !delList.isEmpty()) {
                    // Deletion criteria are pooled across all requests, so the exact user, app,
                    // entity, item, type and dimension of each delete is also kept in del_keySet,
                    // in the same format userDirectAssignPerm_del rebuilds from queried rows.
                    del_userIdSet.add(userId);
                    del_dimTypeSet.add(dimType);
                    for (DimFuncPermReq one : delList) {
                        del_dimIdSet.add(one.getDimId());
                        del_appIdSet.add(one.getAppId());
                        del_entNumSet.add(one.getEntityNumber());
                        del_permItemIdSet.add(one.getPermItemId());
                        del_fromTypeDescSet.add(one.getFromTypeDesc());
                        del_keySet.add(userId + "|" + one.getAppId() + "|" + one.getEntityNumber() + "|" + one.getPermItemId() + "|" + dimType + "|" + one.getDimId());
                    }
                }
            }

            //获取add中用到的基础数据，供后面组装DynList使用
            GetBaseDataDynMapReq baseDataDynMapReq = new GetBaseDataDynMapReq();
            baseDataDynMapReq.setUserIdSet(add_userIdSet);
            baseDataDynMapReq.setAppIdSet(add_appIdSet);
            baseDataDynMapReq.setEntNumSet(add_entNumSet);
            baseDataDynMapReq.setPermItemIdSet(add_permItemIdSet);

            // Base data objects are fetched once for the whole batch and looked up by id while
            // building rows; an id that is not found leaves that reference field null.
            GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(baseDataDynMapReq);
            Map<Object, DynamicObject> userDynMap = baseDataDynMap.getUserDynMap();
            Map<Object, DynamicObject> appDynMap = baseDataDynMap.getAppDynMap();
            Map<Object, DynamicObject> entDynMap = baseDataDynMap.getEntDynMap();
            Map<Object, DynamicObject> permItemDynMap = baseDataDynMap.getPermItemDynMap();
            //还需要查询维度数的dynMap
            Map<String, Map<Long, DynamicObject>> dimTypeDynMap = new HashMap<>(8);

            for (Map.Entry<String, Set<Long>> add_dimTypeDimIdSet : add_dimTypeDimIdSetMap.entrySet()) {
                String dimType = add_dimTypeDimIdSet.getKey();
                Set<Long> dimIdSet = add_dimTypeDimIdSet.getValue();
                if (StringUtils.isEmpty(dimType) || null == dimIdSet || dimIdSet.isEmpty()) {
                    continue;
                }
                // The keys of the returned map are cast to Long, so the helper must key dimension
                // objects by long id.
                Map<Object, DynamicObject> dimDynMapByDs = IsoDimHelper.getDimDynMapByDs(new ArrayList<>(dimIdSet), dimType);
                if (null == dimDynMapByDs || dimDynMapByDs.isEmpty()) {
                    continue;
                }
                for (Map.Entry<Object, DynamicObject> dimDynMap : dimDynMapByDs.entrySet()) {
                    dimTypeDynMap.computeIfAbsent(dimType, k -> new HashMap<>(8))
                        .put((Long)dimDynMap.getKey(), dimDynMap.getValue());
                }
            }
            //组装add的Dyn对象数组
            List<DynamicObject> addDynList = new ArrayList<>(10);
            DynamicObject dyn = null;
            for (UserDirectAssignPermReq req : reqList) {
                if (null == req) {
                    continue;
                }
                Long userId = req.getUserId();
                String dimType = req.getDimType();
                if (null == userId || Objects.equals(0L, userId) || StringUtils.isEmpty((dimType))) {
                    continue;
                }
                List<DimFuncPermReq> addList = req.getAddList();
                if (null == addList || addList.isEmpty()) {
                    continue;
                }
                for (DimFuncPermReq one : addList) {
                    if (null == one) {
                        continue;
                    }
                    // Each row sets both the id field and the reference object for user,
                    // dimension, app, entity and item. A null includeSub is stored as "0", true as
                    // "1".
                    dyn = BusinessDataServiceHelper.newDynamicObject("perm_userpermdetail");
                    dyn.set("user_id", userId);
                    dyn.set("user", userDynMap.get(userId));
                    dyn.set("dimtype", dimType);
                    //维度数组
                    Map<Long, DynamicObject> dimIdDynMap =
                        null == dimTypeDynMap.get(dimType) ? new HashMap<>(0) : dimTypeDynMap.get(dimType);
                    Long dimId = one.getDimId();
                    dyn.set("dimid_id", dimId);
                    dyn.set("dimid", dimIdDynMap.get(dimId));

                    dyn.set("includesub",
                        null == one.getIncludeSub() ? "0" : one.getIncludeSub() ? "1" : "0");

                    String appId = one.getAppId();
                    dyn.set("bizapp_id", appId);
                    dyn.set("bizapp", appDynMap.get(appId));

                    String entNum = one.getEntityNumber();
                    dyn.set("entitytype_id", entNum);
                    dyn.set("entitytype", entDynMap.get(entNum));

                    String permItemId = one.getPermItemId();
                    dyn.set("permitem_id", permItemId);
                    dyn.set("permitem", permItemDynMap.get(permItemId));

                    dyn.set("fromtypedesc", one.getFromTypeDesc());

                    addDynList.add(dyn);
                }
            }
            //批量保存新增数据
            PermResult addResult = userDirectAssignPerm_add(addDynList, add_fromTypeDescSet, oriReq);
            if (!addResult.isOk()) {
                return addResult;
            }

            //新增完成后，接下来删除
            PermResult delResult =
                userDirectAssignPerm_del(del_userIdSet, del_dimTypeSet, del_dimIdSet, del_appIdSet, del_entNumSet,
                    del_permItemIdSet, del_fromTypeDescSet, del_keySet, oriReq);
            if (!delResult.isOk()) {
                return delResult;
            }
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UserDirectPermService_userDirectAssignPerm_exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }
    }

    /**
     * Saves the new rows through the platform save operation on perm_userpermdetail, and an empty
     * list returns success without calling it. Option variables tell the operation whether to log,
     * whether to skip the function permission check and whether to skip the administrator data
     * range check.
     */
    private static PermResult userDirectAssignPerm_add(List<DynamicObject> addDynList, Set<String> add_fromTypeDescSet,
        UserDirectAssignReq oriReq) {
        //addDynList为空时不执行保存，避免调用后面的大量逻辑。
        if (null != addDynList && !addDynList.isEmpty()) {
            OperateOption option = OperateOption.create();
            // The logging variables are set only when the permission log is enabled, and the form
            // number is left empty.
            if (PermCommonUtil.isEnablePermLog()) {
                //用于进入权限日志记录的入口。
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "save");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getSave());
                option.setVariableValue("permlog_interfacemethod", "UserDirectPermService.userDirectAssignPerm_add");
                option.setVariableValue("permlog_busitype", "userdirect_save");
                option.setVariableValue("permlog_formnum", "");
            }
            //是否跳过功能权限校验
            option.setVariableValue("ishasright",
                oriReq.isSkipCheckFunPermission() ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));

            //不跳过管理员数据范围校验时，预先准备校验所需的参数
            boolean skipCheckAdminDataRange = oriReq.isSkipCheckAdminDataRange();
            option.setVariableValue("skipCheckAdminDataRange",
                skipCheckAdminDataRange ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
            // When the range check is not skipped, the lookups it needs are computed once for the
            // batch and passed as JSON option variables: the yes-no map, both control type maps,
            // the DIM_ORG permission items, the administrator's app ids and the item number-to-id
            // map.
            if (!skipCheckAdminDataRange) {
                //yesNoMap
                Map<String, String> enumsYesNoMap = EnumsYesNo.getMap();
                option.setVariableValue("yesNoMap", SerializationUtils.toJsonString(enumsYesNoMap));

                //entPermCtrlTypeMap
                Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
                option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));

                //bigPermCtrlTypeMap
                Map<String, PermCtrlType> permCtrlTypeNumMap = IsoDimHelper.getBigPermCtrlTypeMap(null);
                option.setVariableValue("bigPermCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeNumMap));

                //plainPermItemSet
                GetPlainPermItemListReq getPlainPermItemListReq = new GetPlainPermItemListReq();
                getPlainPermItemListReq.setDimType("DIM_ORG");
                getPlainPermItemListReq.setReturnByField(true);
                getPlainPermItemListReq.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
                List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListReq);
                Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
                option.setVariableValue("plainPermItemSet", SerializationUtils.toJsonString(plainPermItemSet));

                //adminChargeAppSet
                long currUserId = RequestContext.get().getCurrUserId();
                Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
                option.setVariableValue("adminChargeAppSet", SerializationUtils.toJsonString(adminChargeAppSet));

                //allPermItemNumberIdMap
                Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
                option.setVariableValue("allPermItemNumberIdMap",
                    SerializationUtils.toJsonString(allPermItemNumberIdMap));
            }

            // The rows go to a single save call as one array in the order they were built.
            OperationResult opResult = OperationServiceHelper
                .executeOperate("save", "perm_userpermdetail",
                    addDynList.toArray(new DynamicObject[addDynList.size()]), option);

            // On failure, all error and validation messages are joined with CRLF into one failed
            // result; when there are none, the operation's own message is used instead.
            if (!opResult.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
                if (null != allErrorOrValidateInfo && !allErrorOrValidateInfo.isEmpty()) {
                    List<String> collect =
                        allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                    return PermResult.fail(String.join("\r\n", collect));
                } else {
                    String message = opResult.getMessage();
                    if (StringUtils.isNotEmpty(message)) {
                        return PermResult.fail(message);
                    }
                }
            }
        }
        return PermResult.ok();
    }

    //对应删除的业务实现方法
    private static PermResult userDirectAssignPerm_del(Set<Long> del_userIdSet, Set<String> del_dimTypeSet,
        Set<Long> del_dimIdSet, Set<String> del_appIdSet, Set<String> del_entNumSet, Set<String> del_permItemIdSet,
        Set<String> del_fromTypeDescSet, Set<String> del_keySet, UserDirectAssignReq oriReq) {
        //任一删除条件集合非空时才执行删除
        if ((null != del_userIdSet && !del_userIdSet.isEmpty()) ||
            (null != del_dimTypeSet && !del_dimTypeSet.isEmpty()) ||
            (null != del_dimIdSet && !del_dimIdSet.isEmpty()) || (null != del_appIdSet && !del_appIdSet.isEmpty()) ||
            (null != del_entNumSet && !del_entNumSet.isEmpty()) ||
            (null != del_permItemIdSet && !del_permItemIdSet.isEmpty())) {
            // Runs when any criterion set is non-empty. del_userIdSet and del_keySet are filled
            // together, so a non-empty key set always comes with a non-empty user set. Rows are
            // fetched keyed by row id because the delete operation takes ids.
            GetUserFuncDimReq userFuncDimReq = new GetUserFuncDimReq();
            //按主键id返回
            userFuncDimReq.setReturnType(2);
            userFuncDimReq.setUserIdSet(del_userIdSet);
            userFuncDimReq.setDimTypeSet(del_dimTypeSet);
            userFuncDimReq.setDimIdSet(del_dimIdSet);
            userFuncDimReq.setAppIdSet(del_appIdSet);
            userFuncDimReq.setEntNumSet(del_entNumSet);
            userFuncDimReq.setPermItemIdSet(del_permItemIdSet);

            // Example: deleting (a1, e1, p1, dimension 5) for user 1 and (a2, e2, p2, dimension 6)
            // for user 2 builds criteria that also match user 1 with a2, e2, p2 and dimension 6;
            // the key filter below drops such rows.
            Map<String, UserFuncDim> delUserFuncDimMap = getUserFuncDimMap(userFuncDimReq);
            // the sets cross the requests: only the requested user, app, entity, item and dimension rows go
            delUserFuncDimMap.values().removeIf(x -> !del_keySet.contains(x.getUserId() + "|" + x.getAppId() + "|" + x.getEntityNumber()
                + "|" + x.getPermItemId() + "|" + x.getDimType() + "|" + x.getDimId()));

            //有数据，再进行删除
            if (null != delUserFuncDimMap && !delUserFuncDimMap.isEmpty()) {
                OperateOption option = OperateOption.create();
                if (PermCommonUtil.isEnablePermLog()) {
                    //用于进入权限日志记录的入口。
                    option.setVariableValue("ENTSAVE_PERMLOG", "1");
                    option.setVariableValue("permlog_op", "delete");
                    option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                    option.setVariableValue("permlog_interfacemethod", "UserDirectPermService.userDirectAssignPerm_del");
                    option.setVariableValue("permlog_busitype", "userdirectlist_del");
                    option.setVariableValue("permlog_formnum", "");
                }
                //是否跳过功能权限校验
                option.setVariableValue("ishasright",
                    oriReq.isSkipCheckFunPermission() ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));

                //不跳过管理员数据范围校验时，预先准备删除校验所需的参数
                boolean skipCheckAdminDataRange = oriReq.isSkipCheckAdminDataRange();
                option.setVariableValue("skipCheckAdminDataRange",
                    skipCheckAdminDataRange ? String.valueOf(Boolean.TRUE) : String.valueOf(Boolean.FALSE));
                // When the range check is not skipped, the administrator's user scope, the control
                // type map, the administrator's app list and per-type control object scopes are
                // passed as option variables. The object scopes are computed only for the
                // dimension types of the rows actually being deleted, found through getDimTypeSet
                // by row id.
                if (!skipCheckAdminDataRange) {
                    long currUserId = RequestContext.get().getCurrUserId();
                    AbstractPermissionServiceImpl service = (AbstractPermissionServiceImpl)PermissionServiceImplFactory.getImpl(null);
                    UserScopeResult adminChargeUser = service.getAdminChargeUser(currUserId, false);

                    boolean allUser = adminChargeUser.isAllUser();
                    List<Long> userIDs = adminChargeUser.getUserIDs();
                    option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
                    option.setVariableValue("adminChargeUser_userIDs", StrUtil.fast2JsonString(userIDs));

                    Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
                    option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));

                    Set<String> dimTypeSet = getDimTypeSet(
                        PermBuilder.of(GetUserFuncDimReq::new).with(GetUserFuncDimReq::setMainIdSet, delUserFuncDimMap.keySet()).build());
                    Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap =
                        PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
                    option.setVariableValue("dimHasPermDimResultMap",
                        SerializationUtils.toJsonString(dimHasPermDimResultMap));

                    List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(currUserId, null);
                    option.setVariableValue("adminChargeApps", SerializationUtils.toJsonString(adminChargeApps));
                }

                // The delete takes exactly the row ids that survived the key filter.
                OperationResult opResult = OperationServiceHelper
                    .executeOperate("delete", "perm_userpermdetail",
                        delUserFuncDimMap.keySet().toArray(), option);
                // Error handling matches the save step: joined error and validation messages
                // first, then the operation's own message.
                if (!opResult.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
                    if (null != allErrorOrValidateInfo && !allErrorOrValidateInfo.isEmpty()) {
                        List<String> collect =
                            allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                        return PermResult.fail(String.join("\r\n", collect));
                    } else {
                        String message = opResult.getMessage();
                        if (StringUtils.isNotEmpty(message)) {
                            return PermResult.fail(message);
                        }
                    }
                }
            }

            return PermResult.ok();
        } else {
            return PermResult.ok();
        }
    }

}
