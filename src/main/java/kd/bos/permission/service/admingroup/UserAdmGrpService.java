/*
 * Reads the membership rows that tie users to admin groups, and reports membership changes after
 * saves and deletes. The lookups return group ids, or group-to-user maps built by members, and
 * getAdmGrpUserIdSetMap can merge in the users that AdmGrpOrgAddUserService adds to a group's
 * range. Both hooks run afterChange, which compares the membership serialized before the operation
 * with the operated rows now. It then logs per user through UserRoleService and may clear all
 * caches.
 */
package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.service.UserRoleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The members of admin groups (perm_useradmingroup), and the hooks after their save and delete.
 */
public class UserAdmGrpService implements IPermExt {

    private static final String PERM_USERADMINGROUP = "perm_useradmingroup";

    /** The groups of the users in the enabled admin scheme. */
    public static Set<Long> getAdmGrpIdSet(GetUserAdmGrpReq req) {
        Set<Long> result = new HashSet<>(8);
        // An empty or null user set returns an empty result without querying.
        if (null == req.getUserIdSet() || req.getUserIdSet().isEmpty()) {
            return result;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserAdmGrpService.getAdmGrpIdSet", PERM_USERADMINGROUP,
                "usergroup", new QFilter[]{new QFilter("user", "in", req.getUserIdSet()),
                        new QFilter("usergroup.adminscheme", "=", AdminSchemeHelper.getCurEnableSchemeId())}, null)) {
            for (Row row : ds) {
                result.add(row.getLong("usergroup"));
            }
        }
        return result;
    }

    /** The user's memberships in the groups of the scheme, each with its group loaded; the top-most group first. */
    public static DynamicObject[] getUserAdmGrpDynArr(Long userId, Long adminScheme) {
        return BusinessDataServiceHelper.load(PERM_USERADMINGROUP, "user, usergroup", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("usergroup.adminscheme", "=", adminScheme)},
                "usergroup.longnumber asc");
    }

    /** The members of each group, with the users added to its range when includeOrgAddUser; groups without any are absent. */
    public static Map<Long, Set<Long>> getAdmGrpUserIdSetMap(Set<Long> admGrpIdSet, boolean includeOrgAddUser) {
        Map<Long, Set<Long>> map = new HashMap<>(8);
        if (null == admGrpIdSet || admGrpIdSet.isEmpty()) {
            return map;
        }
        map.putAll(members(new QFilter("usergroup", "in", admGrpIdSet)));
        // A user who is both a member and an added user appears once, since the values are sets; a
        // group with only added users still gets a key.
        if (includeOrgAddUser) {
            Map<Long, Set<AdmGrpOrgAddUser>> addUserMap = AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(
                    new GetAdmGrpOrgAddUserReq(null, admGrpIdSet, null, null, null, null));
            addUserMap.forEach((grpId, users) -> users.forEach(
                    x -> map.computeIfAbsent(grpId, k -> new HashSet<>(8)).add(x.getUserId())));
        }
        return map;
    }

    /** The members of the rows, by group. */
    public static Map<Long, Set<Long>> getAdmGrpUserIdSetMapByIds(Set<String> idSet) {
        // Ids arrive as strings and are parsed to Long; a non-numeric id throws
        // NumberFormatException.
        return members(new QFilter("id", "in", idSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
    }

    private static Map<Long, Set<Long>> members(QFilter filter) {
        Map<Long, Set<Long>> map = new HashMap<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserAdmGrpService.members", PERM_USERADMINGROUP,
                "usergroup, user", new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                // One query, grouped in memory by usergroup; a group with no rows gets no key.
                map.computeIfAbsent(row.getLong("usergroup"), k -> new HashSet<>(8)).add(row.getLong("user"));
            }
        }
        return map;
    }

    @Override
    public PermResult afterMainEntitySave(PermOperationReq req) {
        // Unlike the org-add-user hooks, no cast is made, so any PermOperationReq is accepted.
        return afterChange(req);
    }

    @Override
    public PermResult afterDel(PermOperationReq req) {
        return afterChange(req);
    }

    /**
     * The members of each group before the operation (the pre-image) against the operated rows now: one
     * permission log row for each user who joined or left groups, and the caches cleared when
     * NEED_CLEARALLCACHE is empty or "1".
     */
    private static PermResult afterChange(PermOperationReq req) {
        Map<Long, Set<Long>> preMap = new HashMap<>(8);
        try {
            if (StringUtils.isNotEmpty(req.getPreDataMapStr())) {
                // The pre-image is decompressed and parsed as group id to member ids; any failure
                // ends the hook with a KDBizException carrying only the message.
                preMap.putAll(new ObjectMapper().readValue(StrUtil.uncompress(req.getPreDataMapStr()), new TypeReference<HashMap<Long, Set<Long>>>() {
                }));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // With no operated rows the after side is empty, so every pre-image member is logged as
        // leaving.
        Map<Long, Set<Long>> afterMap = null == req.getMainIdSet() || req.getMainIdSet().isEmpty() ? new HashMap<>(0)
                : getAdmGrpUserIdSetMapByIds(req.getMainIdSet());
        Map<Long, Map<String, Object>> userDiffMap = new HashMap<>(8);
        // Each group and user pair counts once. For example, pre {5:{1,2}} and after {5:{2,3}}
        // record delAdmGrp 5 for user 1 and addAdmGrp 5 for user 3, and nothing for user 2.
        preMap.forEach((admGrpId, users) -> users.stream().filter(x -> !afterMap.getOrDefault(admGrpId, Set.of()).contains(x))
                .forEach(x -> UserRoleService.addDiff(userDiffMap, x, "delAdmGrp", String.valueOf(admGrpId))));
        afterMap.forEach((admGrpId, users) -> users.stream().filter(x -> !preMap.getOrDefault(admGrpId, Set.of()).contains(x))
                .forEach(x -> UserRoleService.addDiff(userDiffMap, x, "addAdmGrp", String.valueOf(admGrpId))));
        // Caches are cleared only when some membership changed and the flag is empty or "1"; any
        // other value leaves them.
        if (!userDiffMap.isEmpty() && (StringUtils.isEmpty(req.getNeedClearAllCache()) || "1".equals(req.getNeedClearAllCache()))) {
            CacheMrg.clearAllCache();
        }
        // permLog is called even when no user changed.
        UserRoleService.permLog(req.getPermLogReq(), userDiffMap);
        return PermResult.ok();
    }
}
