package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/** The apps an admin manages: with needAdminAppRange false he manages all apps, otherwise only appIds. */
public class AdminAppResult implements Serializable {
    private boolean needAdminAppRange;
    private List<String> appIds;

    public AdminAppResult(boolean needAdminAppRange, List<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }
}
