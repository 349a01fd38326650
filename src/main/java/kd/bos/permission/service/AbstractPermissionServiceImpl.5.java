package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.service.user.UserMenuService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    @Override
    public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {

        RequestContext rc = RequestContext.get();
        Long userId = rc.getCurrUserId();
        // Results are memoized per thread under a key built from the account, the current request
        // user, the app and the entity number, with no separators between the parts.
        String key = String.format("%s%s%s%s%s", "getFieldControlRules_", rc.getAccountId(), userId, pAppId, pEntityNum);

        // The wrapper map is never null, so a lookup that yields no rules still leaves an entry
        // for this thread, and line 61 then returns null.
        Map<String, FieldControlRules> threadCacheMap = ThreadCache.get(key, () -> {
            Map<String, FieldControlRules> map = new HashMap<>(8);
            FieldControlRules fieldControlRulesNoThreadCache = getFieldControlRulesNoThreadCache(pUserId, pAppId, pEntityNum);
            if (null == fieldControlRulesNoThreadCache) {
                return map;
            }
            map.put("fieldControlRulesNoThreadCache", fieldControlRulesNoThreadCache);
            return map;
        });

        FieldControlRules fieldControlRules = threadCacheMap.get("fieldControlRulesNoThreadCache");
        return fieldControlRules;
    }

    private FieldControlRules getFieldControlRulesNoThreadCache(long pUserId, String pAppId, String pEntityNum) {
        String cacheType = CacheMrg.getType4FieldPerm();
        // This second cache level is keyed by the pUserId argument and stores the rules as JSON,
        // so it is shared beyond the current thread.
        String cacheKey = "newGetFieldControlRules_" + pUserId + "_" + pAppId + "_" + pEntityNum;
        String cachedInfoStr = CacheMrg.getCache(cacheType, cacheKey);
        // An empty or null cached string counts as a miss and triggers a full lookup.
        if (StringUtils.isEmpty(cachedInfoStr)) {
            FieldControlRules fieldControlRules = getFieldControlRulesNoCache(pUserId, pAppId, pEntityNum);
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(fieldControlRules));
            return fieldControlRules;
        }
        // Each hit deserializes a new object, so changes made by a caller never reach the stored
        // JSON.
        return SerializationUtils.fromJsonString(cachedInfoStr, FieldControlRules.class);
    }

    private FieldControlRules getFieldControlRulesNoCache(long pUserId, String pAppId, String pEntityNum) {
        try {
            try (TraceSpan span = Tracer.create("Permission", "getFieldControlRules")) {
                span.addTag("userId", String.valueOf(pUserId));
                span.addTag("appId", pAppId);
                span.addTag("entityNum", pEntityNum);

                // The incoming value may not be an app id yet, so it is normalized before it is
                // compared with the entity's own app.
                String appIdFromSuspectedAppNum = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);

                //查询拓展应用及其原始应用权限存储结构数据
                Set<String> extAppIds = new HashSet<>(1);
                Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(extAppIds);

                Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
                extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(pEntityNum));
                extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                // This finds the app that owns the entity, taking extension-to-original app links
                // into account, for use on line 99.
                Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

                // 判断该实体对应的appid与传入appid是否相同，若不相同，则需要转换后执行权限过滤
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("entOriAppIdMap", entOriAppIdMap);
                paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                String checkPermAppId = PermCommonUtil.getCheckPermAppId(appIdFromSuspectedAppNum, pEntityNum, paramMap);

                FieldControlRules fieldControlRules = FieldPermission.getFieldControlRules(pUserId, checkPermAppId, pEntityNum);
                return fieldControlRules;
            }
        }
        catch (Exception e) {
            logger.warn("[getFieldControlRulesNoCache]获取用户字段权限配置异常", e);
            return new FieldControlRules();
        }

    }

    @Override
    public PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        // A null request is replaced with an empty one, so the span tags and the error-path
        // serialization have an object to work on.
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
            // On failure, a result is still built with code -1 and message "error". Every row with
            // a primary key gets an empty rule keyed by String.valueOf(pk), so callers can look up
            // any row without null checks.
            String reqStr = SerializationUtils.toJsonString(req);
            logger.warn("PermissionServiceImpl.fieldControlRules2RuleMap error, reqStr: {}", reqStr, e);

            Map<String, FieldControlRule> map = new HashMap<>(8);
            DynamicObjectCollection doc = req.getDoc();
            // With no rows, the error result carries an empty map.
            if (null == doc || doc.isEmpty()) {
                return new PermRes(-1, "error", map);
            }

            FieldControlRule fieldControlRule = null;
            for (DynamicObject dyn : doc) {
                Object pkValue = dyn.getPkValue();
                // Rows without a primary key get no entry.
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
            // This is a single-app form of the batch lookup; the result is keyed by app id.
            Map<String, Set<String>> userNoPermMenuByBatchApp = this.getUserNoPermMenuByBatchApp(userId, Sets.newHashSet(appId));

            // A new, mutable empty list is returned instead of null when nothing is restricted.
            if (null == userNoPermMenuByBatchApp || userNoPermMenuByBatchApp.isEmpty()) {
                return new ArrayList<>(1);
            }

            Set<String> menuIdSet = userNoPermMenuByBatchApp.get(appId);
            if (null == menuIdSet || menuIdSet.isEmpty()) {
                return new ArrayList<>(1);
            }

            List<String> menuIdList = new ArrayList<>(menuIdSet);
            return menuIdList;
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
            // A null or empty app set is tagged as an empty string rather than as JSON.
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
        // "bos_org" is the default dimension, meaning users are assigned through organizations.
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
        if(ifAdd){
            return roleBundleOrgUser(roleId, dimType, assignInfo, dimObjInfo);
        }else{
            return roleUnbundleOrgUser(roleId, dimType, assignInfo);
        }
    }

    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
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

    /**
     * The deprecated overloads drop source and bizRoleId and delegate to the matching overload
     * without them.
     */
    @Deprecated
    @Override
    public boolean roleAssignOrgUser(String roleId, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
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
        if(ifAdd){
            return roleBundleUserOrg(roleId, dimType, assignInfo, dimObjInfo);
        }else{
            return roleUnbundleUserOrg(roleId, dimType, assignInfo);
        }
    }

    @Override
    public boolean roleAssignUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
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
        // The overload without dimType always uses "bos_org", for both assignment and
        // unassignment.
        if (ifAdd) {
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
        try {
            // This builds one OR over (role = roleId AND org = orgId AND user = userId) per pair.
            // For example, {o1:[u1,u2]} gives two terms.
            QFilter newFilter = null;
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                Long orgId = entry.getKey();
                List<Long> valueList = entry.getValue();
                for (Long userId : valueList) {
                    QFilter qfilter = new QFilter("role", "=", roleId)

                            .and(new QFilter("org", "=", orgId))
                            .and(new QFilter("user", "=", userId));
                    if (newFilter == null) {
                        newFilter = qfilter;
                    } else {
                        newFilter = newFilter.or(qfilter);
                    }
                }
            }
            // If every list is empty, nothing is deleted, no cache is cleared, and false is
            // returned.
            if (newFilter == null) {
                return false;
            }
            // Only perm_userrole rows matching an exact role, org and user triple are removed.
            DeleteServiceHelper.delete("perm_userrole", new QFilter[] { newFilter });
            // Each affected user is collected once, even when listed under several orgs.
            Set<Long> forClearCacheUserIds = new HashSet<Long>();
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                List<Long> userIds = entry.getValue();
                for (Long userId : userIds) {
                    forClearCacheUserIds.add(userId);
                }
            }
            // All permission caches are cleared, not only the collected users' entries.
            PermissionServiceHelper.clearAllCache();
            // A failed notification is logged only; the method still returns true.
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
        try {
            // This inverts user→orgs into org→users. For example, {u1:[o1,o2], u2:[o1]} becomes
            // {o1:[u1,u2], o2:[u1]}.
            Map<Long, List<Long>> unbundleInfoForOrg = new HashMap<>();
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                Long userId = entry.getKey();
                List<Long> orgIds = entry.getValue();
                for (Long orgId : orgIds) {
                    unbundleInfoForOrg.computeIfAbsent(orgId, k -> new ArrayList<>()).add(userId);
                }
            }
            // An empty input produces an empty map, and the delegate then returns false.
            result = roleUnbundleOrgUser(roleId, dimType, unbundleInfoForOrg);
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
        }
        return result;
    }

}
