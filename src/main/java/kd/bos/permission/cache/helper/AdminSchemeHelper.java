package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The enabled admin scheme (perm_adminscheme) and its admin types (perm_admintype): the admin tag
 * of a user and the function permissions of the virtual admin of a type.
 */
public class AdminSchemeHelper {

    /** The id of the enabled admin scheme, 0 when none is enabled. */
    public static Long getCurEnableSchemeId() {
        return PermCommonUtil.cunrrentAdminStrategy();
    }

    /**
     * The admin tag of each given user that is in an admin group of the enabled scheme: the number of
     * the admin type of his top-level group ("1", "2", "3", "10"), else "20" (org admin).
     */
    public static Map<Long, String> getUserAdminTagMap(Set<String> userIdSet) {
        Map<Long, String> map = new HashMap<>(8);
        Set<Long> userIds = userIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        try (DataSet ds = QueryServiceHelper.queryDataSet("AdminSchemeHelper.getUserAdminTagMap", "perm_useradmingroup",
                "user, usergroup.level, usergroup.admintype.number", new QFilter[]{new QFilter("user", "in", userIds),
                        new QFilter("usergroup.adminscheme", "=", getCurEnableSchemeId())}, null)) {
            for (Row row : ds) {
                Integer level = row.getInteger("usergroup.level");
                String typeNumber = row.getString("usergroup.admintype.number");
                if (null != level && level <= 1 && !StringUtils.isBlank(typeNumber)) {
                    map.put(row.getLong("user"), typeNumber.trim());
                } else {
                    map.putIfAbsent(row.getLong("user"), AdminType.ORG_ADMIN.getValue());
                }
            }
        }
        return map;
    }

    /**
     * What the virtual admin of the type may grant in the enabled scheme: all function permissions
     * (listed only when mustQueryFunpermSet) or those of the type's entries. An org admin uses the
     * super admin's type when the scheme has no type of its own for org admins.
     */
    public static AdmGrpHasPermResp getVirtualAdminPerm(AdminType adminType, boolean mustQueryFunpermSet) {
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        Set<AdmGrpFunperm> funpermSet = new HashSet<>(8);
        resp.setFunpermSet(funpermSet);
        DynamicObject type = getAdminTypeDyn(adminType);
        if (null == type) {
            return resp;
        }
        resp.setHasAllFunperm(type.getBoolean("allfunperm"));
        if (resp.isHasAllFunperm()) {
            if (mustQueryFunpermSet) {
                Map<String, Boolean> sysApps = new HashMap<>(16);
                for (PermItem item : PermItemHelper.getPlainPermItemList(new GetPlainPermItemListReq())) {
                    if (sysApps.computeIfAbsent(item.getAppId(), PermCommonUtil::isInSysCloud)) {
                        funpermSet.add(new AdmGrpFunperm(null, null, null, null, item.getAppId(), item.getAppNumber(),
                                item.getAppName(), item.getEntityNumber(), item.getEntityName(), item.getPermItemId(),
                                item.getPermItemNumber(), item.getPermItemName()));
                    }
                }
            }
            return resp;
        }
        for (DynamicObject row : type.getDynamicObjectCollection("entryentity")) {
            funpermSet.add(new AdmGrpFunperm(null, null, null, null, row.getString("app").trim(), null, null,
                    row.getString("entitynum").trim(), null, row.getString("permitem").trim(), null, null));
        }
        return resp;
    }

    /** The items of permItemSet the virtual admin of the type holds on the entity of the app. */
    public static Set<String> batchCheckVirtualAdminPerm(AdminType adminType, String appId, String entityNum,
            Set<String> permItemSet) {
        AdmGrpHasPermResp perm = getVirtualAdminPerm(adminType, false);
        if (perm.isHasAllFunperm()) {
            return new HashSet<>(permItemSet);
        }
        return perm.getFunpermSet().stream().filter(x -> Objects.equals(appId, x.getAppId())
                && Objects.equals(entityNum, x.getEntNum()) && permItemSet.contains(x.getPermItemId()))
                .map(AdmGrpFunperm::getPermItemId).collect(Collectors.toSet());
    }

    /** Whether the virtual admin of the type holds every item of permItemSet (any item when it is empty) on the entity. */
    public static boolean checkVirtualAdminPerm(AdminType adminType, String appId, String entityNum,
            Set<String> permItemSet) {
        AdmGrpHasPermResp perm = getVirtualAdminPerm(adminType, false);
        if (perm.isHasAllFunperm()) {
            return true;
        }
        Set<String> held = perm.getFunpermSet().stream()
                .filter(x -> Objects.equals(appId, x.getAppId()) && Objects.equals(entityNum, x.getEntNum()))
                .map(AdmGrpFunperm::getPermItemId).collect(Collectors.toSet());
        return permItemSet.isEmpty() ? !held.isEmpty() : held.containsAll(permItemSet);
    }

    /** The apps of the system cloud, with the apps of the admin domains when includeSpecificApp; ids or numbers. */
    public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
        Set<String> domainAppIds = new HashSet<>(8);
        if (includeSpecificApp) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("AdminSchemeHelper.queryAllSysApp", "perm_admindomain",
                    "entryentity.app", new QFilter[]{new QFilter("enable", "=", "1")}, null)) {
                for (Row row : ds) {
                    domainAppIds.add(row.getString("entryentity.app").trim());
                }
            }
        }
        return AppHelper.getAllAppIdNumberMap().entrySet().stream()
                .filter(x -> PermCommonUtil.isInSysCloud(x.getKey()) || domainAppIds.contains(x.getKey()))
                .map(x -> returnNum ? x.getValue() : x.getKey()).collect(Collectors.toList());
    }

    private static DynamicObject getAdminTypeDyn(AdminType adminType) {
        if (null == adminType) {
            return null;
        }
        DynamicObject[] types = BusinessDataServiceHelper.load("perm_admintype", "number, allfunperm, entryentity",
                new QFilter[]{new QFilter("adminscheme", "=", getCurEnableSchemeId()), new QFilter("number", "in",
                        new HashSet<>(List.of(adminType.getValue(), AdminType.SUPER_ADMIN.getValue())))});
        DynamicObject fallback = null;
        for (DynamicObject type : types) {
            String number = type.getString("number").trim();
            if (adminType.getValue().equals(number)) {
                return type;
            }
            fallback = AdminType.ORG_ADMIN == adminType ? type : fallback;
        }
        return fallback;
    }
}
