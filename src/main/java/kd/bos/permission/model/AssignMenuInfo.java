/*
 * Holds menus per app id. The map is stored and returned by reference, not copied, and is null
 * until set.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/** Menus by app id. */
public class AssignMenuInfo implements Serializable {
    private Map<String, Set<String>> appMenuMap;

    public Map<String, Set<String>> getAppMenuMap() {
        return appMenuMap;
    }

    public void setAppMenuMap(Map<String, Set<String>> appMenuMap) {
        this.appMenuMap = appMenuMap;
    }
}
