/*
 * Plain serializable holder for one disabled function-permission row of a user. It holds the user,
 * the app, entity and permission item, and the dimension the row applies to. There are only
 * getters and setters, with no checks, and every field may be null.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/** One changed disabled (shielded) function permission row of a user, as written into the permission log. */
public class LogDimDis implements Serializable {
    private Long userId;
    private String appId;
    private String entityId;
    /**
     * Kept as a string id, unlike userId and dimId, which are Long.
     */
    private String permItemId;
    private Long dimId;
    /**
     * includesuborg and dimType are free strings; no set of allowed values is enforced here.
     */
    private String includesuborg;
    private String dimType;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }
}
