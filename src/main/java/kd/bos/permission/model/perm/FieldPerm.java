/*
 * Describes the control mode of one field within an app entity, with display names for the app,
 * entity, field and mode kept alongside. Equality takes app id, entity number, field name and
 * control mode; the names, comment and mode description are ignored. Because controlMode is part
 * of the key, the same field under two modes gives two distinct elements in a set.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A field permission: control mode of a field of an app entity ("0" no control, "10" no view, else no edit). */
public class FieldPerm implements Serializable {
    private String appId;
    private String appName;
    private String entityNumber;
    private String entityName;
    private String fieldName;
    private String fieldComment;
    /**
     * Compared as a plain String, so "10" and "010" differ; this class does not map it to
     * controlModeDesc.
     */
    private String controlMode;
    private String controlModeDesc;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getControlModeDesc() {
        return controlModeDesc;
    }

    public void setControlModeDesc(String controlModeDesc) {
        this.controlModeDesc = controlModeDesc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldPerm)) {
            return false;
        }
        FieldPerm that = (FieldPerm) o;
        // Field "name" of entity "e" in app "a" with mode "0" and the same field with mode "10"
        // are unequal, so a set can hold both.
        return Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber) &&
                Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals; a field added to one must be added to the other.
        return Objects.hash(appId, entityNumber, fieldName, controlMode);
    }
}
