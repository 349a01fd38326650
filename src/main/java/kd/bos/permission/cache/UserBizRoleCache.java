package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The business roles of users, assigned to them or to their user groups; cached per user. */
public class UserBizRoleCache {
    private static final String BIZ_ROLES = "SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = ?"
            + " UNION SELECT g.fbizroleid FROM t_sec_usergroupstaff s JOIN t_perm_usrgrpbizrole g ON g.fusrgrpid = s.fusergroupid"
            + " WHERE s.fuserid = ?";

    public static List<Long> getUserBizRoles(Long userId) {
        String key = "bizroleids_" + userId;
        String cached = CacheMrg.getCache(CacheMrg.getType4UserRole(), key);
        if (cached != null) {
            return JSON.parseArray(cached, Long.class);
        }
        List<Long> bizRoleIds = DB.query(DBRoute.permission, BIZ_ROLES, new Object[]{userId, userId}, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        CacheMrg.putCache(CacheMrg.getType4UserRole(), key, JSON.toJSONString(bizRoleIds));
        return bizRoleIds;
    }
}
