/*
 * Builds ORM QFilter conditions that narrow queries to what the current or given user may see.
 * getViewPermFilter ANDs a dimension filter, a data-rule filter and a view operation-rule filter,
 * using a 1=1 placeholder for any part that comes back null. The paramMap-driven helpers read
 * field names from the map and fall back to defaults for optional keys. They return null to mean
 * no restriction. getComRoleQfilter collects role filters through getComRoleListCusFilterMap, and
 * filterList2Qfilter prefixes their properties with the role id field and joins them.
 */
package kd.bos.permission.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 权限框架对外提供的一些过滤条件，跟单据操作权限过滤不是同一个方法
 */
@SdkInternal
public class PermFilterUtil {


    /**
     * 查看权限过滤条件（含数据规则）
     * 注意：该过滤条件只包含查看操作，不包含提交，审批，删除或反审核等操作
     * @param userId - 用户id
     * @param pAppId - 应用id
     * @param entityNum - 实体编码
     */
    public static QFilter getViewPermFilter(Long userId, String pAppId, String entityNum) {
        // A null or 0 user id falls back to the current request user, so callers can pass 0 to
        // mean the signed-in user.
        if (userId == null || userId == 0) {
            userId = RequestContext.get().getCurrUserId();
        }
        // pAppId may be an app number or an app id; the resolved id is what all three permission
        // lookups receive.
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
        PermissionServiceImpl permServ = new PermissionServiceImpl();
        QFilter finalFilter = null;

        // Each part starts as 1=1 so a null from a lookup leaves that part unrestricted. For
        // example, with no data rule the result is dimFilter AND 1=1 AND opRule.
        QFilter funcPermDimFilter = new QFilter("1", "=", 1);
        QFilter dataRuleFilter = new QFilter("1", "=", 1);
        QFilter opRuleFilter = new QFilter("1", "=", 1);

        QFilter tempDimFilter = getHasPermDimFilter(userId, appId, entityNum);

        if (tempDimFilter != null) {
            funcPermDimFilter = tempDimFilter;
        }
        QFilter tempDataRuleFilter = permServ.getDataPermWithOrg(userId, appId, entityNum);
        if (tempDataRuleFilter != null) {
            dataRuleFilter = tempDataRuleFilter;
        }

        String viewOpKey = "view";
        QFilter tempOpRuleFilter = permServ.getOperationRuleFilter(userId,  appId, entityNum, viewOpKey, null);
        if (tempOpRuleFilter != null) {
            opRuleFilter = tempOpRuleFilter;
        }

        // A row must pass the dimension, data-rule and view operation-rule conditions together.
        finalFilter = funcPermDimFilter.and(dataRuleFilter).and(opRuleFilter);
        return finalFilter;
    }

    /**
     * Returns null, meaning no dimension restriction, when the entity needs no dimension control
     * or the user holds every dimension object.
     */
    private static QFilter getHasPermDimFilter(Long userId, String appId, String entityNum) {
        QFilter resultFilter = null;
        boolean needDimCtrl = PermCommonUtil.needDimControl(entityNum);
        if (!needDimCtrl) {
            return null;
        }
        PermissionServiceImpl permServ = new PermissionServiceImpl();
        // This fixed permission item id is passed as the view permission for the dimension-object
        // lookup.
        String viewPermId = "47150e89000000ac";
        HasPermDimObjResult hasPermDimObjs = permServ.getHasPermDimObjs(userId, appId, entityNum, viewPermId);
        if (hasPermDimObjs.hasAllDimObjPerm()) {
            return null;
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        // The argument "1" or "2" selects the first or second dimension field on the entity;
        // either key may be empty.
        String firstDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");
        String secDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "2");
        // Without a first dimension field the result stays null, so no dimension restriction is
        // added even though control is needed.
        if (StringUtils.isNotEmpty(firstDimFieldKey)) {
            List<Long> hasPermDimObjIds = hasPermDimObjs.getHasPermDimObjs();
            resultFilter = new QFilter(firstDimFieldKey, "in", hasPermDimObjIds);
            if (StringUtils.isNotEmpty(secDimFieldKey)) {
                // ORed, so a row passes if either dimension field holds a permitted id. With ids
                // [10, 20], a row whose first field is 30 and second is 10 passes.
                resultFilter = resultFilter.or(new QFilter(secDimFieldKey, "in", hasPermDimObjIds));
            }
        }
        return resultFilter;
    }

