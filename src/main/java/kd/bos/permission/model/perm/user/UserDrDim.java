/*
 * Serializable, read-only record of one user's data rule on a permission item and dimension
 * object, holding the rule's id and name before and after a change, keyed for equality by user,
 * app, entity, permission item and dimension.
 */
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

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public Long getPreDataRuleId() {
        return preDataRuleId;
    }

    public String getPreDataRuleName() {
        return preDataRuleName;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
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
        // The sub-organization flag and the before and after rule ids and names are left out, so
        // two records for the same user, app, entity, item and dimension object are equal even
        // when their rules differ, and a hash set keeps one per key; hashCode below hashes exactly
        // the same six fields.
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
