/*
 * Serializable, read-only record of one user's property data rule on a dimension object, with the
 * rule's id and name before and after a change; equality identifies it by user, app, entity,
 * property key, property entity and dimension.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Objects;

/** A property data rule of a user on a dimension object, before and after a change. */
public class UserDrPrDim implements Serializable {
    private Long userId;
    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntNum;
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

    public String getPropKey() {
        return propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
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
        if (!(o instanceof UserDrPrDim)) {
            return false;
        }
        UserDrPrDim that = (UserDrPrDim) o;
        // Equality covers the seven identifying fields and ignores the sub-organization flag and
        // the before and after rule ids and names, so a changed rule on the same property and
        // dimension object compares equal to the unchanged one; a hash set keeps the first it
        // receives, and hashCode below hashes the same seven fields.
        return Objects.equals(userId, that.userId) && Objects.equals(appId, that.appId) &&
                Objects.equals(entityNumber, that.entityNumber) && Objects.equals(propKey, that.propKey) &&
                Objects.equals(propEntNum, that.propEntNum) && Objects.equals(dimType, that.dimType) &&
                Objects.equals(dimId, that.dimId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, appId, entityNumber, propKey, propEntNum, dimType, dimId);
    }
}
