package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Shared permission-service logic. Each public query opens a "Permission" trace span, tags it with
 * its inputs and delegates to the permission caches and helpers.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
    /**
     * Holds the per-user copy tasks. It is kept apart from copyPool because batch workers block on
     * these tasks; on a shared two-thread pool, both workers would hold both threads and wait
     * forever.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_Pool", 2);
    /**
     * Runs one per-target copy each, so at most two target users are copied at once.
     */
    private static ThreadPool copyPool = ThreadPools.newFixedThreadPool("Perm_PermissionServiceImpl_copyPool", 2);

    /**
     * Copies one user's permissions to another. Each enabled flag runs one task on the shared
     * two-thread pool. Any failure, including an empty source or target name lookup, is rethrown
     * as one user-facing error naming both users. licErrorMsg is only recorded as a trace tag.
     */
    public void copyUserPermission(final long sourceUserId, final long targetUserId, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, StringBuilder licErrorMsg) {
        try {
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

                // Only checked when assertions are enabled with -ea. Otherwise ids of zero or
                // below reach the duplicators unchanged.
                assert sourceUserId > 0L && targetUserId > 0L;

                // With all four flags false, nothing is copied and the license is not touched.
                int count = this.getThCount(copyUserPerm, copyRole, copyBizRole, copyDisFunPerm);
                if (0 == count) {
                    return;
                }

                List<Future<Map<String, Set<String>>>> futureList = new LinkedList<>();
                // The latch is sized to the number of submitted tasks, one per enabled flag. Every
                // task counts down in its finally block, so await returns even when a task throws.
                final CountDownLatch countDownLatch = new CountDownLatch(count);
                if (copyUserPerm) {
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
								// The flag pair differs from the biz-role task, which passes
								// false, true, so each task reads its own role kind.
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
                    // This task's future is not kept, so it adds no app-entity map to the merge.
                    // The latch is the only thing that waits for it.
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

				countDownLatch.await();
				//合并所有appEntityMap
				Map<String,Set<String>> map = new HashMap<>(futureList.size());
				for(Future<Map<String,Set<String>>> listFuture : futureList){
					// get() rethrows a task's KDBizException wrapped in an ExecutionException. The
					// outer catch turns it into the "partially failed" message.
					Map<String,Set<String>> part = listFuture.get();
					map.putAll(part);
				}
				//如果合并后的数据不为空则加到授权许可中，合并的逻辑：直接授权给的人的业务活动+角色授权给人所关联的业务单据
				if(!CollectionUtils.isEmpty(map)){
					Map<String, List<String>> appEntityMap = new HashMap<>();
					for(Map.Entry<String, Set<String>> entry : map.entrySet()){
						String appId = entry.getKey();
						// Map keys are unique, so each list is built from a single part's set. For
						// example, {app1=[e1, e2]} becomes {app1=[e1, e2]} as a list.
						appEntityMap.computeIfAbsent(appId, k -> new LinkedList<>()).addAll(entry.getValue());
					}
					LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
				}

            } catch (Throwable t) {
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
            // Every failure path ends here, including an interrupted await and a failed get.
            logger.warn("PermissionServiceImpl.copyUserPermission error.", e);
            Set<Long> userIdSet = new HashSet<>(2);
            userIdSet.add(sourceUserId);
            userIdSet.add(targetUserId);
            Map<Long, User> userMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]复制权限给[%2$s]部分失败，请检查原因或重试。", "AbstractPermissionServiceImpl_6", "bos-mservice-permission", new Object[0]), userMap.get(sourceUserId).getFtruename(), userMap.get(targetUserId).getFtruename()));
        }
    }

    /**
     * Returns 0 to 4, one per enabled copy option, and must match the number of tasks submitted
     * below.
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
     * Copies one source user to every target in the list. The caches are cleared once after all
     * copies finish, whether or not any copy failed. Then the first failed future, in list order,
     * is rethrown with its message.
     */
    public void copyUserPermission(final long sourceUserId, final List<Long> targetUserIds, final boolean copyUserPerm, final boolean copyRole, final boolean copyBizRole, final boolean copyDisFunPerm, final StringBuilder licAssignMsg) {
        try {
            if (null != targetUserIds && 0 != targetUserIds.size()) {
                int size = targetUserIds.size();
                List<Future<Integer>> futureList = new ArrayList<>(size);
                // One count per target, counted down in finally so await cannot hang on a failed
                // copy.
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
                // The caches are cleared before futures are checked, so copies that did succeed
                // still become visible when another target failed.
                CacheMrg.clearAllCache();
                CacheMrg.clearHasEnableOldAdmin();
                Iterator<Future<Integer>> futureIterator = futureList.iterator();

                while(futureIterator.hasNext()) {
                    Future<Integer> future = futureIterator.next();
                    future.get();
                }

            } else {
                // A null or empty list is refused. The outer catch rewraps this with the same
                // message.
                throw new KDBizException(ResManager.loadKDString("目标用户不能为空。", "AbstractPermissionServiceImpl_7", "bos-mservice-permission", new Object[0]));
            }
        } catch (Exception e) {
            logger.warn("PermissionServiceImpl.copyUserPermission bat error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    public List<String> getUserBizApps(Long pUserID) {
        // A null app id asks for the user's biz apps across all apps.
        List<String> userBizApps = this.getUserBizApps(new GetPermLevelHashReq(pUserID, null, null, true));
        return userBizApps;
    }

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
            // A null list is logged as a blank string so JSON serialization is skipped.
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
     * The id may be an app number. It is resolved to an app id before the request is built, and
     * the PermResult is reduced to a Boolean.
     */
    public Boolean checkUserBizApp(Long userID, String bizAppID) {
        if (StringUtils.isNotEmpty(bizAppID)) {
            bizAppID = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
        }

        PermResult permResult = this.checkUserBizApp(new CheckUserBizAppReq(userID, bizAppID));
        return permResult.isOk() ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Grants access in this order: super user, then the user's biz apps, then the gray-release app
     * group. Anything else fails with the app's display name.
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
                PermResult result = PermResult.ok();
                return result;
            } else {
                String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
                // An extension app maps to its original app. Permission is checked against the
                // original app.
                Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(realAppId);
                String originAppId = extAppAndOrgnlAppRel.get(realAppId);
                if (StringUtils.isEmpty(originAppId)) {
                    // With no mapping, the id as passed in is used, not the resolved realAppId.
                    originAppId = bizAppID;
                }

                List<String> bizAppIdList = this.getUserBizApps(new GetPermLevelHashReq(userID, bizAppID, null, true));
                if (bizAppIdList != null && bizAppIdList.contains(originAppId)) {
                    PermResult result = PermResult.ok();
                    return result;
                } else {
                    // The gray group is looked up for the current request context's user and
                    // account, not for req's user.
                    Map<String, String> map = GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(), RequestContext.get().getAccountId());
                    if (map.containsKey(originAppId)) {
                        PermResult result = PermResult.ok();
                        return result;
                    } else {
                        AppInfo appInfo = AppHelper.getMetaAppInfo(bizAppID);
                        // Falls back to the raw id as the display name when no app metadata
                        // exists.
                        String appName = null == appInfo ? bizAppID : appInfo.getName().getLocaleValue();
                        PermResult result = PermResult.fail(String.format(ResManager.loadKDString("无应用“%1$s”的权限。", "AbstractPermissionServiceImpl_8", "bos-mservice-permission", new Object[0]), appName));
                        return result;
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

    /**
     * Passes the enableOldAdmin switch through paraMap. An empty type means the untyped admin
     * check.
     */
    @Deprecated
    public boolean isAdminUser(long userId) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return this.isAdminUserWithParaMap(userId, "", paraMap);
    }

    /**
     * Same as the one-argument form, but checks against the given type string.
     */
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
            // Both null and "" select the untyped cache check.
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

    /**
     * Carries the same enableOldAdmin parameter as the string-type overloads.
     */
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
            // The trace tag gets "" rather than null when no type is given.
            if (adminType != null) {
                adminTypeStr = adminType.toString();
            } else {
                adminTypeStr = "";
            }

            span.addTag("adminType", adminTypeStr);
            boolean isAdminUser = false;
            String key = String.valueOf(userId);
            // A null adminType uses the untyped check, just as an empty string does in the string
            // overload.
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

    /**
     * Admin types are keyed by the user id's decimal string, the same key form the admin checks
     * use.
     */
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

    /**
     * Passes an empty app id, so no app is resolved from the entity.
     */
    @Deprecated
    public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String entityNum) {
        TraceSpan span = Tracer.create("Permission", "getAllFieldControlRule_deprecated");
        Throwable e = null;

        Map<Long, FieldControlRule> result;
        try {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("entityNum", entityNum);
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

    /**
     * The app argument may be an app number. It is resolved to an id first, then to the app under
     * which this entity's permission is checked.
     */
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

    /**
     * The log line reads from the rule directly, so the cache is expected to return a non-null
     * rule. A null unreadable-field set is logged as "".
     */
    public FieldControlRule getFieldControlRule(GetFieldControlRulesReq req) {
        FieldControlRule fieldControlRule = FieldPermissionCache.getFieldControlRule(req);
        logger.info("AbstractPermissionServiceImpl.getFieldControlRule, userId: {}, appId: {}, entNum: {}, dimId: {}, canNotReadFields: {}", new Object[]{req.getUserId(), req.getAppId(), req.getEntNum(), req.getDimId(), null == fieldControlRule.getCanNotReadFields()? "":JSON.toJSONString(fieldControlRule.getCanNotReadFields())});
        return fieldControlRule;
    }
}
