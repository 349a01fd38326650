// Stand-in for the host platform: the run mode's blacklists, from the settings kd.runmode.cloudBlackList / kd.runmode.appBlackList (comma lists of ids).
package kd.bos.servicehelper.runmode;

import java.util.Arrays;
import java.util.stream.Collectors;

public class RunModeServiceHelper {
    /** The blacklisted cloud ids as an SQL list ('a','b'); empty when none. */
    public static String getCloudIdsFromBlackList() {
        return quoted(System.getProperty("kd.runmode.cloudBlackList", ""));
    }

    /** The blacklisted app ids as an SQL list ('a','b'); empty when none. */
    public static String getAppIdFromBlacklist() {
        return quoted(System.getProperty("kd.runmode.appBlackList", ""));
    }

    private static String quoted(String ids) {
        return Arrays.stream(ids.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(s -> "'" + s.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
    }
}
