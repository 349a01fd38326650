/*
 * Carries one dimension id, the includeSub flag, app id, entity number, permission item id and a
 * description text, with no validation.
 */
package kd.bos.permission.model.perm.req;

/** One function permission on one dimension object. */
public class DimFuncPermReq {
    /**
     * A Long that may be null. No dimension type field sits beside it, unlike DimRoleReq.
     */
    private Long dimId;
    /**
     * A Boolean wrapper that may be null; unboxing it to boolean without a null test throws
     * NullPointerException.
     */
    private Boolean includeSub;
    private String appId;
    private String entityNumber;
    private String permItemId;
    /**
     * Free text with no format rule, and nothing in this class reads it.
     */
    private String fromTypeDesc;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