    /**
     * 提供获取权限服务对象的方法
     *
     * @return AbstractPermissionServiceImpl
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        // Each helper call fetches the service through the factory rather than holding an
        // instance.
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory
                .getImpl(null);
    }

    /**
     * <p>过滤权限管控维度类型。</p>
     * <p>参数说明：
     * <ul>
     *     <li><b>dimTypeField</b>辅助资料字段名，必填</li>
     *     <li><b>dimIdField</b>辅助资料实例id字段名，必填</li>
     *     <li><b>userField</b>用户字段名，必填</li>
     *     <li><b>enableJustShowAdminCharged</b>是否启用根据授权范围进行控制，非必填</li>
     *</ul>
     *</p>
     */
    public static QFilter getDimTypeUserDataQfilter(Map<String, Object> paramMap) {
        // A missing map or any of the three required field names yields null, that is no filter at
        // all.
        if (null == paramMap) {
            return null;
        }

        Object dimTypeFieldObj = paramMap.get("dimTypeField");
        if (null == dimTypeFieldObj) {
            return null;
        }

        Object dimIdFieldObj = paramMap.get("dimIdField");
        if (null == dimIdFieldObj) {
            return null;
        }

        Object userFieldObj = paramMap.get("userField");
        if (null == userFieldObj) {
            return null;
        }

        // An explicit map value overrides the global setting. It is cast to boolean, so it must be
        // a Boolean.
        boolean enableJustShowAdminCharged = null == paramMap.get("enableJustShowAdminCharged") ?
                PermCommonUtil.isEnableJustShowAdminCharged() : (boolean) paramMap.get("enableJustShowAdminCharged");

        String dimTypeField = (String) dimTypeFieldObj;
        String dimIdField = (String) dimIdFieldObj;
        String userField = (String) userFieldObj;
        QFilter dimTypeDataQfilter =  null;
        // With the switch off, nothing is restricted and null is returned.
        if (enableJustShowAdminCharged) {
            long currUserId = RequestContext.get().getCurrUserId();
            HasPermOrgResult adminChargeOrgAndBizUnit = getPermissionService().getAdminChargeOrgAndBizUnit(currUserId);
            // The org condition is built only when the admin lacks all-org permission: dimension
            // type bos_org and dimension id among the charged orgs. The HashSet drops duplicate
            // ids.
            if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                dimTypeDataQfilter = new QFilter(dimTypeField, "=",  "bos_org");
                dimTypeDataQfilter.and(new QFilter(dimIdField, "in", new HashSet<>(hasPermOrgs)));
            }

            // The user condition is built only when the admin does not cover all users; it becomes
            // the base filter if no org condition was made.
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            if (!adminChargeUser.isAllUser()) {
                List<Long> chargeUserList = adminChargeUser.getUserIDs();
                if (null == dimTypeDataQfilter) {
                    dimTypeDataQfilter = new QFilter(userField, "in", new HashSet<>(chargeUserList));
                } else {
                    dimTypeDataQfilter.and(new QFilter(userField, "in", new HashSet<>(chargeUserList)));
                }
            }

            // When any condition was built, rows whose dimension type is not bos_org are added
            // with OR.
            if (null != dimTypeDataQfilter) {
                dimTypeDataQfilter.or(new QFilter(dimTypeField, "!=", "bos_org"));
            }
        }

