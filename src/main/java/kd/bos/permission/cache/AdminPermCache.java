package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.util.StringUtils;

/**
 * What an admin (a member of admin groups of the enabled scheme) is in charge of: orgs, business
 * units, apps, extra users and admin function permissions. His groups are cached under
 * CacheMrg.getType4AdminGroupUser() as {"group": "[ids]"} (the ids as a JSON string inside JSON, as
 * AdminPermService reads them) until the caches are cleared.
 */
public class AdminPermCache {

    public static boolean checkAdminPerm(Long userId, String appId, String entityNum, String permItemId) {
        return AdminPermService.checkAdminPerm(userId, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAdminChargeOrgRange(Long adminUserId, String orgViewType) {
        return getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, null);
    }

    /** The orgs ("01": managed orgs, otherwise business units) of the admin's groups; all when a group inherits from a top group. */
    public static HasPermOrgResult getAdminChargeOrgRangeWithParaMap(Long adminUserId, String orgViewType,
            Map<String, Object> paraMap) {
        Set<Long> range = "01".equals(orgViewType)
                ? resolveRange(getAdminGroupIds(adminUserId), ids -> ids(AdmGrpOrgService.getAdmGrpOrgSetMap(
                        new GetAdmGrpOrgReq(null, ids, null, null, null, null)), x -> x.getOrgId()))
                : resolveRange(getAdminGroupIds(adminUserId), ids -> ids(AdmGrpBizUnitService.getAdmGrpBizUnitSetMap(
                        new GetAdmGrpBizUnitReq(null, ids, null, null, null, null)), x -> x.getOrgId()));
        return null == range ? new HasPermOrgResultImpl(true, new ArrayList<>()) : new HasPermOrgResultImpl(false, new ArrayList<>(range));
    }

    /** The users added to the ranges of the admin's groups besides their orgs. */
    public static List<Long> getAdminExtraUser(Long adminUserId) {
        Set<Long> admGrpIds = getAdminGroupIds(adminUserId);
        if (admGrpIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        return AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(new GetAdmGrpOrgAddUserReq(null, admGrpIds, null, null, null, null))
                .values().stream().flatMap(Collection::stream).map(x -> x.getUserId()).distinct().collect(Collectors.toList());
    }

    /** The ids of the apps the admin's groups are in charge of; every app in old-admin mode. */
    public static List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap) {
        boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin")
                ? (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();
        if (enableOldAdmin) {
            return new ArrayList<>(AppHelper.getAllAppIdNumberMap().keySet());
        }
        Set<Long> admGrpIds = getAdminGroupIds(adminUserId);
        if (admGrpIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<String> appIds = new HashSet<>(16);
        for (AdmGrpHasPermResp resp : AdmGrpAppService.getAssignableAdmGrpHasPerm(new HashSet<>(admGrpIds)).values()) {
            if (null != resp.getAppSet()) {
                resp.getAppSet().forEach(x -> appIds.add(x.getAppId()));
            }
        }
        appIds.remove(null);
        return new ArrayList<>(appIds);
    }

    /** The admin's apps: no range (all apps) in old-admin mode or when a group inherits from a top group. */
    public static AdminAppResult getAdminApps(Long userId) {
        if (PermCommonUtil.hasEnableOldAdmin()) {
            return new AdminAppResult(false, new ArrayList<>(0));
        }
        Set<String> range = resolveRange(getAdminGroupIds(userId), ids -> ids(AdmGrpAppService.getAdmGrpAppSetMap(
                new GetAdmGrpAppReq(null, ids, null, null, null, null)), AdmGrpApp::getAppId));
        return null == range ? new AdminAppResult(false, new ArrayList<>(0)) : new AdminAppResult(true, new ArrayList<>(range));
    }

    /** Computes the admin's group entry, puts it into the cache and returns it; the cache's read-through. */
    public static String loadAdminGroupUser(long userId) {
        GetUserAdmGrpReq req = new GetUserAdmGrpReq();
        req.setUserIdSet(new HashSet<>(Collections.singleton(userId)));
        Map<String, String> info = new HashMap<>(2);
        info.put("group", SerializationUtils.toJsonString(UserAdmGrpService.getAdmGrpIdSet(req)));
        String value = SerializationUtils.toJsonString(info);
        CacheMrg.putCache(CacheMrg.getType4AdminGroupUser(), String.valueOf(userId), value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> getAdminGroupIds(Long userId) {
        String value = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), String.valueOf(userId));
        if (StringUtils.isEmpty(value)) {
            value = loadAdminGroupUser(userId);
        }
        Map<String, String> info = SerializationUtils.fromJsonString(value, Map.class);
        Set<Long> ids = null == info.get("group") ? null : SerializationUtils.fromJsonString(info.get("group"), Set.class);
        return null == ids ? new HashSet<>(0) : ids;
    }

    private static <T, V> Map<Long, Set<V>> ids(Map<Long, Set<T>> rows, Function<T, V> key) {
        Map<Long, Set<V>> map = new HashMap<>(rows.size());
        rows.forEach((grpId, set) -> map.put(grpId, set.stream().map(key).collect(Collectors.toSet())));
        return map;
    }

    /**
     * The union of the groups' ranges: a group's own rows, or those of its nearest superior that has
     * some; null (the whole range) when one of them reaches a top-level group without finding any.
     */
    private static <V> Set<V> resolveRange(Set<Long> admGrpIds, Function<Set<Long>, Map<Long, Set<V>>> ownRows) {
        Set<V> result = new HashSet<>(16);
        if (admGrpIds.isEmpty()) {
            return result;
        }
        Set<Long> all = AdminGroupHelper.getGrpIdAllSuper(admGrpIds, true).values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, AdmGroup> groups = AdminGroupHelper.getAdmGroupInfoMap(all);
        Map<Long, Set<V>> rows = ownRows.apply(all);
        for (Long admGrpId : admGrpIds) {
            AdmGroup group = groups.get(admGrpId);
            while (null != group && group.getLevel() > 1 && !rows.containsKey(group.getId())) {
                group = groups.get(group.getParent());
            }
            if (null == group) {
                continue;
            }
            if (group.getLevel() <= 1) {
                return null;
            }
            result.addAll(rows.get(group.getId()));
        }
        return result;
    }
}
