/*
 * Holds one property data rule assignment keyed by app, entity number, property key, referenced
 * property entity and rule id, with the rule name for display only. The getEntityId and
 * setEntityId pair aliases entityNumber, as in NewDrPerm. The subclass DimNewDrPrPerm inherits
 * this equality.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A data rule on a base data property (propKey referring to propEntNum) of an app entity. */
public class NewDrPrPerm implements Serializable {
    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntNum;
    private Long dataRuleId;
    private String dataRuleName;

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

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    /** The entity id of the permission tables is the entity number. */
    public String getEntityId() {
        return entityNumber;
    }

    /**
     * Writes entityNumber, so a later setEntityNumber call overwrites this value, and the other
     * way round.
     */
    public void setEntityId(String entityId) {
        this.entityNumber = entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewDrPrPerm)) {
            return false;
        }
        NewDrPrPerm that = (NewDrPrPerm) o;
        // All five key fields must match; the same property key pointing at two different entities
        // gives unequal objects, and the rule name is ignored.
        return Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber) &&
                Objects.equals(propKey, that.propKey) && Objects.equals(propEntNum, that.propEntNum) &&
                Objects.equals(dataRuleId, that.dataRuleId);
    }

    @Override
    public int hashCode() {
        // The hashed fields mirror equals exactly, so equal objects share a bucket.
        return Objects.hash(appId, entityNumber, propKey, propEntNum, dataRuleId);
    }
}
