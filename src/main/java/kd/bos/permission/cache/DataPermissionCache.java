package kd.bos.permission.cache;

import com.alibaba.fastjson.TypeReference;

/** The data permission of users: the rules of the view permission item, cached by user, app and entity. */
public class DataPermissionCache {
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static DataRuleCache.UserRules getViewRules(long userId, String appId, String entityNum) {
        return DataRuleCache.cached(userId, CacheMrg.getType4DataPerm(), userId + "|" + appId + "|" + entityNum, new TypeReference<DataRuleCache.UserRules>() {
        }, () -> DataRuleCache.loadRules(userId, appId, entityNum, VIEW_PERM_ITEM, null));
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4DataPerm());
    }
}
