/*
 * Describes one permission item together with the cloud, app and entity it belongs to, each by id,
 * name and number. Only the app id and number, the entity number and the item id and number form
 * the key. Cloud fields, entity id and every name are left out, so the same item reported under
 * two clouds or with a different entityId compares equal.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A permission item of an app and entity; identified by app, entity and item (by id and by number), names are not part of it. */
public class PermItem implements Serializable {
    /**
     * Cloud fields are plain data here and take no part in equality.
     */
    private String cloudId;
    private String cloudName;
    private String cloudNumber;
    private String appId;
    private String appName;
    private String appNumber;
    /**
     * Not part of equals, unlike entityNumber; two items that differ only here are equal.
     */
    private String entityId;
    private String entityName;
    private String entityNumber;
    private String permItemId;
    /**
     * Names are excluded from equality, so a renamed item still matches its earlier copy.
     */
    private String permItemName;
    private String permItemNumber;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermItem)) {
            return false;
        }
        PermItem that = (PermItem) o;
        // Both the id and the number of the app and of the item must match, so an item with id "1"
        // and number "a" differs from one with id "1" and number "b"; a null field matches only
        // null.
        return Objects.equals(appId, that.appId) && Objects.equals(appNumber, that.appNumber) &&
                Objects.equals(entityNumber, that.entityNumber) &&
                Objects.equals(permItemId, that.permItemId) &&
                Objects.equals(permItemNumber, that.permItemNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; adding a key field to one without the other breaks
        // hash-based lookup.
        return Objects.hash(appId, appNumber, entityNumber, permItemId, permItemNumber);
    }
}
