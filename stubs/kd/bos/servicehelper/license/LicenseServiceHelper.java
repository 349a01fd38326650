// Stand-in for the host platform: the licence service. No licence is held here, so every request is refused.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseServiceHelper {
    private static final Log log = LogFactory.getLog(LicenseServiceHelper.class);

    /** Adds the user to the licence groups of the app id -> entity numbers; refused (false). */
    public static boolean addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appEntities) {
        log.info("Licence refused: user {} for {}", userId, appEntities);
        return false;
    }

    /** Adds the users to the licence groups of the app id -> entity numbers; refused (false). */
    public static boolean addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntities) {
        return false;
    }

    /** Adds a new user to the default licence group; refused (false). */
    public static boolean addUser2LicGroupDif(Long userId) {
        return false;
    }
}
