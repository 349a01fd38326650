package kd.bos.permission.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.util.StringUtils;

/** The app menus a user is directly granted (t_perm_userpermdetail), by app id. */
public class UserDirectAssignPermQuery {

    /** The menus whose form's entity is directly granted to the user in the menu's app. */
    public static UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        Set<String> granted = grantedAppEntities(userId);
        UserDirectAssginMenuInfo info = new UserDirectAssginMenuInfo();
        info.setUserId(userId);
        info.setAppMenuMap(menus((appEntity, entityNum) -> granted.contains(appEntity)));
        return info;
    }

    /** The menus whose form's entity binds function permissions and is not yet directly granted to the user in the app. */
    public static AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        Set<String> granted = grantedAppEntities(userId);
        AssignMenuInfo info = new AssignMenuInfo();
        info.setAppMenuMap(menus((appEntity, entityNum) -> !granted.contains(appEntity)
                && EntityMetadataCache.getEntityNumbers().contains(entityNum) && PermCommonUtil.hasBindingFunctionPerm(entityNum)));
        return info;
    }

    /** "app id|entity" of the user's direct grants. */
    private static Set<String> grantedAppEntities(Long userId) {
        return DB.query(DBRoute.permission, "SELECT fbizappid, fentitytypeid FROM t_perm_userpermdetail WHERE fuserid = ?",
                new Object[]{userId}, rs -> {
                    Set<String> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getString(1).trim() + "|" + rs.getString(2).trim());
                    }
                    return set;
                });
    }

    /** The ids of the menus with a form whose "app id|entity" and entity pass the test, by app id. */
    private static Map<String, Set<String>> menus(BiPredicate<String, String> test) {
        Map<String, Set<String>> map = new HashMap<>(8);
        for (Map.Entry<String, List<AppMenuInfo>> appMenus : AppMetadataCache.getAllAppMenus().entrySet()) {
            AppInfo app = AppHelper.getMetaAppInfo(appMenus.getKey());
            for (AppMenuInfo menu : null == app ? List.<AppMenuInfo>of() : appMenus.getValue()) {
                String entityNum = StringUtils.isEmpty(menu.getFormId()) ? null : FormMetadataCache.getFormConfig(menu.getFormId()).getEntityTypeId();
                if (null != entityNum && test.test(app.getId() + "|" + entityNum, entityNum)) {
                    map.computeIfAbsent(app.getId(), k -> new HashSet<>(8)).add(menu.getId());
                }
            }
        }
        return map;
    }
}
