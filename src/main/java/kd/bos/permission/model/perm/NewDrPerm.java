/*
 * Holds one data rule assignment keyed by app, entity number, permission item and rule id, with
 * the rule name for display. getEntityId and setEntityId are aliases that read and write the same
 * entityNumber field, so each pair of accessors sees the other's value. Subclasses such as
 * DimNewDrPerm inherit this equality.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A data rule on a permission item of an app entity; a changed rule shows as one removed and one added entry. */
public class NewDrPerm implements Serializable {
    private String appId;
    private String entityNumber;
    private String permItemId;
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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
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
        // No separate field backs this; after setEntityId("x"), getEntityNumber() returns "x".
        return entityNumber;
    }

    public void setEntityId(String entityId) {
        this.entityNumber = entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewDrPerm)) {
            return false;
        }
        NewDrPerm that = (NewDrPerm) o;
        // The rule name is left out, so renaming the same rule id keeps the object equal, while a
        // different rule id on the same item makes it unequal.
        return Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber) &&
                Objects.equals(permItemId, that.permItemId) && Objects.equals(dataRuleId, that.dataRuleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, permItemId, dataRuleId);
    }
}
