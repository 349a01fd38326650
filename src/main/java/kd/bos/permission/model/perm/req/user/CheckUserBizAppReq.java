/*
 * Holds the user id and app id of one check. It can be built empty and filled by setters, or built
 * in one step.
 */
package kd.bos.permission.model.perm.req.user;

/** Whether a user may use a business app. */
public class CheckUserBizAppReq {
    private Long userId;
    private String appId;

    /**
     * Leaves both fields null.
     */
    public CheckUserBizAppReq() {
    }

    public CheckUserBizAppReq(Long userId, String appId) {
        this.userId = userId;
        this.appId = appId;
    }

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
}
