/*
 * Pairs an entity and app with the entity and app used for its permission check, as four strings
 * stored unchecked.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/** Maps an entity of an app to the entity (and app) whose permission is checked for it. */
public class SaveEntityMapInfo implements Serializable {
    private String entityNum;
    private String appId;
    /**
     * Kept apart from entityNum so the entity saved and the entity checked can differ; both are
     * null until set.
     */
    private String checkPermEntityNum;
    private String checkPermAppId;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCheckPermEntityNum() {
        return checkPermEntityNum;
    }

    public void setCheckPermEntityNum(String checkPermEntityNum) {
        this.checkPermEntityNum = checkPermEntityNum;
    }

    public String getCheckPermAppId() {
        return checkPermAppId;
    }

    public void setCheckPermAppId(String checkPermAppId) {
        this.checkPermAppId = checkPermAppId;
    }
}
