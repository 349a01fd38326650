package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/** Upgrade: whoever holds permission items on an entity in an app gets the same items on another entity in another app. */
public class AppendPermByAppEntNumMapAuthorizeUtil {
    /** Rows {old app, old entity, new app, new entity}. */
    public static PermResult upgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo, r -> new String[]{
            AppendPermItemAuthUpgradeUtil.str(r[0]), AppendPermItemAuthUpgradeUtil.str(r[1]), null,
            AppendPermItemAuthUpgradeUtil.str(r[2]), AppendPermItemAuthUpgradeUtil.str(r[3]), null});
    }
}