        // Null when the switch is off or the admin covers all orgs and all users.
        return dimTypeDataQfilter;
    }

    /**
     * <p>过滤用户授权功能</p>
     * <p>参数说明：
     * <ul>　
     *    <li><b>userField</b>用户字段名,必填</li>
     *    <li><b>enableJustShowAdminCharged</b>是否启用根据授权范围进行控制，非必填</li>
     * </ul>
     *</p>
     */
    public static QFilter getAdminChargeUserQfilter(Map<String,Object> paramMap){

        if (null == paramMap) {
            return null;
        }

        Object userFieldObj = paramMap.get("userField");
        if (null == userFieldObj) {
            return null;
        }
        boolean enableJustShowAdminCharged = null == paramMap.get("enableJustShowAdminCharged") ?
                PermCommonUtil.isEnableJustShowAdminCharged() : (boolean) paramMap.get("enableJustShowAdminCharged");


        String userField = (String) userFieldObj;
        QFilter qfilter = null;
        // Only the charged-user scope applies here; an admin covering all users gets null, that is
        // no restriction.
        if(enableJustShowAdminCharged){
            long currUserId = RequestContext.get().getCurrUserId();
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            if (!adminChargeUser.isAllUser()) {
                List<Long> chargeUserList = adminChargeUser.getUserIDs();
                if (null == qfilter) {
                    qfilter = new QFilter(userField, "in", new HashSet<>(chargeUserList));
                }
            }
        }

        return qfilter;
    }

    /**
     * 授权管理角色配置界面过滤权限
     * paramMap说明：
     *
     * <ul>
     *     <li><b>roleIdField</b>:角色id对应字段名称,必填</li>
     *     <li><b>dimType</b>:管控维度分类,非必填</li>
     *     <li><b>filterAppNumsStr</b>:授权应用,非必填</li>
     * </ul>
     * <p>说明：对数据过滤的时候一定要区分开A=1 or B=2和 A=1 B=2的区别且 B=2要放在or的前面</p>
     */
    public static QFilter getComRoleQfilter(Map<String,Object> paramMap) {
        if (null == paramMap) {
            return null;
        }

        Object roleIdFieldObj = paramMap.get("roleIdField");
        if (null == roleIdFieldObj) {
            return null;
        }

        String roleIdField = (String) roleIdFieldObj;
        QFilter finalFilter = null;
        List<QFilter> filterList = new ArrayList<>(10);
        // The map can hold null values for the app and admin-group entries, which is why each
        // entry is null-checked before being listed.
        Map<String, QFilter> comRoleListCusFilterMap = getComRoleListCusFilterMap(paramMap);

        // The entries are listed in this order, and filterList2Qfilter uses the first one as the
        // base and ANDs the rest onto it.
        QFilter excludeRoleNumFilter = comRoleListCusFilterMap.get("excludeRoleNumFilter");
        if (null != excludeRoleNumFilter) {
            // addExcludeRoleFilter always returns a filter, so the list holds at least this entry.
            filterList.add(excludeRoleNumFilter);
        }

        QFilter roleDimTypeFilter = comRoleListCusFilterMap.get("roleDimTypeFilter");
        if (null != roleDimTypeFilter) {
            filterList.add(roleDimTypeFilter);
        }

        QFilter roleAppFilter = comRoleListCusFilterMap.get("roleAppFilter");
        if (null != roleAppFilter) {
            filterList.add(roleAppFilter);
        }

        QFilter adminGrpFilter = comRoleListCusFilterMap.get("adminGrpFilter");
        if (null != adminGrpFilter) {
            filterList.add(adminGrpFilter);
        }

        if(null != filterList && !filterList.isEmpty()){
            finalFilter = filterList2Qfilter(roleIdField, finalFilter, filterList);
            return finalFilter;
        }

        return finalFilter;
    }

    private static Map<String, QFilter> getComRoleListCusFilterMap(Map<String, Object> paramMap) {
        // 管控维度分类
        String dimType = null == paramMap.get("dimType") ? "" : (String) paramMap.get("dimType");
        // 授权应用
        String filterAppNumsStr = null == paramMap.get("filterAppNumsStr") ? "": (String) paramMap.get("filterAppNumsStr");

        Map<String, QFilter> comRoleListCusFilterMap = new HashMap<>(8);

        QFilter excludeRoleNumFilter = addExcludeRoleFilter();
        comRoleListCusFilterMap.put("excludeRoleNumFilter",excludeRoleNumFilter);

        QFilter roleDimTypeFilter = addDimTypeFilter(dimType);
        comRoleListCusFilterMap.put("roleDimTypeFilter",roleDimTypeFilter);

        QFilter roleAppFilter = addAppFilter( filterAppNumsStr);
        comRoleListCusFilterMap.put("roleAppFilter",roleAppFilter);

        QFilter adminGrpFilter = addAdminGrpFilter();
        comRoleListCusFilterMap.put("adminGrpFilter",adminGrpFilter);

        return comRoleListCusFilterMap;
    }

    /**
     * 排除系统角色
     */
    private static QFilter addExcludeRoleFilter(){
        List<String> excludeRoleNumList = new ArrayList<>();
        excludeRoleNumList.add("WFADMINS");
        // Keeps every role whose number is not in the list, which currently holds only WFADMINS.
        return new QFilter("number", "not in", excludeRoleNumList);
    }

    /**
     * 添加对授权管理员的查看权限范围过滤
     */
    private static QFilter addAdminGrpFilter() {
        // Null means no restriction. Roles are limited only when the old admin type is off, the
        // current user is an admin and a role id list is configured; a null list lets everything
        // through, an empty one nothing.
        boolean hasEnableOldAdmin = PermissionServiceHelper.hasEnableOldAdmin();
        // 启用旧版管理员类型，不过滤
        if(hasEnableOldAdmin){
            return null;
        }

        long curUserId = RequestContext.get().getCurrUserId();
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);

        //非管理员用户不过滤
        if(!isAdminUser){
            return null;
        }

        // The list returned here decides the admin's role scope as described above: null means no
        // limit.
        List<String> hasViewPermComRoleIds = AdminGroupService.getHasViewPermComRoleIds(curUserId);

        // 管理员用户，如果没有对应的查看权限角色范围配置，都可查看
        if(hasViewPermComRoleIds == null){
            return null;
        }
        // 管理员用户，有查看权限角色范围时按角色id过滤
        return new QFilter("id", "in", hasViewPermComRoleIds);
    }

    private static QFilter addAppFilter(String filterAppNumsStr) {
        List<String> filterAppIds = new ArrayList<>();
        // An empty string, BASE or SCP yields null, so roles are not limited by app.
        if(StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("BASE") && !filterAppNumsStr.equals("SCP")){
            if(filterAppNumsStr.contains(",")){
                // Comma-separated numbers are split; blank entries are skipped and each number is
                // trimmed and lowercased before lookup. For example, "fi, hr" resolves the apps
                // "fi" and "hr".
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                for(String filterAppNum : filterAppNums){
                    if(StringUtils.isEmpty(filterAppNum)){
                        continue;
                    }
                    String filterAppId = AppHelper.getMetaAppInfo(filterAppNum.trim().toLowerCase()).getId();
                    filterAppIds.add(filterAppId);
                }
            }else{
                // A single number is lowercased but not trimmed before lookup.
                String filterAppId = AppHelper.getMetaAppInfo(filterAppNumsStr.toLowerCase()).getId();
                filterAppIds.add(filterAppId);
            }
            // Roles are kept when their bizdomain is one of the resolved app ids.
            return new QFilter("bizdomain", "in", filterAppIds);
        }
        return null;
    }

    private static QFilter addDimTypeFilter(String dimType){
        Set<String> dimTypeSet = new HashSet<>(8);

        if(StringUtils.isNotEmpty(dimType)){
            // The parts are not trimmed, so "a, b" yields "a" and " b". An empty dimType leaves
            // the set empty.
            dimTypeSet = Arrays.stream(dimType.split(","))
                    .collect(Collectors.toSet());
        }
        // 查询管控维度分类id
        GetDimTypeIdResp dimTypeIdResp = PermCtrlTypeService.getDimTypeId(new GetDimTypeIdReq(dimType, dimTypeSet));

        Set<String> dimTypeIdSet = dimTypeIdResp.getDimTypeIdSet();

        // 没有控制维度的角色
        QFilter normalFilter = new QFilter("dimtypeid", "=", " ");
        QFilter dimtypeFilter = new QFilter("dimtypeid", "in", dimTypeIdSet);
        // ORing in dimtypeid equal to a single space keeps roles that have no control dimension,
        // whatever dimType asked for.
        dimtypeFilter = dimtypeFilter.or(normalFilter);

        return dimtypeFilter;
    }

    /**
     * 授权管理授权用户配置界面过滤授权用户操作数据范围
     * paramMap说明：
     *
     * <ul>
     *     <li><b>dimObjIdField</b>:控制维度实例id对应字段名称,必填</li>
     *     <li><b>enableJustShowAdminCharged</b>是否启用根据授权范围进行控制,非必填</li>
     *     <li><b>dimType</b>:管控维度分类,非必填</li>
     *     <li><b>userId</b>:用户id,非必填</li>
     * </ul>
     */
    public static QFilter getDimObjQfilter(Map<String, Object> paramMap){
        if (null == paramMap) {
            return null;
        }

        Object dimObjIdField = paramMap.get("dimObjIdField");

        if (null == dimObjIdField) {
            return null;
        }

        QFilter qfilter = null;

        boolean enableJustShowAdminCharged = null == paramMap.get("enableJustShowAdminCharged") ?
                PermCommonUtil.isEnableJustShowAdminCharged() : (boolean) paramMap.get("enableJustShowAdminCharged");

        if(enableJustShowAdminCharged){

            String dimObjIdFieldStr = (String) dimObjIdField;
            // Defaults: dimension type bos_org and the current request user. A supplied userId
            // must be a Long because of the cast.
            String dimType = null == paramMap.get("dimType") ? "bos_org" : (String) paramMap.get("dimType");
            Long currUserId = null == paramMap.get("userId") ? Long.valueOf(RequestContext.get().getCurrUserId()) : (Long) paramMap.get("userId");
            GetHasPermPermCtrlObjResp hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, currUserId, null, null));
            boolean hasAllDimPerm = hasPermDimResult.isHasAllDimPerm();
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();

            // 具有全部维度权限时不过滤
            if(hasAllDimPerm){
                return qfilter;
            }

            if(null == qfilter){
                // The filter keeps rows whose dimension object id is among the dimension ids the
                // admin holds; duplicate ids collapse in the set.
                qfilter = new QFilter(dimObjIdFieldStr,"in", hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet()));
            }
        }

        return qfilter;
    }


    /**
     * finalFilter comes in as null from getComRoleQfilter, and the filters in the list are changed
     * in place.
     */
    private static QFilter filterList2Qfilter(String roleIdField, QFilter finalFilter, List<QFilter> filterList) {
        if(null != filterList && !filterList.isEmpty()){
            for(int i = 0; i < filterList.size(); i++){
                QFilter qFilter = filterList.get(i);
                // When the role id field is not "id", each property becomes a path under it. For
                // example, roleIdField "role" turns "number" into "role.number".
                if(!Objects.equals("id", roleIdField)){
                    qFilter.__setProperty(roleIdField + "." + qFilter.getProperty());
                    // 嵌套的逻辑也要处理
                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    if(null != nests && !nests.isEmpty()){
                        for(QFilter.QFilterNest nest : nests){
                            QFilter filter = nest.getFilter();
                            filter.__setProperty(roleIdField + "." + filter.getProperty());
                        }
                    }
                }

                if(0 == i){
                    // The first filter becomes the base object, and every later filter is passed
                    // to its and method.
                    finalFilter = qFilter;
                }else{
                    finalFilter.and(qFilter);
                }
            }
            return finalFilter;
        }
        return finalFilter;
    }
}
