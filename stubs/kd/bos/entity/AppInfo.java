// Stand-in for the host platform: the registration of an app (t_meta_bizapp).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final String id;
    private final String number;
    private final LocaleString name;
    private final String cloudId;
    private final String orgFunc;
    private final boolean allUserApp;

    public AppInfo(String id, String number, LocaleString name, String cloudId, String orgFunc, boolean allUserApp) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.cloudId = cloudId;
        this.orgFunc = orgFunc;
        this.allUserApp = allUserApp;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }

    /** The org function of the app's forms; blank when not set. */
    public String getOrgFunc() {
        return orgFunc;
    }

    /** An app every user may use (all-user app). */
    public boolean isAllUserApp() {
        return allUserApp;
    }
}
