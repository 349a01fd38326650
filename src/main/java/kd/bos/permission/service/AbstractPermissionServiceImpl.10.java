package kd.bos.permission.service;
import com.google.common.collect.Lists;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
    /**
     * The pool is static with two threads and is shared by every instance and caller, so extra
     * batches from large org lists wait in its queue.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_Pool", 2);


    public List<Long> getAdminChargeUsers(Long adminId) {
        DLock lock = null;
        try {
            // The lock is per admin id, so concurrent callers for the same admin compute and cache
            // the scope once. The finally block unlocks only if create succeeded.
            lock = DLock.create("PermissionServiceImpl/getAdminChargeUsers/" + adminId);
            lock.lock();
            String cacheType = CacheMrg.getTypeAdminChargeUsers();
            String cacheKey = String.valueOf(adminId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // An empty or missing cache entry counts as a miss. It is filled from a full
            // (mustQueryAll) query, so the cached list never depends on the caller's settings.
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
        // The request carries no in-user id filter.
        GetAdminChargeUserReq req = new GetAdminChargeUserReq(adminUserId, mustQueryAll, null);
        return getAdminChargeUser(req);
    }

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
                // A missing entry, an empty one, or "{}" means the admin belongs to no admin
                // group, so the scope is empty.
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
                Set<Long> userIdSet = UserHelper.getUserIdSet("", new HashSet(Arrays.asList(1L, 2L, 3L, 10L)));
                return new UserScopeResultImpl(true, new ArrayList(userIdSet));
            }

            // With all-org permission and no mustQueryAll, the flag is true and the list is empty,
            // because userIds has not been filled yet.
            if(!mustQueryAll && adminChargeOrgs.hasAllOrgPerm() ){
                return new UserScopeResultImpl(true, new ArrayList<>(userIds));
            }
            // 找到他自己管理的部门，然后找出部门下所有的用户
            List<Long> hasPermOrgsList = adminChargeOrgs.getHasPermOrgs();
            if (null != hasPermOrgsList && !hasPermOrgsList.isEmpty()) {
                Set<Long> inUserIdSet = req.getInUserIdSet();
                List<Long> inUserIdList = (null != inUserIdSet && !inUserIdSet.isEmpty()) ? new ArrayList<>(inUserIdSet) : new ArrayList<>(1);
                int hasPermOrgsSize = hasPermOrgsList.size();
                // Above 1000 permitted orgs the user lookup is split into m batches
                // (SqlUtil.getBatchCount with 500) and run on the shared two-thread pool. Results
                // are merged into userIds, which already holds the requested in-user ids.
                if(hasPermOrgsSize > 1000) {
                    userIds.addAll(inUserIdList);
                    int m = SqlUtil.getBatchCount(500, hasPermOrgsSize);
                    CountDownLatch countDownLatch = new CountDownLatch(m);
                    List<List<Long>> listAvg = ListUtil.averageAssign(hasPermOrgsList, m);
                    List<Future<Set<Long>>> futureList = new ArrayList<>(10);
                    for (List<Long> hasPermOrgs : listAvg) {
                        futureList.add(pool.submit(() -> {
                            try {
                                return UserServiceHelper.getAllUsersOfOrg(hasPermOrgs, false, true);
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
                    // Future.get blocks until each batch finishes. A batch that threw surfaces
                    // here wrapped in an ExecutionException, and the first such failure aborts the
                    // whole call with a KDBizException while any remaining batches keep running on
                    // the pool.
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
                    // Below the threshold, one call does the lookup and replaces the still-empty
                    // userIds, using the in-user ids as its filter argument.
                    userIds = new HashSet(UserServiceHelper.getAllUsersOfOrg(hasPermOrgsList, false, true, inUserIdList));
                }

                // 查询有权组织下的伙伴用户
                StringBuilder sbBizpartnerUserCountSql = new StringBuilder();
                // The count query runs first, so the IN query over the org ids is skipped when the
                // partner table is empty. The handler returns null when no row comes back.
                sbBizpartnerUserCountSql.append("select count(fid) usercount from t_sec_bizpartneruser");
                Integer userCount = DB.query(DBRoute.base, sbBizpartnerUserCountSql.toString(), null, new ResultSetHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            int count = rs.getInt(1);
                            return count;
                        }
                        return null;
                    }
                });
                if (userCount != null && userCount > 0) {
                    Set<Long> partnerUserIdSet = new HashSet<>(8);

                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("select fuserid from t_sec_bizpartneruser where ");
                    // The org ids are collected into a List<Object> because that is the form
                    // appendIn is given here.
                    List<Object> hasPermOrgIdObjList = hasPermOrgsList.stream().collect(Collectors.toList());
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
                List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
                userIds.addAll(adminExtraUser);
            } else {
                // adminObj is non-null here, because in old-admin mode a null load already
                // returned early.
                DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
                if (additionUsers.size() > 0) {
                    for (DynamicObject additionUser : additionUsers) {
                        // Each entry row must reference a user. A null admin_exception_user makes
                        // this throw.
                        userIds.add(Long.parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                    }
                }
            }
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
        // A Boolean under "enableOldAdmin" in paraMap overrides the global setting. A value of
        // another type fails the cast.
        boolean enableOldAdmin = (null != paraMap && null != paraMap.get("enableOldAdmin")) ? (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();
        List<Long> userIds = new ArrayList<>(100);
        // Non-admins and type "10" admins always get an empty list.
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
        return AdminPermCache.getAdminChargeApps(adminUserId, null);
    }

    public List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap) {
        return AdminPermCache.getAdminChargeApps(adminUserId, paraMap);
    }

    public AdminAppResult getAdminApps(Long userId) {
        return this.getAdminApps(userId,false);
    }


    /**
     * With returnExtAppId, each app is replaced by its linked extension apps, or kept itself when
     * it has none. Otherwise extension apps are mapped back to their original ids and
     * deduplicated. A null or empty app list returns the cached result unchanged.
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
            Set<String> appIdSet = appIds.stream().map(x -> {
                String ori = extAppAndOrgnlAppRel.get(x);
                return StringUtils.isEmpty(ori) ? x : ori;
            }).collect(Collectors.toSet());
            return new AdminAppResult(adminApps.needAdminAppRange(), new ArrayList<>(appIdSet));
        }



        return adminApps;
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd) {
        // This overload always uses org view type "15".
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", ifAdd);
    }

    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, orgViewType, ifAdd);
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll) {
        HasPermDimObjResult userHasPermDimObjs = this.getUserHasPermDimObjs(userId, "bos_org");
        // Only with mustQueryAll is all-org permission expanded to every org of view "15".
        // Otherwise the flag and the cached list are returned as they are.
        if (mustQueryAll && userHasPermDimObjs.hasAllDimObjPerm()) {
            List<Long> org = OrgUnitServiceHelper.getAllOrg("15");
            return new HasPermOrgResultImpl(true, org);
        }

        return new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
    }

    public HasPermOrgResult getUserHasPermOrgs(long userId) {
        HasPermOrgResult result = null;
        HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "bos_org");
        // This overload returns null when no dimension result is found. The mustQueryAll overload
        // does not check for null.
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

    public List<Long> getUserBeyondChargeOrg(long adminId) {
        // In new-admin mode the extra users come from AdminPermCache. Otherwise they are the entry
        // rows of perm_admin, and the result is empty when there is no record or no rows.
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
        try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("operationKey", operationKey);
            span.addTag("orgId", String.valueOf(orgId));

            // The app id is normalised first, and the form number is replaced by its entity type
            // id only after checkPermAppId has used it. A null user id is passed, so the rule is
            // not tied to the current user, and orgId is only traced.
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
            // The context user id must be a numeric string, otherwise parseLong throws.
            Long userId = Long.parseLong(rc.getUserId());
            // The key covers account, user, app, entity and operation but not orgId or
            // sbNotMatchTips. Calls on one thread that differ only in those share the cached
            // filter.
            String key = String.format("%s%s%s%s%s%s", "getOperationRuleFilter_", rc.getAccountId(), userId, appId, entityNum, operationKey);
            Map<String, QFilter> qFilterMap = (Map<String, QFilter>) ThreadCache.get(key, () -> {
                String appId_ = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
                Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
                Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
                extAppAndOrgnlAppRelParamMap.put("entityNumList",Lists.newArrayList(entityNum));
                extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("entOriAppIdMap", entOriAppIdMap);
                paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

                // The check-perm app id is resolved from the form number before entityNum_ is
                // swapped for the entity type id.
                String checkPermAppId = PermCommonUtil.getCheckPermAppId_old(appId_, entityNum, paramMap);
                String entityNum_ = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
                QFilter qFilter = (QFilter) OperationRuleObjCache.queryOperationRule(userId, checkPermAppId,entityNum_, operationKey, sbNotMatchTips,true);
                // The map, not the filter, is cached. A missing rule is therefore kept as an empty
                // map, and get("qfilter") returns null for it.
                Map<String, QFilter> map = new HashMap<>(8);
                if(null == qFilter){
                    return map;
                }
                map.put("qfilter",qFilter);
                return map;
            });
            return qFilterMap.get("qfilter");
        }
    }
}
