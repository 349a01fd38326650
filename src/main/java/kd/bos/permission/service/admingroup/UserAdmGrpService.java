package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The members of admin groups (perm_useradmingroup).
 */
public class UserAdmGrpService {

    private static final String PERM_USERADMINGROUP = "perm_useradmingroup";

    /** The groups of the users in the enabled admin scheme. */
    public static Set<Long> getAdmGrpIdSet(GetUserAdmGrpReq req) {
        Set<Long> result = new HashSet<>(8);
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
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserAdmGrpService.getAdmGrpUserIdSetMap", PERM_USERADMINGROUP,
                "usergroup, user", new QFilter[]{new QFilter("usergroup", "in", admGrpIdSet)}, null)) {
            for (Row row : ds) {
                map.computeIfAbsent(row.getLong("usergroup"), k -> new HashSet<>(8)).add(row.getLong("user"));
            }
        }
        if (includeOrgAddUser) {
            Map<Long, Set<AdmGrpOrgAddUser>> addUserMap = AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(
                    new GetAdmGrpOrgAddUserReq(null, admGrpIdSet, null, null, null, null));
            addUserMap.forEach((grpId, users) -> users.forEach(
                    x -> map.computeIfAbsent(grpId, k -> new HashSet<>(8)).add(x.getUserId())));
        }
        return map;
    }
}
