/*
 * Applies adds and removes of common-role assignments on dimension objects in t_perm_userrole. It
 * also supplies the diff and permission-log helpers that UserGroupService uses. The two public
 * entry points flatten their requests, one keyed by role and one by user, into the same row
 * shapes. assign then validates every row, runs the deletes and then the adds in one transaction,
 * and builds a per-user diff map. After commit it clears all caches and passes the diff to
 * permLog, which writes one log row per affected user and never lets a logging failure reach the
 * caller.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/** Common roles assigned to users on dimension objects (t_perm_userrole), with the permission log. */
public class UserRoleService {
    private static final Log log = LogFactory.getLog(UserRoleService.class);
    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    /** Adds (addList) and removes (delList) users on dimension objects to and from each role. */
    public static PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
        List<Object[]> adds = new ArrayList<>();
        List<Object[]> dels = new ArrayList<>();
        for (RoleAssignUserDimReq req : null == reqList ? new ArrayList<RoleAssignUserDimReq>(0) : reqList) {
            for (UserDimReq one : null == req.getAddList() ? new ArrayList<UserDimReq>(0) : req.getAddList()) {
                adds.add(new Object[]{req.getRoleId(), one.getUserId(), one.getDimType(), one.getDimId(), one.getIncludeSub(),
                        one.getStartTime(), one.getEndTime(), one.getFromTypeDesc()});
            }
            for (UserDimReq one : null == req.getDelList() ? new ArrayList<UserDimReq>(0) : req.getDelList()) {
                dels.add(new Object[]{req.getRoleId(), one.getUserId(), one.getDimType(), one.getDimId()});
            }
        }
        return assign(adds, dels, permLogReq);
    }

    /** Adds (addList) and removes (delList) roles on dimension objects to and from each user. */
    public static PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
        List<Object[]> adds = new ArrayList<>();
        List<Object[]> dels = new ArrayList<>();
        for (UserAssignDimRoleReq req : null == reqList ? new ArrayList<UserAssignDimRoleReq>(0) : reqList) {
            for (DimRoleReq one : null == req.getAddList() ? new ArrayList<DimRoleReq>(0) : req.getAddList()) {
                adds.add(new Object[]{one.getRoleId(), req.getUserId(), one.getDimType(), one.getDimId(), one.getIncludeSub(),
                        one.getStartTime(), one.getEndTime(), one.getFromTypeDesc()});
            }
            for (DimRoleReq one : null == req.getDelList() ? new ArrayList<DimRoleReq>(0) : req.getDelList()) {
                dels.add(new Object[]{one.getRoleId(), req.getUserId(), one.getDimType(), one.getDimId()});
            }
        }
        return assign(adds, dels, permLogReq);
    }

    /**
     * Removes the rows {role, user, dimension type, object} and adds or updates (with sub-object
     * flag, start, end, source text) the rows {role, user, dimension type, object, includeSub, start, end, source text}, in one
     * transaction; then clears the caches and logs the change of each user.
     */
    private static PermResult assign(List<Object[]> adds, List<Object[]> dels, PermLogReq permLogReq) {
        // Every row is validated before any write. The role id is cast to String, so an empty
        // role, a null user or a null object fails the whole call; the dimension type and times
        // may be null.
        List<Object[]> all = new ArrayList<>(adds);
        all.addAll(dels);
        for (Object[] one : all) {
            if (StringUtils.isEmpty((String) one[0]) || null == one[1] || null == one[3]) {
                return PermResult.fail(ResManager.loadKDString("角色、用户和权限控制对象不能为空。", "UserRoleService_0", SYSTEM_TYPE));
            }
        }
        // With nothing to do it answers ok without opening a transaction or clearing caches.
        if (all.isEmpty()) {
            return PermResult.ok();
        }
        Map<Long, Map<String, Object>> userDiffMap = new HashMap<>(8);
        try (TXHandle tx = TX.required()) {
            try {
                // Deletes run before adds, so a row that is in both lists ends up present with the
                // added values.
                for (Object[] one : dels) {
                    // A null dimension type falls back to "bos_org". The delete matches both
                    // suitable types, while the diff names only the second one.
                    String[] dimTypes = PermCommonUtil.getSuitableDimType(null == one[2] ? "bos_org" : (String) one[2]);
                    if (DB.execute(DBRoute.permission, "DELETE FROM t_perm_userrole WHERE froleid = ? AND fuserid = ? AND forgid = ?"
                            + " AND fdimtype IN (?, ?)", new Object[]{one[0], one[1], one[3], dimTypes[0], dimTypes[1]}) > 0) {
                        addDiff(userDiffMap, (Long) one[1], "delRoleDim", one[0] + "|" + dimTypes[1] + "|" + one[3]);
                    }
                }
                for (Object[] one : adds) {
                    // A missing role throws, and the catch below rolls back the deletes already
                    // done in this batch.
                    if (0 == DB.query(DBRoute.permission, "SELECT COUNT(1) FROM t_perm_role WHERE fid = ?", new Object[]{one[0]},
                            rs -> rs.next() ? rs.getInt(1) : 0)) {
                        throw new IllegalArgumentException(String.format(ResManager.loadKDString("角色“%s”不存在。", "UserRoleService_1",
                                SYSTEM_TYPE), one[0]));
                    }
                    String dimType = PermCommonUtil.getSuitableDimType(null == one[2] ? "bos_org" : (String) one[2])[1];
                    // Only Boolean.TRUE gives "1"; null or false gives "0".
                    String includeSub = Boolean.TRUE.equals(one[4]) ? "1" : "0";
                    // Works as an upsert: the update matches only the single chosen type, and when
                    // no row was updated a new one is inserted.
                    if (0 == DB.execute(DBRoute.permission, "UPDATE t_perm_userrole SET fisincludesuborg = ?, fstarttime = ?, fendtime = ?, ffromtypedesc = ?"
                            + " WHERE froleid = ? AND fuserid = ? AND forgid = ? AND fdimtype = ?",
                            new Object[]{includeSub, one[5], one[6], one[7], one[0], one[1], one[3], dimType})) {
                        DB.execute(DBRoute.permission, "INSERT INTO t_perm_userrole (fid, fuserid, forgid, froleid, fdimtype, fisincludesuborg,"
                                + " fsource, fbizroleid, fstarttime, fendtime, ffromtypedesc) VALUES (?, ?, ?, ?, ?, ?, '2', 0, ?, ?, ?)",
                                new Object[]{DB.genLongId("t_perm_userrole"), one[1], one[3], one[0], dimType, includeSub, one[5], one[6], one[7]});
                    }
                    // The diff is recorded for every add, even when the update left the values as
                    // they were, for example "r1|bos_org|100|1".
                    addDiff(userDiffMap, (Long) one[1], "addRoleDim", one[0] + "|" + dimType + "|" + one[3] + "|" + includeSub);
                }
            } catch (RuntimeException e) {
                // On failure the transaction rolls back and the call returns fail with the
                // message; no cache is cleared and nothing is logged.
                tx.markRollback();
                log.warn("UserRoleService.assign error.", e);
                return PermResult.fail(e.getMessage());
            }
        }
        // Caches are cleared after every successful non-empty call, even when the deletes matched
        // no rows and there were no adds.
        CacheMrg.clearAllCache();
        permLog(permLogReq, userDiffMap);
        return PermResult.ok();
    }

    /**
     * Builds userId → kind → list of descriptions. A kind's list is created on first use, and the
     * cast is needed because the inner map's values are typed Object; permLog later adds non-list
     * keys to the same map.
     */
    @SuppressWarnings("unchecked")
    public static void addDiff(Map<Long, Map<String, Object>> userDiffMap, Long userId, String kind, String desc) {
        ((List<String>) userDiffMap.computeIfAbsent(userId, k -> new HashMap<>(4)).computeIfAbsent(kind, k -> new ArrayList<>())).add(desc);
    }

    /** One permission log row for each user whose assignments changed, with its changes; none without a log request. */
    public static void permLog(PermLogReq permLogReq, Map<Long, Map<String, Object>> userDiffMap) {
        // Without a log request, or when nothing changed, no log is written.
        if (null == permLogReq || userDiffMap.isEmpty()) {
            return;
        }
        // Every failure, from the request check, the lookups or the log write, is caught and only
        // logged here, so the already committed change still counts as done.
        try {
            permLogReq.check(false);
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userDiffMap.keySet(), null);
            String formNum = permLogReq.getFormIdentity();
            // When the request has no app id, it is derived from the form number; the cloud id is
            // then taken from that app's metadata.
            String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : permLogReq.getAppId();
            String cloudId = StringUtils.isEmpty(permLogReq.getCloudId()) ? AppHelper.getMetaAppInfo(appId).getCloudId() : permLogReq.getCloudId();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<Long, Map<String, Object>> entry : userDiffMap.entrySet()) {
                Map<String, Object> diffMap = entry.getValue();
                // The user's diff map is changed in place to carry the language and the affected
                // user, and it is serialised as the log's diff_content.
                diffMap.put("langStr", RequestContext.get().getLang().name());
                diffMap.put("influenceUsers", Collections.singletonList(String.valueOf(entry.getKey())));
                // A user with no stored info is logged with null number and name.
                User user = userInfoMap.get(entry.getKey());
                list.add(logRow(permLogReq, appId, cloudId, null == user ? null : user.getFnumber(), null == user ? null : user.getFtruename(),
                        diffMap));
            }
            // All users' rows go out in one log call.
            BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
        } catch (Exception e) {
            log.warn("UserRoleService.permLog error.", e);
        }
    }

    /** A permission log row of the request on the operated item, with the diff (compressed JSON). */
    static Map<String, Object> logRow(PermLogReq permLogReq, String appId, String cloudId, String itemNumber, String itemName,
            Map<String, Object> diffMap) throws JsonProcessingException {
        Map<String, Object> map = new HashMap<>(20);
        // Uses the request's own number when it says it generated one; otherwise a new log number
        // is generated.
        map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
        map.put("busi_from", permLogReq.getBusiFrom());
        map.put("busi_type", permLogReq.getBusiType());
        map.put("cloud_id", cloudId);
        map.put("app_id", appId);
        map.put("form_identity", permLogReq.getFormIdentity());
        map.put("op", permLogReq.getOp());
        map.put("opbtn", permLogReq.getOpbtn());
        map.put("interface_method", permLogReq.getInterfaceMethod());
        map.put("op_item_id", permLogReq.getOpItemId());
        map.put("op_item_number", itemNumber);
        map.put("op_item_name", itemName);
        // The diff map goes to JSON first and is then compressed by StrUtil.compress before
        // storing.
        map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
        // The operator and the operator's org come from the current request context, not from the
        // log request.
        map.put("oper_id", RequestContext.get().getCurrUserId());
        map.put("oper_org_id", RequestContext.get().getOrgId());
        map.put("oper_time", permLogReq.getOperTime());
        map.put("client_type", permLogReq.getClientType());
        map.put("client_ip", permLogReq.getClientIp());
        map.put("client_name", permLogReq.getClientType());
        return map;
    }
}
