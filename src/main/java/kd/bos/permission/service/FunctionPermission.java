package kd.bos.permission.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Function permissions: the grants a user holds through common roles (his own and his user
 * groups'), direct grants and business roles, and his shields. A grant row is {kind ("G" grant, "S"
 * shield), app, entity, permission item, dimension type, dimension object, "1" with its
 * subordinates, start, end (epoch milliseconds or empty)}.
 */
public class FunctionPermission {
    private static final String ROLE_GRANTS = "SELECT 'G' kind, d.fappid, d.fentitynum, d.fitemid, ur.fdimtype, ur.forgid,"
            + " ur.fisincludesuborg, ur.fstarttime, ur.fendtime"
            + " FROM t_perm_userrole ur JOIN t_perm_role r ON r.fid = ur.froleid AND r.fenable = '1'"
            + " JOIN t_perm_rolepermdetial d ON d.froleid = ur.froleid WHERE ur.fuserid = ?"
            + " UNION ALL SELECT 'G', d.fappid, d.fentitynum, d.fitemid, ur.fdimtype, ur.forgid, ur.fisincludesuborg, ur.fstarttime, ur.fendtime"
            + " FROM t_sec_usergroupstaff s JOIN t_perm_usrgrprole ur ON ur.fusrgrpid = s.fusergroupid"
            + " JOIN t_perm_role r ON r.fid = ur.froleid AND r.fenable = '1'"
            + " JOIN t_perm_rolepermdetial d ON d.froleid = ur.froleid WHERE s.fuserid = ?";
    private static final String DIRECT_GRANTS = "SELECT 'G' kind, fbizappid, fentitytypeid, fpermitemid, fdimtype, fdimid, fincludesub,"
            + " CAST(NULL AS TIMESTAMP), CAST(NULL AS TIMESTAMP) FROM t_perm_userpermdetail WHERE fuserid = ?"
            + " UNION ALL SELECT 'S', fbizappid, fentitytypeid, fpermitemid, fdimtype, forgid, fincludesub, NULL, NULL"
            + " FROM t_perm_disfunperm WHERE fuserid = ?";
    /** The items of a business role (of its enabled common roles and its own, less its shielded ones) on its dimension objects. */
    private static final String BIZROLE_GRANTS = "SELECT 'G' kind, i.fappid, i.fentitynum, i.fitemid, o.fdimtype, o.forgid, o.fisincludesuborg, ub.fstarttime, ub.fendtime"
            + " FROM (SELECT fbizroleid, fstarttime, fendtime FROM t_perm_userbizrole WHERE fuserid = ?"
            + " UNION ALL SELECT g.fbizroleid, g.fstarttime, g.fendtime FROM t_sec_usergroupstaff s"
            + " JOIN t_perm_usrgrpbizrole g ON g.fusrgrpid = s.fusergroupid WHERE s.fuserid = ?) ub"
            + " JOIN t_perm_bizrole b ON b.fid = ub.fbizroleid AND b.fenable = '1'"
            + " JOIN t_perm_bizroleorg o ON o.fid = ub.fbizroleid"
            + " JOIN (SELECT c.fid bizroleid, d.fappid, d.fentitynum, d.fitemid FROM t_perm_bizrolecomrole c"
            + " JOIN t_perm_role r ON r.fid = c.froleid AND r.fenable = '1' JOIN t_perm_rolepermdetial d ON d.froleid = c.froleid"
            + " WHERE c.fenable = '1' UNION SELECT fid, fbizappid, fentitytypeid, fpermitemid FROM t_perm_bizroleperm) i"
            + " ON i.bizroleid = ub.fbizroleid WHERE NOT EXISTS (SELECT 1 FROM t_perm_bizroledisperm x WHERE x.fid = ub.fbizroleid"
            + " AND x.fbizappid = i.fappid AND x.fentitytypeid = i.fentitynum AND x.fpermitemid = i.fitemid)";
    private static final String APP_USERS = "SELECT ur.fuserid FROM t_perm_userrole ur JOIN t_perm_rolepermdetial d ON d.froleid = ur.froleid WHERE d.fappid = ?"
            + " UNION SELECT s.fuserid FROM t_sec_usergroupstaff s JOIN t_perm_usrgrprole g ON g.fusrgrpid = s.fusergroupid"
            + " JOIN t_perm_rolepermdetial d ON d.froleid = g.froleid WHERE d.fappid = ?"
            + " UNION SELECT fuserid FROM t_perm_userpermdetail WHERE fbizappid = ?"
            + " UNION SELECT ub.fuserid FROM t_perm_userbizrole ub JOIN t_perm_bizrolecomrole c ON c.fid = ub.fbizroleid"
            + " JOIN t_perm_rolepermdetial d ON d.froleid = c.froleid WHERE d.fappid = ?"
            + " UNION SELECT ub.fuserid FROM t_perm_userbizrole ub JOIN t_perm_bizroleperm p ON p.fid = ub.fbizroleid WHERE p.fbizappid = ?"
            + " UNION SELECT s.fuserid FROM t_sec_usergroupstaff s JOIN t_perm_usrgrpbizrole g ON g.fusrgrpid = s.fusergroupid"
            + " JOIN t_perm_bizrolecomrole c ON c.fid = g.fbizroleid JOIN t_perm_rolepermdetial d ON d.froleid = c.froleid WHERE d.fappid = ?"
            + " UNION SELECT s.fuserid FROM t_sec_usergroupstaff s JOIN t_perm_usrgrpbizrole g ON g.fusrgrpid = s.fusergroupid"
            + " JOIN t_perm_bizroleperm p ON p.fid = g.fbizroleid WHERE p.fbizappid = ?"
            + " UNION SELECT fuserid FROM t_perm_superuser";

