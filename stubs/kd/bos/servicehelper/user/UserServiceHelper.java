// Stand-in for the host platform: the user helper, handing on to the registered user service (IUserService).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.IUserService;
import kd.bos.service.ServiceFactory;

public class UserServiceHelper {
    private static IUserService service() {
        return ServiceFactory.getService(IUserService.class);
    }

    public static List<Long> getAllUserType(boolean includeDisable) {
        return service().getAllUserType(includeDisable);
    }

    public static String getUserDefaultPsw() {
        return service().getUserDefaultPsw();
    }

    public static Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable) {
        return service().getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable);
    }

    public static Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable, List<Long> inUserIds) {
        return service().getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable, inUserIds);
    }

    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        return service().getPosition(userIds);
    }

    /** Every department the user holds a position in. */
    public static List<Long> getAllDepartmentByUserId(long userId) {
        return service().getUserDepartments(List.of(userId), false, false).getOrDefault(userId, new ArrayList<>(0));
    }
}
