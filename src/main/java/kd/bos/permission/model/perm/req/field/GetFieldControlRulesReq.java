/*
 * Holds the four inputs of one field control rule lookup: user, app, entity and dimension object.
 * Each field is a boxed type, so an unset one stays null rather than zero.
 */
package kd.bos.permission.model.perm.req.field;

/** Field control rule of a user on an entity for one dimension object. */
public class GetFieldControlRulesReq {
    private Long userId;
    private String appId;
    private String entNum;
    /**
     * Id of the one dimension object the rule is read for.
     */
    private Long dimId;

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

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }
}
