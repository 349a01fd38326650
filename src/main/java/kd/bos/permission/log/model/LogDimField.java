/*
 * Plain serializable holder for one changed field-permission row in the permission log. It holds
 * the cloud, app, entity and field, the control mode, the dimension the row applies to, and how
 * the row changed. It has only getters and setters and checks nothing.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

import kd.bos.permission.enums.EnumsDataChangeType;

/** One changed field permission row, as written into the permission log. */
public class LogDimField implements Serializable {
    private String cloudId;
    private String appId;
    private String entityId;
    private String fieldName;
    /**
     * The control mode is a free string; no allowed values are checked here.
     */
    private String controlMode;
    private Long dimId;
    /**
     * includesuborg and dimType are strings here, as in LogDimDis.
     */
    private String includesuborg;
    private String dimType;
    private String opDesc;
    /**
     * Java serialises enum fields by constant name, so renaming ADD, DEL or UPDATE breaks reading
     * copies that were serialised earlier.
     */
    private EnumsDataChangeType dataChangeType;
    /**
     * Not derived from dataChangeType here; a caller has to set both fields to keep them
     * consistent.
     */
    private String dataChangeTypeDesc;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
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

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public String getDataChangeTypeDesc() {
        return dataChangeTypeDesc;
    }

    public void setDataChangeTypeDesc(String dataChangeTypeDesc) {
        this.dataChangeTypeDesc = dataChangeTypeDesc;
    }
}
