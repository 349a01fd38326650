package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Objects;

/** A data rule of a user on a permission item and dimension object, before and after a change. */
public class UserDrDim implements Serializable {
    private Long userId;
    private String appId;
    private String entityNumber;
    private String permItemId;
    private String dimType;
    private Long dimId;
    private String includesuborg;
    private Long preDataRuleId;
    private String preDataRuleName;
    private Long afterDataRuleId;
    private String afterDataRuleName;

    public UserDrDim() {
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

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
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

    public Long getPreDataRuleId() {
        return preDataRuleId;
    }

    public void setPreDataRuleId(Long preDataRuleId) {
        this.preDataRuleId = preDataRuleId;
    }

    public String getPreDataRuleName() {
        return preDataRuleName;
    }

    public void setPreDataRuleName(String preDataRuleName) {
        this.preDataRuleName = preDataRuleName;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public void setAfterDataRuleId(Long afterDataRuleId) {
        this.afterDataRuleId = afterDataRuleId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
    }

    public void setAfterDataRuleName(String afterDataRuleName) {
        this.afterDataRuleName = afterDataRuleName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserDrDim)) {
            return false;
        }
        UserDrDim that = (UserDrDim) o;
        return Objects.equals(userId, that.userId) && Objects.equals(appId, that.appId) &&
                Objects.equals(entityNumber, that.entityNumber) &&
                Objects.equals(permItemId, that.permItemId) && Objects.equals(dimType, that.dimType) &&
                Objects.equals(dimId, that.dimId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, appId, entityNumber, permItemId, dimType, dimId);
    }
}
