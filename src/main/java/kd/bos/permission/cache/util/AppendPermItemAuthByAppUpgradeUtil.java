package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/** Upgrade within one app: whoever holds a permission item on an entity of the app gets another item (or entity) of it. */
public class AppendPermItemAuthByAppUpgradeUtil {
    /** Rows {app, old entity, old item, new entity, new item}. */
    public static PermResult upgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, pProcessInfo, r -> new String[]{
            AppendPermItemAuthUpgradeUtil.str(r[0]), AppendPermItemAuthUpgradeUtil.str(r[1]), AppendPermItemAuthUpgradeUtil.str(r[2]),
            AppendPermItemAuthUpgradeUtil.str(r[0]), AppendPermItemAuthUpgradeUtil.str(r[3]), AppendPermItemAuthUpgradeUtil.str(r[4])});
    }
}
