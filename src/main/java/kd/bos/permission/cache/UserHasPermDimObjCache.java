package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.FunctionPermission;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The dimension objects (orgs and other control objects) on which users hold function permissions,
 * computed from their grants and cached per user. Every call hands out a list of its own.
 */
public class UserHasPermDimObjCache {

    /**
     * The objects of the dimension type on which the user holds the item in the app: with the
     * subordinates (in the org view, the entity's when empty) of grants that include them, less
     * the shielded ones; only orgs of the view when needFilterOrgView. All objects for a super
     * user, else none for an invalid item, all for an item the entity does not bind. For DIM_NULL and an
     * entity without dimension control, all objects once the user holds the item anywhere.
     */
    public static HasPermDimObjResult getAllHasPermDimObjs(long userId, String dimType, String orgView, boolean needFilterOrgView,
            String appId, String entityNum, String permItemId) {
        String param = String.join("|", String.valueOf(dimType), String.valueOf(orgView), String.valueOf(needFilterOrgView),
                String.valueOf(appId), entityNum, permItemId);
        String hit = get(userId, param);
        if (hit != null) {
            return decode(hit);
        }
        boolean superUser = SuperUserCache.isSuperUser(userId);
        if (!superUser && !PermCommonUtil.isValidPermItemId(permItemId)) {
            return new HasPermDimObjResultImpl(false, new ArrayList<>());
        }
        if (superUser || !PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId)) {
            return new HasPermDimObjResultImpl(true, new ArrayList<>());
        }
        String dim = StringUtils.isEmpty(dimType) ? PermCommonUtil.getDimTypeByEntityNum(entityNum) : dimType;
        boolean noDim = "DIM_NULL".equals(dim) || !PermCommonUtil.needDimControl(entityNum);
        List<String> dimTypes = noDim ? null : Arrays.asList(PermCommonUtil.getSuitableDimType(dim));
        boolean[] timed = new boolean[1];
        List<Set<Long>> objs = collect(userId, g -> (StringUtils.isEmpty(appId) || appId.equals(g[1])) && g[2].equals(entityNum)
                && g[3].equals(permItemId) && (dimTypes == null || dimTypes.contains(g[4])), timed);
        HasPermDimObjResult result;
        if (noDim) {
            objs.get(0).addAll(objs.get(1));
            objs.get(0).removeAll(objs.get(2));
            objs.get(0).removeAll(objs.get(3));
            result = new HasPermDimObjResultImpl(!objs.get(0).isEmpty(), new ArrayList<>());
        } else {
            String view = StringUtils.isEmpty(orgView) ? PermCommonUtil.getPermOrgViewScheme(entityNum) : orgView;
            view = StringUtils.isEmpty(view) ? "15" : view;
            boolean isOrg = dimTypes.contains("bos_org");
            List<Long> ids = expand(objs, isOrg, view);
            result = new HasPermDimObjResultImpl(false, isOrg && needFilterOrgView && !ids.isEmpty() ? OrgUnitServiceHelper.filterOrgDuty(ids, view) : ids);
        }
        if (!timed[0]) {
            put(userId, param, encode(result));
        }
        return result;
    }

    /** As above for the entity's own dimension type, without filtering by view. */
    public static HasPermDimObjResult getAllHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return getAllHasPermDimObjs(userId, null, null, false, appId, entityNum, permItemId);
    }

    /** The objects of the dimension type on which the user holds anything (orgs with the subordinates of view 15); all for a super user. */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        return getUserHasPermDimObjs(userId, null, dimType);
    }

    /** As above, for the grants in the app only (every app when empty). */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
        if (SuperUserCache.isSuperUser(userId)) {
            return new HasPermDimObjResultImpl(true, new ArrayList<>());
        }
        String param = "user|" + appId + "|" + dimType;
        String hit = get(userId, param);
        if (hit != null) {
            return decode(hit);
        }
        List<String> dimTypes = Arrays.asList(PermCommonUtil.getSuitableDimType(dimType));
        boolean[] timed = new boolean[1];
        List<Set<Long>> objs = collect(userId, g -> "G".equals(g[0]) && (StringUtils.isEmpty(appId) || appId.equals(g[1]))
                && dimTypes.contains(g[4]), timed);
        HasPermDimObjResult result = new HasPermDimObjResultImpl(false, expand(objs, dimTypes.contains("bos_org"), "15"));
        if (!timed[0]) {
            put(userId, param, encode(result));
        }
        return result;
    }

    /** The orgs the user may log in to: those he holds anything on. */
    public static List<Long> getUserOrgs(long userId) {
        return UserHasPermOrgCache.getUserLoginOrgs(userId);
    }

    public static void removeCache(long userId) {
        CacheMrg.removeCache(CacheMrg.getHasPermDimObjs(), String.valueOf(userId));
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
    }

    /** Objects of the grants in force passing the filter: granted, granted with subordinates, shielded, shielded with subordinates. */
    private static List<Set<Long>> collect(long userId, Predicate<String[]> filter, boolean[] timed) {
        List<Set<Long>> objs = Arrays.asList(new LinkedHashSet<>(), new LinkedHashSet<>(), new HashSet<>(), new HashSet<>());
        for (String[] g : FunctionPermission.getGrants(userId)) {
            if (filter.test(g)) {
                timed[0] |= !g[7].isEmpty() || !g[8].isEmpty();
                if (FunctionPermission.isInForce(g)) {
                    objs.get(("S".equals(g[0]) ? 2 : 0) + ("1".equals(g[6]) ? 1 : 0)).add(Long.valueOf(g[5]));
                }
            }
        }
        return objs;
    }

    private static List<Long> expand(List<Set<Long>> objs, boolean isOrg, String view) {
        Set<Long> result = new LinkedHashSet<>(objs.get(0));
        result.addAll(objs.get(1));
        Set<Long> shielded = new HashSet<>(objs.get(2));
        shielded.addAll(objs.get(3));
        if (isOrg) {
            long viewId = OrgViewSchemaHelper.getViewId(view);
            if (!objs.get(1).isEmpty()) {
                result.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, new ArrayList<>(objs.get(1)), false));
            }
            if (!objs.get(3).isEmpty()) {
                shielded.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, new ArrayList<>(objs.get(3)), false));
            }
        }
        result.removeAll(shielded);
        return new ArrayList<>(result);
    }

    private static String get(long userId, String param) {
        return CacheMrg.getCacheField(CacheMrg.getHasPermDimObjs(), String.valueOf(userId), param);
    }

    private static void put(long userId, String param, String value) {
        CacheMrg.putCacheField(CacheMrg.getHasPermDimObjs(), String.valueOf(userId), param, value);
    }

    private static String encode(HasPermDimObjResult result) {
        return JSON.toJSONString(new Object[]{result.hasAllDimObjPerm(), result.getHasPermDimObjs()});
    }

    private static HasPermDimObjResult decode(String value) {
        List<Object> parts = JSON.parseArray(value);
        return new HasPermDimObjResultImpl((Boolean) parts.get(0), JSON.parseArray(JSON.toJSONString(parts.get(1)), Long.class));
    }
}
