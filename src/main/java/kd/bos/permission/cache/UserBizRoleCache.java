package kd.bos.permission.cache;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** The business roles of users, assigned to them or to their user groups; cached per user. */
public class UserBizRoleCache {

    public static List<Long> getUserBizRoles(Long userId) {
        String key = "bizroleids_" + userId;
        String cached = CacheMrg.getCache(CacheMrg.getType4UserRole(), key);
        if (cached != null) {
            return JSON.parseArray(cached, Long.class);
        }
        List<Long> bizRoleIds = BizRoleService.getBizRolesByUserID(userId);
        CacheMrg.putCache(CacheMrg.getType4UserRole(), key, JSON.toJSONString(bizRoleIds));
        return bizRoleIds;
    }
}
