// Stand-in for the host platform: the permission helper, handing every call on to the registered PermissionService.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.service.ServiceFactory;

public class PermissionServiceHelper {

    private static PermissionService service() {
        return ServiceFactory.getService(PermissionService.class);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return service().checkPermission(userId, appId, entityNum, permItemId);
    }

    public static boolean isSuperUser(long userId) {
        return service().isSuperUser(userId);
    }

    public static boolean hasBindingFunctionPerm(String formNum, String permItemId) {
        return service().hasBindingFunctionPerm(formNum, permItemId);
    }

    public static boolean isAdminUser(long userId) {
        return service().isAdminUser(userId);
    }

    public static boolean isAdminUser(long userId, String type) {
        return service().isAdminUser(userId, type);
    }

    public static AdminType getAdminType(long userId) {
        return service().getAdminType(userId);
    }

    public static boolean hasEnableOldAdmin() {
        return service().hasEnableOldAdmin();
    }

    public static boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo) {
        return service().roleAssignDataRules(roleId, dataRulesInfo, assignProp, processInfo);
    }

    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        return service().getCheckPermAllUserAppEntMap();
    }

    public static boolean clearAllCache() {
        return service().clearAllCache();
    }

    public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return service().newRole(roleInfo, processInfo);
    }

    public static boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return service().modifyRole(roleInfo, processInfo);
    }

    public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        return service().deleteRole(roleInfo, processInfo);
    }

    public static RoleInfo[] queryRoles(QFilter q) {
        return service().queryRoles(q);
    }

    public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
            StringBuilder processInfo) {
        return service().roleAssignFuncPerm(roleId, appEntityPermItemMap, addOrRemove, processInfo);
    }
}