    /** 1 when the user holds the item on the dimension object (any object for DIM_NULL or object 0), else 0. */
    public static int check(Long userId, String orgViewType, String dimType, Long dimObjId, String appId, String entityNum,
            String permItemId) {
        HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgViewType,
                StringUtils.isNotEmpty(orgViewType), appId, entityNum, permItemId);
        if (result.hasAllDimObjPerm()) {
            return 1;
        }
        boolean anyObj = "DIM_NULL".equals(dimType) || dimObjId == null || dimObjId == 0L;
        return (anyObj ? !result.getHasPermDimObjs().isEmpty() : result.getHasPermDimObjs().contains(dimObjId)) ? 1 : 0;
    }

    public static HasPermDimObjResult getAllPermDimObjs(long userId, String dimType, String appId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, null, false, appId, entityNum, permItemId);
    }

    /** The orgs the user holds the item on, through the permission service (admins and every check app included). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return PermissionServiceImplFactory.getImpl(null).getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** As getAllPermOrgs, with "all orgs" spelt out as the orgs of the entity's org view. */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        if (!result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        String view = PermCommonUtil.getPermOrgViewScheme(entityNum);
        return OrgUnitServiceHelper.getAllOrg(StringUtils.isEmpty(view) ? "15" : view);
    }

    /** JSON object app id -> entity numbers on which the user holds a permission item in force. */
    public static String getUsableEntitiesInfo(Long userId) {
        Map<String, Set<String>> appEntities = new TreeMap<>();
        getUsableGrants(userId).forEach(grant -> appEntities.computeIfAbsent(grant[1], k -> new TreeSet<>()).add(grant[2]));
        return JSON.toJSONString(appEntities);
    }

    public static String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        return getUsableEntitiesInfo(req.getUserId());
    }

    /** Users granted anything in the app (by role, user group, direct grant or business role), and the super users. */
    public static Set<Long> getAppUser(String appId) {
        return DB.query(DBRoute.permission, APP_USERS, new Object[]{appId, appId, appId, appId, appId, appId, appId}, rs -> {
            Set<Long> userIds = new HashSet<>();
            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }
            return userIds;
        });
    }

    /** Every grant and shield row of the user, read through the caches of the three grant sources. */
    public static List<String[]> getGrants(long userId) {
        List<String[]> grants = new ArrayList<>();
        for (String[] source : new String[][]{{CacheMrg.getType4CommRoleFunPermService(), ROLE_GRANTS},
                {CacheMrg.getType4UserDirectFunPermService(), DIRECT_GRANTS}, {CacheMrg.getType4BizRoleFunPermService(), BIZROLE_GRANTS}}) {
            String key = String.valueOf(userId);
            String cached = CacheMrg.getCache(source[0], key);
            List<String> rows = cached == null ? DB.query(DBRoute.permission, source[1], new Object[]{userId, userId}, rs -> {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= 9; i++) {
                        Object v = rs.getObject(i);
                        String s = v instanceof Timestamp ? String.valueOf(((Timestamp) v).getTime()) : v == null ? "" : v.toString().trim();
                        row.append(i == 1 ? "" : "|").append(s);
                    }
                    list.add(row.toString());
                }
                return list;
            }) : JSON.parseArray(cached, String.class);
            if (cached == null) {
                CacheMrg.putCache(source[0], key, JSON.toJSONString(rows));
            }
            rows.forEach(r -> grants.add(r.split("\\|", -1)));
        }
        return grants;
    }

    /** The user's grant rows in force that no shield of the same item on the same dimension object covers (with its subordinates, if the grant has them). */
    public static List<String[]> getUsableGrants(long userId) {
        List<String[]> grants = getGrants(userId);
        Map<String, Boolean> shields = new HashMap<>();
        for (String[] grant : grants) {
            if ("S".equals(grant[0])) {
                shields.merge(itemOnObject(grant), "1".equals(grant[6]), Boolean::logicalOr);
            }
        }
        List<String[]> usable = new ArrayList<>();
        for (String[] grant : grants) {
            Boolean shieldWithSubs = shields.get(itemOnObject(grant));
            if ("G".equals(grant[0]) && isInForce(grant) && (null == shieldWithSubs || !shieldWithSubs && "1".equals(grant[6]))) {
                usable.add(grant);
            }
        }
        return usable;
    }

    /** The row's app, entity, permission item, dimension type and dimension object, joined by "|". */
    private static String itemOnObject(String[] grant) {
        return String.join("|", grant[1], grant[2], grant[3], grant[4], grant[5]);
    }

    /** Whether a grant of the user has a start or end that counts, so that what his grants give holds only for now. */
    public static boolean hasTimedGrant(long userId) {
        return PermCommonUtil.isEnableValidateTime() && getGrants(userId).stream().anyMatch(grant -> !grant[7].isEmpty() || !grant[8].isEmpty());
    }

    /** Whether the grant row is in force now; its start and end count only when validity control is on. */
    public static boolean isInForce(String[] grant) {
        if (grant[7].isEmpty() && grant[8].isEmpty() || !PermCommonUtil.isEnableValidateTime()) {
            return true;
        }
        long now = System.currentTimeMillis();
        return (grant[7].isEmpty() || Long.parseLong(grant[7]) <= now) && (grant[8].isEmpty() || now <= Long.parseLong(grant[8]));
    }
}
