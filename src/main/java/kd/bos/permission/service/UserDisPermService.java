/*
 * Manages rows of perm_direct_disperm. Each row ties a user to an app, a business object, a
 * permission item and a dimension, with an include-sub flag. The static queries turn a
 * GetUserDisFuncDimReq into filters, resolving user, app, permission item and dimension numbers to
 * ids, and return the rows keyed either by a composite key or by row id. Import validation runs
 * through beforeSaveCheck, which checks each bean line by line against lookups the caller may
 * precompute in the request's parameter map, and reuses the same query to find existing rows. The
 * save and delete hooks run the platform operation, and their after-hooks clear permission caches
 * and write one permission log entry per affected user.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.imp.UserDisPermImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectDisPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectDisPermAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Permission extension for user dimension rows that are assigned directly. Each lifecycle hook
 * (beforeSaveCheck, save, afterMainEntitySave, beforeDelCheck, del, afterDel) does its own work
 * and then calls the matching Ext method inherited from CommonService.
 */
public class UserDisPermService extends CommonService implements IPermExt {


    private static final Log log = LogFactory.getLog(UserDisPermService.class);

    /**
     * Reads the matching rows and wraps each one in a UserFuncDim. With return type 1 the key is
     * user|app|entity|permission item|dim type|dim id. For example, user 100, app a1, entity e1,
     * item p1, type DIM_ORG and dim 7 give "100|a1|e1|p1|DIM_ORG|7". With type 2 the key is the
     * row id. Any other type, null included, reads every row but returns an empty map. Rows that
     * share a key keep only the last one read.
     */
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserDisFuncDimReq req){
        Map<String, UserFuncDim> map = new HashMap<>(8);
        // Filters come from getFilter, so this method and getDimTypeSet select the same rows for
        // the same request.
        List<QFilter> filterList = getFilter(req);
        Integer returnType = req.getReturnType();
        // try-with-resources closes the DataSet even when reading a row throws.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("UserDisPermService.getUserFuncDimMap", "perm_direct_disperm", "id, user, bizapp, entitytype, permitem, dimtype, dimid, includesub", filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "")) {
            // 根据返回类型封装数据：1 以 用户|应用|业务对象|权限项|维度类型|维度id 为key，2 以主键为key
            StringBuilder sb = null;
            UserFuncDim one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UserFuncDim();
                Long userId = row.getLong("user");
                String appId = row.getString("bizapp");
                String entNum = row.getString("entitytype");
                String permitemId = row.getString("permitem");
                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid");
                one.setId(row.getString("id"));
                one.setUserId(userId);
                one.setAppId(appId);
                one.setEntityNumber(entNum);
                one.setPermItemId(permitemId);
                one.setDimType(dimType);
                one.setDimId(dimId);
                one.setIncludeSub(row.getBoolean("includesub"));
                // This composite key uses the same field order and separator as the duplicate
                // check in importCommonCheck, which looks rows up by it.
                if (Objects.equals(1, returnType)) {
                    sb = new StringBuilder().append(userId).append("|").append(appId).append("|").append(entNum).append("|").append(permitemId).append("|").append(dimType).append("|").append(dimId);
                    map.put(sb.toString(), one);
                } else if (Objects.equals(2, returnType)) {
                    map.put(row.getString("id"), one);
                }
            }
        }
        return map;
    }

    /**
     * Returns the distinct dimension types found among rows that match the request, using the same
     * filters as getUserFuncDimMap; no matching row gives an empty set.
     */
    public static Set<String> getDimTypeSet(GetUserDisFuncDimReq req){
        Set<String> result = new HashSet<>(8);
        List<QFilter> filterList = getFilter(req);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("UserDisPermService.getUserFuncDimMap", "perm_direct_disperm", "dimtype", filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.add(row.getString("dimtype"));
            }
        }
        return result;
    }

    /**
     * Adds one filter for each non-empty criterion in the request, so a request with every
     * criterion empty yields an empty list. Number criteria are resolved to ids through the helper
     * lookups before filtering. When both an id set and a number set are given for the same
     * column, each becomes its own filter on that column.
     */
    private static List<QFilter> getFilter(GetUserDisFuncDimReq req) {
        List<QFilter> filterList = new ArrayList<>(10);

        Set<String> mainIdSet = req.getMainIdSet();
        if(!CollectionUtils.isEmpty(mainIdSet)){
            filterList.add(new QFilter("id", QCP.in, mainIdSet));
        }

        Set<Long> userIdSet = req.getUserIdSet();
        if(!CollectionUtils.isEmpty(userIdSet)){
            filterList.add(new QFilter("user", QCP.in, userIdSet));
        }

        Set<String> userNumberSet = req.getUserNumberSet();
        if(!CollectionUtils.isEmpty(userNumberSet)){
            // User numbers are converted to ids first. If none of them resolve, the filter matches
            // no row.
            Map<String, Set<User>> userMap = UserHelper.getUserMap(userNumberSet, "number");
            Set<Long> collect = userMap.values().stream()
                    .flatMap(x -> x.stream())
                    .map(User::getFid)
                    .collect(Collectors.toSet());
            filterList.add(new QFilter("user", QCP.in, collect));
        }

        Set<String> appIdSet = req.getAppIdSet();
        if(!CollectionUtils.isEmpty(appIdSet)){
            filterList.add(new QFilter("bizapp", QCP.in, appIdSet));
        }

        Set<String> appNumSet = req.getAppNumSet();
        if(!CollectionUtils.isEmpty(appNumSet)){
            // As with users, app numbers that do not resolve match no row.
            Map<String, Set<App>> appMap = AppHelper.getAppMap(appNumSet, "number");
            Set<String> collect = appMap.values().stream()
                    .flatMap(x -> x.stream())
                    .map(App::getAppId)
                    .collect(Collectors.toSet());
            filterList.add(new QFilter("bizapp", QCP.in, collect));
        }

        Set<String> entNumSet = req.getEntNumSet();
        if (!CollectionUtils.isEmpty(entNumSet)){
            filterList.add(new QFilter("entitytype", QCP.in, entNumSet));
        }

        Set<String> permItemIdSet = req.getPermItemIdSet();
        if (!CollectionUtils.isEmpty(permItemIdSet)){
            filterList.add(new QFilter("permitem", QCP.in, permItemIdSet));
        }

        Set<String> permItemNumSet = req.getPermItemNumSet();
        if (!CollectionUtils.isEmpty(permItemNumSet)){
            // Permission item numbers are resolved to ids in the same way; if none resolve, the id
            // set is empty and the filter matches no row.
            Map<String, Set<PermItem>> permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
            Set<String> collect = permItemMap.values().stream()
                    .flatMap(x -> x.stream())
                    .map(PermItem::getPermItemId)
                    .collect(Collectors.toSet());
            filterList.add(new QFilter("permitem", QCP.in, collect));
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (!CollectionUtils.isEmpty(dimTypeSet)){
            filterList.add(new QFilter("dimtype", QCP.in, dimTypeSet));
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (!CollectionUtils.isEmpty(dimIdSet)){
            filterList.add(new QFilter("dimid", QCP.in, dimIdSet));
        }

        // Dimension numbers are resolved per type with IsoDimHelper. The types and the resolved
        // ids go into two separate sets. So for {A: {n1}, B: {n2}} the filters are dimtype in {A,
        // B} and dimid in the ids of n1 and n2, and a row of type A carrying n2's id also matches.
        Map<String, Set<String>> dimTypeDimNumSetMap = req.getDimTypeDimNumSetMap();
        if(null != dimTypeDimNumSetMap && !dimTypeDimNumSetMap.isEmpty()){
            Set<String> innerDimTypeSet = new HashSet<>(8);
            Set<Long> innerDimIdSet = new HashSet<>(8);
            for(Map.Entry<String, Set<String>> dimTypeDimNumSet : dimTypeDimNumSetMap.entrySet()){
                String dimType = dimTypeDimNumSet.getKey();
                Set<String> dimNumberSet = dimTypeDimNumSet.getValue();
                // An entry with an empty type or no numbers adds nothing. If every entry is
                // skipped, this map adds no dimension filter.
                if(StringUtils.isEmpty(dimType) || CollectionUtils.isEmpty(dimNumberSet)){
                    continue;
                }
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumberSet, "number", dimType);
                Set<Long> collect = dimNumDimSetMap.values().stream()
                        .flatMap(x -> x.stream())
                        .map(Dim::getDimId)
                        .collect(Collectors.toSet());
                innerDimTypeSet.add(dimType);
                innerDimIdSet.addAll(collect);
            }
            if(!CollectionUtils.isEmpty(innerDimTypeSet)){
                filterList.add(new QFilter("dimtype", QCP.in, innerDimTypeSet));
                filterList.add(new QFilter("dimid", QCP.in, innerDimIdSet));
            }
        }
        return filterList;
    }

    /**
     * Validates import beans before saving. A null request or an empty bean list returns a failing
     * response with empty maps. Only the NEW import type is accepted; any other type, null
     * included, throws KDBizException. Each bean is marked ADD and checked in list order. With
     * failFast the loop stops at the first failing bean; otherwise every bean is checked and pass
     * ends false if any bean failed. The inherited Ext hook runs after the response is built.
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        List<UserDisPermImportBean> needCheckBeanList = req.getNeedCheckBeanList();
        if (CollectionUtils.isEmpty(needCheckBeanList)) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // importCommonCheck reads its lookups from this map without a null check, so a null map is
        // replaced with an empty one. Each lookup then falls back to a query for the single line.
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }

        boolean pass = true;
        Map<Integer, UserDisPermImportBean> passedMap = new HashMap<>(10);
        // Both error maps are LinkedHashMaps, so their entries keep the order in which they were
        // first added.
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);
        boolean failFast = req.isFailFast();
        OperationTypeEnum operationTypeEnum = null;
        EnumsImportType enumsImportType = req.getEnumsImportType();
        if (EnumsImportType.NEW == enumsImportType) {
            operationTypeEnum = OperationTypeEnum.ADD;
            for (UserDisPermImportBean willSaveBean : needCheckBeanList) {
                // Null beans are skipped and count neither as passed nor as failed.
                if (null == willSaveBean) {
                    continue;
                }
                willSaveBean.setOperationTypeEnum(operationTypeEnum);
                try {
                    boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                    if (!oneSuccess && failFast) {
                        pass = false;
                        break;
                    }
                    if (!oneSuccess && !failFast) {
                        pass = false;
                    }
                } catch (Throwable ex) {
                    log.warn(ex);
                    throw ex;
                }
            }
        } else {
            throw new KDBizException("unsurpport importType.");
        }
        PermCheckResp permCheckResp = new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
        super.beforeSaveCheckExt(req);
        return permCheckResp;
    }

    /**
     * Delegates to importCommonCheck and returns its result unchanged.
     */
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, UserDisPermImportBean willSaveBean, Map<Integer, UserDisPermImportBean> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        boolean checkResult = this.importCommonCheck(
                req,
                willSaveBean,
                passedMap,
                failedErrorMap,
                numFailedErrorMap);
        boolean failFast = req.isFailFast();
        if (failFast) {
            return checkResult;
        }
        return checkResult;
    }

    /**
     * Runs every check for one import line and passes each failure message, with the line number
     * and an empty business key, to wrapFaildMsg. With failFast it returns false at the first
     * failure; otherwise it keeps going, so one line can collect several messages. Each lookup
     * comes from the request's parameter map when the caller filled that key, and is otherwise
     * queried for this line alone. Only a line that passes every check goes into passedMap under
     * its line number, replacing any earlier bean with the same number.
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req, UserDisPermImportBean willSaveBean, Map<Integer, UserDisPermImportBean> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        boolean checkResult = true;
        boolean failFast = req.isFailFast();
        int lineNum = willSaveBean.getLineNum();
        String busiUniqueStr = "";

        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        if (null == operationTypeEnum) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // The scope checks below are made for the administrator of the current request.
        long currUserId = RequestContext.get().getCurrUserId();

        String userNumber = willSaveBean.getUserNumber();
        if (StringUtils.isEmpty(userNumber.trim())) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("用户工号不能为空。", "UserRoleService_22", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        // A user number that is absent from the exist map counts the same as one mapped to false.
        Map<String, Boolean> userNumExistMap = null == checkNeedParamMap.get("userNumExistMap") ? PermVerifyUtil.getExistMapByNum("bos_user", Sets.newHashSet(new String[]{userNumber})) : (Map)checkNeedParamMap.get("userNumExistMap");
        if (null == userNumExistMap.get(userNumber) || !userNumExistMap.get(userNumber)) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("工号“%1$s”不存在。", "UserRoleService_12", "bos-mservice-permission", new Object[0]), userNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        String dimType = willSaveBean.getDimType();
        GetHasPermUserResp hasPermUser = null;
        // A precomputed map is keyed by dim type, and a dim type missing from it yields null.
        // Either a null result or one that grants all users skips the user-scope check.
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermUserMap")) {
            hasPermUser = PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq(dimType, currUserId, null, Sets.newHashSet(new String[]{userNumber})));
        } else {
            Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = (Map)checkNeedParamMap.get("dimTypeAdminHasPermUserMap");
            hasPermUser = CollectionUtils.isEmpty(dimTypeAdminHasPermUserMap) ? null : dimTypeAdminHasPermUserMap.get(dimType);
        }
        if (null != hasPermUser && !hasPermUser.isHasAllUser()) {
            Set<PermUser> userSet = hasPermUser.getUserSet();
            // The user is in scope only if some permitted user has exactly this user number.
            PermUser permUser = userSet.stream().filter((x) -> {
                return Objects.equals(userNumber, x.getUserNumber());
            }).findFirst().orElse(null);
            if (null == permUser) {
                this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("工号“%1$s”不在当前管理员行政组织范围内或例外人员范围内。", "UserRoleService_13", "bos-mservice-permission", new Object[0]), userNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        String dimNum = willSaveBean.getDimNum();
        if (StringUtils.isEmpty(dimNum.trim())) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("权限控制对象编码不能为空。", "UserRoleService_21", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // Fetches the administrator's permitted control objects for this dim type. The scope
        // checks further down use the result, after the existence checks have run.
        GetHasPermPermCtrlObjResp hasPermDimResult = null;
        if (null == checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap")) {
            hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, currUserId, null, Sets.newHashSet(new String[]{dimNum})));
        } else {
            Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = (Map)checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap");
            hasPermDimResult = CollectionUtils.isEmpty(dimTypeAdminHasPermPermCtrlObjMap) ? null : dimTypeAdminHasPermPermCtrlObjMap.get(dimType);
        }

        String dimTypeNumBig = willSaveBean.getDimTypeBig();
        // The big control type must be given and must exist in the big control type map. When this
        // map is queried here, it is built from a request whose criteria are all null.
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            Map<String, PermCtrlType> bigPermCtrlTypeMap = null == checkNeedParamMap.get("bigPermCtrlTypeMap") ? IsoDimHelper.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null)) : (Map)checkNeedParamMap.get("bigPermCtrlTypeMap");
            PermCtrlType bigPermCtrlType = bigPermCtrlTypeMap.get(dimTypeNumBig);
            if (null == bigPermCtrlType) {
                this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制类型编码“%1$s”不存在。", "ComRoleService_41", "bos-mservice-permission", new Object[0]), dimTypeNumBig));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        } else {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("权限控制类型不能为空。", "UserRoleService_20", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // Existence of the dim number is looked up per dim type. Without a precomputed map, only
        // this line's type and number are queried.
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = null;
        if (null == checkNeedParamMap.get("dimTypeDimNumExistMap")) {
            Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimType, Sets.newHashSet(new String[]{dimNum}));
            dimTypeDimNumExistMap = new HashMap<>(8);
            dimTypeDimNumExistMap.put(dimType, dimNumExistMap);
        } else {
            dimTypeDimNumExistMap = (Map)checkNeedParamMap.get("dimTypeDimNumExistMap");
        }
        Map<String, Boolean> dimNumExistMap;
        // When the exist map has entries for this dim type, this particular number must map to
        // true.
        if (!CollectionUtils.isEmpty(dimTypeDimNumExistMap) && !CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            dimNumExistMap = dimTypeDimNumExistMap.get(dimType);
            if (null == dimNumExistMap.get(dimNum) || !dimNumExistMap.get(dimNum)) {
                this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission", new Object[0]), dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        // This is the complement of the condition above: with no exist map or no entries for the
        // dim type, the number is reported as missing. At most one of the two blocks reports for a
        // line.
        if (CollectionUtils.isEmpty(dimTypeDimNumExistMap) || CollectionUtils.isEmpty(dimTypeDimNumExistMap.get(dimType))) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", "bos-mservice-permission", new Object[0]), dimNum));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // A null result, or one that grants all dimensions, skips this check. Otherwise the number
        // must equal the number of some permitted dimension.
        if (null != hasPermDimResult && !hasPermDimResult.isHasAllDimPerm()) {
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            Dim dim = hasPermDimSet.stream().filter((x) -> {
                return Objects.equals(dimNum, x.getDimNumber());
            }).findFirst().orElse(null);
            if (null == dim) {
                this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", "bos-mservice-permission", new Object[0]), dimNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        // With no dim type on the line and no scope result at all, the object is reported as
        // outside the administrator's scope.
        if (StringUtils.isEmpty(dimType) && null == hasPermDimResult) {
            wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", "bos-mservice-permission", new Object[0]), new Object[]{dimNum}));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        Boolean includeSub = willSaveBean.getIncludeSub();
        // A null includeSub is reported as an invalid yes/no value.
        if (null == includeSub) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("分配组织及下级不正确，应为是或否。", "UserRoleService_17", "bos-mservice-permission", new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        String appNumber = willSaveBean.getAppNumber();
        // App, entity and permission item are looked up by number, and the permission item also by
        // id. Each lookup falls back to a single-element query when the parameter map lacks its
        // key.
        Map<String, Set<App>> appMap = null == checkNeedParamMap.get("appMap") ? AppHelper.getAppMap(Sets.newHashSet(new String[]{appNumber}), "number") : (Map)checkNeedParamMap.get("appMap");
        String entityNumber = willSaveBean.getEntityNumber();
        Map<String, Set<Entity>> entMap = null == checkNeedParamMap.get("entMap") ? FormHelper.getEntMap(Sets.newHashSet(new String[]{entityNumber}), "number") : (Map)checkNeedParamMap.get("entMap");
        String permItemNumber = willSaveBean.getPermItemNumber();
        Map<String, Set<PermItem>> permItemMap = null == checkNeedParamMap.get("permItemMap") ? PermItemHelper.getPermItemMap(Sets.newHashSet(new String[]{permItemNumber}), "number") : (Map)checkNeedParamMap.get("permItemMap");
        String permItemId = willSaveBean.getPermItemId();
        Map<String, PermItem> permItemExistMap = null == checkNeedParamMap.get("permItemExistMap") ? PermItemHelper.getPermItemMap(Sets.newHashSet(new String[]{permItemId})) : (Map)checkNeedParamMap.get("permItemExistMap");

        Set<PermItem> plainPermItemSet = null;
        Map<String, Set<String>> appNumEntNumSetMap = null;
        Map<String, Set<String>> entNumPermItemNumSetMap = null;
        // The plain permission items are fetched for dim type DIM_ORG with only app, entity and
        // item numbers returned. They are then indexed into app to entity numbers and entity to
        // item numbers. A caller that supplies plainPermItemSet must also supply
        // appNumEntNumSetMap and entNumPermItemNumSetMap, because those two are dereferenced later
        // without a null check.
        if (null == checkNeedParamMap.get("plainPermItemSet")) {
            GetPlainPermItemListReq getPlainPermItemListReq = new GetPlainPermItemListReq();
            getPlainPermItemListReq.setDimType("DIM_ORG");
            getPlainPermItemListReq.setReturnByField(true);
            getPlainPermItemListReq.setReturnFieldSet(Sets.newHashSet(new String[]{"appNumber", "entityNumber", "permItemNumber"}));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListReq);
            plainPermItemSet = new HashSet<>(plainPermItemList);
            appNumEntNumSetMap = new HashMap<>(8);
            entNumPermItemNumSetMap = new HashMap<>(8);

            for (PermItem permItem : plainPermItemSet) {
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), (k) -> {
                    return new HashSet<>(8);
                }).add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), (k) -> {
                    return new HashSet<>(8);
                }).add(permItem.getPermItemNumber());
            }
        } else {
            plainPermItemSet = (Set)checkNeedParamMap.get("plainPermItemSet");
            appNumEntNumSetMap = (Map)checkNeedParamMap.get("appNumEntNumSetMap");
            entNumPermItemNumSetMap = (Map)checkNeedParamMap.get("entNumPermItemNumSetMap");
        }

        // An app number that resolves to no App fails here. In non-failFast mode the charge check
        // below still runs.
        if (null == appMap || null == appMap.get(appNumber) || appMap.get(appNumber).isEmpty()) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("应用编码“%1$s”不存在。", "ComRoleService_33", "bos-mservice-permission", new Object[0]), appNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        AppInfo appInfo = null;
        if (null == checkNeedParamMap.get("allAppInfo")) {
            appInfo = AppMetadataCache.getAppInfo(appNumber);
        } else {
            appInfo = (AppInfo)((Map)checkNeedParamMap.get("allAppInfo")).get(appNumber);
        }
        Set<String> adminChargeAppSet = null == checkNeedParamMap.get("adminChargeAppSet") ? new HashSet<>(AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null)) : (Set)checkNeedParamMap.get("adminChargeAppSet");
        // The app must resolve to metadata, and its id must be among the apps in the current
        // administrator's charge. A missing AppInfo is reported with the same message.
        if (null == appInfo || !adminChargeAppSet.contains(appInfo.getId())) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。", "ComRoleService_49", "bos-mservice-permission", new Object[0]), appNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        if (null == entMap || null == entMap.get(entityNumber) || entMap.get(entityNumber).isEmpty()) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务对象编码“%1$s”不存在。", "ComRoleService_45", "bos-mservice-permission", new Object[0]), entityNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        String formPermCtrlType;
        // The control type check runs only when a big type is given. Without a precomputed map,
        // the form's type counts only if the form controls functions, is not an empty object and
        // names a dimension; otherwise it stays empty and the check passes. For example, form type
        // DIM_ORG with line type X fails, while an empty or DIM_NULL form type accepts any line
        // type.
        if (StringUtils.isNotEmpty(dimTypeNumBig)) {
            formPermCtrlType = "";
            if (null == checkNeedParamMap.get("formCtrlTypeMap")) {
                PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNumber);
                boolean controlFunction = permissionControlType.isControlFunction();
                boolean emptyObject = permissionControlType.isEmptyObject();
                String dimension = permissionControlType.getDimension();
                if (controlFunction && !emptyObject && StringUtils.isNotEmpty(dimension)) {
                    formPermCtrlType = dimension;
                }
            } else {
                Map<String, String> formCtrlTypeMap = (Map)checkNeedParamMap.get("formCtrlTypeMap");
                formPermCtrlType = formCtrlTypeMap.get(entityNumber);
            }

            if (StringUtils.isNotEmpty(formPermCtrlType) && !Objects.equals("DIM_NULL", formPermCtrlType) && !Objects.equals(dimTypeNumBig, formPermCtrlType)) {
                this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务对象”%1$s“的权限控制类型”%2$s“不正确，正确的权限控制类型应该是”%3$s“。", "UserDirectPermService_7", "bos-mservice-permission", new Object[0]), entityNumber, dimTypeNumBig, formPermCtrlType));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }

        // If the app has no entry among the plain permission items, the pairing of app and entity
        // is not checked.
        Set<String> entNumSet = appNumEntNumSetMap.get(appNumber);
        if (null != entNumSet && !entNumSet.contains(entityNumber)) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("应用编码“%1$s”下无业务对象编码“%2$s”。", "ComRoleService_47", "bos-mservice-permission", new Object[0]), appNumber, entityNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // An empty permission item number skips both item-number checks. A non-empty one must
        // resolve, and when the entity has plain items it must also be one of them.
        if (StringUtils.isNotEmpty(permItemNumber) && (null == permItemMap || null == permItemMap.get(permItemNumber) || permItemMap.get(permItemNumber).isEmpty())) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限项编码“%1$s”不存在。", "ComRoleService_46", "bos-mservice-permission", new Object[0]), permItemNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        Set<String> permItemSet = entNumPermItemNumSetMap.get(entityNumber);
        if (StringUtils.isNotEmpty(permItemNumber) && null != permItemSet && !permItemSet.contains(permItemNumber)) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("业务对象编码“%1$s”下无权限项编码“%2$s”。", "ComRoleService_48", "bos-mservice-permission", new Object[0]), entityNumber, permItemNumber));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        // The permission item id is optional; when it is given, it must be a key of the id lookup.
        if (StringUtils.isNotEmpty(permItemId) && null == permItemExistMap.get(permItemId)) {
            this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, String.format(ResManager.loadKDString("权限项id“%1$s”不存在。", "ComRoleService_59", "bos-mservice-permission", new Object[0]), permItemId));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }

        Map<String, UserFuncDim> userDisFuncDimMap = null;
        // Existing rows are queried with single-element sets of this line's user, app, entity and
        // permission item numbers and its dim number. The loop below looks them up by keys in the
        // user|app|entity|item|type|id format that getUserFuncDimMap builds for return type 1. A
        // precomputed map replaces the query.
        if (null == checkNeedParamMap.get("userDisFuncDimMap")) {
            Map<String, Set<String>> dimTypeDimNumSetMap = new HashMap<>(8);
            dimTypeDimNumSetMap.put(dimType, Sets.newHashSet(new String[]{dimNum}));
            userDisFuncDimMap = getUserFuncDimMap(new GetUserDisFuncDimReq(1, null, null, Sets.newHashSet(new String[]{userNumber}), null, Sets.newHashSet(new String[]{appNumber}), Sets.newHashSet(new String[]{entityNumber}), null, Sets.newHashSet(new String[]{permItemNumber}), null, null, dimTypeDimNumSetMap));
        } else {
            userDisFuncDimMap = (Map)checkNeedParamMap.get("userDisFuncDimMap");
        }
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap;
        if (StringUtils.isNotEmpty(userNumber)) {
            Map<String, Set<User>> userNumMap = null == checkNeedParamMap.get("userNumMap") ? UserHelper.getUserMap(Sets.newHashSet(new String[]{userNumber}), "number") : (Map)checkNeedParamMap.get("userNumMap");
            Set<User> users = userNumMap.get(userNumber);
            dimTypeDimNumDimMap = null;
            if (null == checkNeedParamMap.get("dimTypeDimNumDimMap")) {
                dimTypeDimNumDimMap = new HashMap<>(8);
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(Sets.newHashSet(new String[]{dimNum}), "number", dimType);
                dimTypeDimNumDimMap.put(dimType, dimNumDimSetMap);
            } else {
                dimTypeDimNumDimMap = (Map)checkNeedParamMap.get("dimTypeDimNumDimMap");
            }

            Map<String, Set<Dim>> dimNumDimMap = dimTypeDimNumDimMap.get(dimType);
            // If no dimension resolved for this line's number, the id set is empty and the
            // duplicate check below is skipped.
            Set<Long> dimIdSet = null == dimNumDimMap || null == dimNumDimMap.get(dimNum) ? new HashSet<>(1)
                    : dimNumDimMap.get(dimNum).stream().map(Dim::getDimId).collect(Collectors.toSet());
            // The duplicate check runs only when the user, the dimension ids, the app, the entity
            // and the permission item all resolved. It builds a key for every combination; for
            // example, one user, app, entity and item with two dim ids gives two keys. Each key
            // that already exists adds a "data exists" message, so outside failFast several
            // duplicates add several messages.
            if (!CollectionUtils.isEmpty(users) && !CollectionUtils.isEmpty(dimIdSet) && null != appMap && !appMap.isEmpty() && null != appMap.get(appNumber) && !appMap.get(appNumber).isEmpty() && null != entMap && !entMap.isEmpty() && null != entMap.get(entityNumber) && !entMap.get(entityNumber).isEmpty() && null != permItemMap && !permItemMap.isEmpty() && null != permItemMap.get(permItemNumber) && !permItemMap.get(permItemNumber).isEmpty()) {
                Set<App> apps = appMap.get(appNumber);
                Set<Entity> ents = entMap.get(entityNumber);
                Set<PermItem> permItems = permItemMap.get(permItemNumber);
                for (User user : users) {
                    for (App app : apps) {
                        for (Entity ent : ents) {
                            for (PermItem permItem : permItems) {
                                for (Long dimId : dimIdSet) {
                                    String key = user.getFid() + "|" + app.getAppId() + "|" + ent.getEntityNumber() + "|" + permItem.getPermItemId() + "|" + dimType + "|" + dimId;
                                    if (userDisFuncDimMap.containsKey(key)) {
                                        this.wrapFaildMsg(lineNum, busiUniqueStr, failedErrorMap, numFailedErrorMap, ResManager.loadKDString("数据已存在。", "UserRoleService_18", "bos-mservice-permission", new Object[0]));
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
            passedMap.put(lineNum, willSaveBean);
        }

        return checkResult;
    }

    /**
     * Runs the platform operation on the request's data entities only when there is at least one.
     * The Ext hook runs either way, and ok is returned without inspecting the operation's result.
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
     * After a save, turns each user's added rows into a log diff, clears all permission caches,
     * calls cancelShowForm for the affected user ids and writes the log. The request must be a
     * UserDirectDisPermAfterSaveReq. A failed cast or any other exception is logged and rethrown
     * as KDBizException with the original message. A null or empty added map returns ok without
     * clearing any cache.
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            UserDirectDisPermAfterSaveReq req = (UserDirectDisPermAfterSaveReq)reqOri;
            Map<Long, Set<UserFuncDim>> addUserDisUFDMap = req.getAddUserUFDMap();
            if (null == addUserDisUFDMap || addUserDisUFDMap.isEmpty()) {
                return PermResult.ok();
            }
            // User ids become strings because the diff and log maps key users by string.
            Set<String> userIdSet = addUserDisUFDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
            if (null == userIdSet || userIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // The diff is built before the caches are cleared. Only the add side is filled, so
            // each user's del and update lists are empty.
            Map<String, Map<String, Object>> diffDisDimFuncMap = getDiffDisDimFuncMap(addUserDisUFDMap, null, null, userIdSet);

            CacheMrg.clearAllCache();
            PermCommonUtil.cancelShowForm(new ArrayList<>(addUserDisUFDMap.keySet()), null, false);
            // 如果开启了日志记录开关，则将本次变更以用户ID为key记入日志中
            this.userDisFuncPermRelateChange2PermLog(diffDisDimFuncMap, reqOri.getPermLogReq());

            // The log writer swallows its own errors, so the Ext hook still runs when writing the
            // log fails.
            super.afterMainEntitySaveExt(req);
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UserDisPermService.afterMainEntitySave error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public PermCheckResp beforeDelCheck(PermCheckReq req) {
        // Uses the interface's default delete check and then runs the Ext hook; no check specific
        // to these rows is made here.
        PermCheckResp permCheckResp = IPermExt.super.beforeDelCheck(req);
        super.beforeDelCheckExt(req);
        return permCheckResp;
    }

    @Override
    public PermResult del(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        // A null main id set becomes an empty array, so no operation runs. The Ext hook still runs
        // and ok is returned.
        Object[] ids = null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();
        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        }

        super.delExt(req);
        return PermResult.ok();
    }

    /**
     * Mirrors afterMainEntitySave for deletions. The request must be a
     * UserDirectDisPermAfterDelReq, and the deleted rows fill only the del side of each user's
     * diff. Then the caches are cleared, cancelShowForm is called for the affected users and the
     * log is written.
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            UserDirectDisPermAfterDelReq req = (UserDirectDisPermAfterDelReq)reqOri;
            Map<Long, Set<UserFuncDim>> delUserDisUFDMap = req.getDelUserUFDMap();
            if (null == delUserDisUFDMap || delUserDisUFDMap.isEmpty()) {
                return PermResult.ok();
            }
            Set<String> userIdSet = delUserDisUFDMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
            if (null == userIdSet || userIdSet.isEmpty()) {
                return PermResult.ok();
            }

            Map<String, Map<String, Object>> diffDisDimFuncMap = getDiffDisDimFuncMap(null, delUserDisUFDMap, null, userIdSet);

            CacheMrg.clearAllCache();
            PermCommonUtil.cancelShowForm(new ArrayList<>(delUserDisUFDMap.keySet()), null, false);
            // 如果开启了日志记录开关，则将本次变更以用户ID为key记入日志中
            this.userDisFuncPermRelateChange2PermLog(diffDisDimFuncMap, reqOri.getPermLogReq());
            super.afterDelExt(req);
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("UserDisPermService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Writes one permission log entry for each user in the diff map. Nothing is written when
     * permission logging is disabled, when the log request is null or when the diff is empty. Any
     * exception, including one from JSON serialisation or the log helper, is logged and swallowed,
     * so callers never fail because of logging.
     */
    private void userDisFuncPermRelateChange2PermLog(Map<String, Map<String, Object>> userDiffDimFuncMap, PermLogReq permLogReq) {
        try {
            // 往日志库存入日志 加开关控制
            if(!PermCommonUtil.isEnablePermLog()){
                return;
            }
            // 如果日志实体为空 则不记录日志
            if (null == permLogReq) {
                return;
            }
            userDiffDimFuncMap = null == userDiffDimFuncMap ? new HashMap<>(0) : userDiffDimFuncMap;
            // 如果diff信息为空 即变更前后用户无变化，则日志不记录
            if (CollectionUtils.isEmpty(userDiffDimFuncMap)) {
                return;
            }
            Set<String> allUserIdSet = new HashSet<>(8);
            allUserIdSet.addAll(null == userDiffDimFuncMap.keySet() ? new HashSet<>(0) : userDiffDimFuncMap.keySet());
            if (null == allUserIdSet || allUserIdSet.isEmpty()) {
                return;
            }

            // 查询用户信息
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(allUserIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()), null);

            // The log request is checked once, before any entry is built.
            permLogReq.check(false);
            // 以用户为key 记录用户直接分配的对象及功能权变更情况
            for (String oneUserId : allUserIdSet) {
                // The diff payload holds this user's add, del and update lists, the request
                // language name, and this user as the only influenced user.
                Map<String, Object> diffMap = new HashMap<>(3);

                diffMap.put("diffDimDisMap", null == userDiffDimFuncMap.get(oneUserId) ? new HashMap<>(0) : userDiffDimFuncMap.get(oneUserId));
                diffMap.put("langStr", RequestContext.get().getLang().name());
                diffMap.put("influenceUsers", Collections.singletonList(String.valueOf(oneUserId)));
                String formNum = permLogReq.getFormIdentity();
                // When the log request leaves the app or cloud id empty, the app id is looked up
                // by form number and the cloud id by app. Both are recomputed for each user in the
                // loop.
                String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : permLogReq.getAppId();
                String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId() : permLogReq.getCloudId();
                // 组建日志实体json对象
                Map<String, Object> map = new HashMap<String, Object>(20);
                //日志编码
                map.put("number", permLogReq.getPermNumberSelfGen().booleanValue() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
                //关联单据类型
                map.put("busi_from", permLogReq.getBusiFrom());
                //记录类型
                map.put("busi_type", permLogReq.getBusiType());
                //云
                map.put("cloud_id", cloudId);
                //应用
                map.put("app_id", appId);
                //表单id
                map.put("form_identity", formNum);
                //操作行为 标识  操作按钮编码
                map.put("op", permLogReq.getOp());
                //操作的名称 操作按钮名称
                map.put("opbtn", permLogReq.getOpbtn());
                //接口类全路径 和方法名  包名.类名.方法名
                map.put("interface_method", permLogReq.getInterfaceMethod());
                //被操作对象id
                map.put("op_item_id", permLogReq.getOpItemId());
                // User info is looked up by the Long form of the id. A user missing from the
                // result leaves the number and name fields out of the entry.
                User user = userInfoMap.get(Long.valueOf(oneUserId));
                if (null != user) {
                    //被操作用户编码
                    map.put("op_item_number", user.getFnumber());
                    //被操作用户名称
                    map.put("op_item_name", user.getFtruename());
                }
                //差异内容
                map.put("diff_content", StrUtil.compress((new ObjectMapper()).writeValueAsString(diffMap)));
                //操作人id
                map.put("oper_id", RequestContext.get().getCurrUserId());
                //操作人所属组织id
                map.put("oper_org_id", RequestContext.get().getOrgId());
                //操作时间
                map.put("oper_time", permLogReq.getOperTime());
                //客户端类型
                map.put("client_type", permLogReq.getClientType());
                //客户端ip
                map.put("client_ip", permLogReq.getClientIp());
                //客户端名称
                map.put("client_name", permLogReq.getClientType());
                List<Map<String, Object>> list = new ArrayList<>();
                list.add(map);
                // Each user's entry goes out in its own BDLogInfo call with the PERM log type.
                BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
                BDLogHelper.addBDLog(info);
            }
        } catch (Exception e) {
            log.warn("UserDisPermService.userFuncPermRelateChange2PermLog error.", e);
        }

    }

    /**
     * Builds, for each user id string, a map with "del", "add" and "update" lists of LogDimDis.
     * Null input maps count as empty, so a user with no rows on one side gets an empty list. For
     * example, add {5: two rows} with userIdSet {"5"} gives {"5": {add: 2 entries, del: [],
     * update: []}}. Each id string must parse as a Long.
     */
    private static Map<String, Map<String, Object>> getDiffDisDimFuncMap(Map<Long, Set<UserFuncDim>> addUserDisUFDMap, Map<Long, Set<UserFuncDim>> delUserDisUFDMap, Map<Long, Set<UserFuncDim>> updateUserDisUFDMap, Set<String> userIdSet) {
        Map<String, Map<String, Object>> resultMap = new HashMap<>(3);
        addUserDisUFDMap = null == addUserDisUFDMap ? new HashMap<>(1) : addUserDisUFDMap;
        delUserDisUFDMap = null == delUserDisUFDMap ? new HashMap<>(1) : delUserDisUFDMap;
        updateUserDisUFDMap = null == updateUserDisUFDMap ? new HashMap<>(1) : updateUserDisUFDMap;

        for (String userId : userIdSet) {
            Map<String, Object> diffDimFuncMap = new HashMap<>(3);
            Long userIdL = Long.valueOf(userId);
            diffDimFuncMap.put("del", getLogLogDimDisList(userIdL, delUserDisUFDMap.get(userIdL)));
            diffDimFuncMap.put("add", getLogLogDimDisList(userIdL, addUserDisUFDMap.get(userIdL)));
            diffDimFuncMap.put("update", getLogLogDimDisList(userIdL, updateUserDisUFDMap.get(userIdL)));
            resultMap.put(userId, diffDimFuncMap);
        }
        return resultMap;
    }

    /**
     * Converts one user's rows into LogDimDis records in the set's iteration order; a null or
     * empty set gives an empty list. The entity number is stored in the entity id field, and
     * includeSub true becomes "1" while false becomes "0".
     */
    private static List<LogDimDis> getLogLogDimDisList(Long userIdL, Set<UserFuncDim> userDisUFDSet) {
        List<LogDimDis> list = new ArrayList<>(10);
        if (null == userDisUFDSet || userDisUFDSet.isEmpty()) {
            return list;
        }
        LogDimDis one = null;
        for (UserFuncDim userFuncDim : userDisUFDSet) {
            one = new LogDimDis();
            String appId = userFuncDim.getAppId();
            String entityNumber = userFuncDim.getEntityNumber();
            one.setUserId(userIdL);
            one.setAppId(appId);
            one.setEntityId(entityNumber);
            one.setPermItemId(userFuncDim.getPermItemId());
            one.setDimId(userFuncDim.getDimId());
            one.setIncludesuborg(userFuncDim.getIncludeSub() ? "1" : "0");
            one.setDimType(userFuncDim.getDimType());
            list.add(one);
        }
        return list;
    }
}
