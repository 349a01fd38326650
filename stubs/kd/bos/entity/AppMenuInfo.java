// Stand-in for the host platform: a menu of an app (t_meta_appmenu).
package kd.bos.entity;

public class AppMenuInfo {
    private final String id;
    private final String appId;
    private final String formId;

    public AppMenuInfo(String id, String appId, String formId) {
        this.id = id;
        this.appId = appId;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    /** The number of the menu's app. */
    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }
}
