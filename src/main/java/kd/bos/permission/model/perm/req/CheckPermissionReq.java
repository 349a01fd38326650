/*
 * Holds the five inputs of one function-permission check: a Long user id and four Strings, set
 * through the constructor or setters, with no checks.
 */
package kd.bos.permission.model.perm.req;

/** Function permission check of one user on one permission item of an entity. */
public class CheckPermissionReq {
    private Long userId;
    private String orgViewType;
    private String appId;
    private String entityNum;
    private String permItemId;

    /**
     * Leaves every field null, to be filled through setters.
     */
    public CheckPermissionReq() {
    }

    /**
     * Arguments follow field order. The four String arguments share one type, so passing them out
     * of order still compiles and silently checks the wrong item.
     */
    public CheckPermissionReq(Long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.orgViewType = orgViewType;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
