/*
 * Carries a user id, app id, entity number and a useCache flag, set through the four-argument
 * constructor or setters, with no checks.
 */
package kd.bos.permission.model.perm.req;

/** Query of the business apps a user may use. */
public class GetPermLevelHashReq {
    /**
     * A Long, so it may be null.
     */
    private Long userId;
    private String appId;
    private String entityNum;
    /**
     * A primitive boolean, so the no-argument constructor leaves it false.
     */
    private boolean useCache;

    public GetPermLevelHashReq() {
    }

    /**
     * appId and entityNum are both Strings, so swapping them compiles without error.
     */
    public GetPermLevelHashReq(Long userId, String appId, String entityNum, boolean useCache) {
        this.userId = userId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.useCache = useCache;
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

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
}
