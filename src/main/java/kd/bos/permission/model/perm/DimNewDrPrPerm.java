/*
 * Adds to the property data rule log line the cloud and dimension it was assigned on, an operation
 * description, a change type with its text, and the rule id and name before and after the change.
 * Equality is inherited from NewDrPrPerm, so only app, entity, property key, property entity and
 * rule id count. Log lines that differ only in dimension, change type or the before and after
 * values are equal and keep one slot in a set.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.bos.permission.enums.EnumsDataChangeType;

/** Permission log line of a property data rule assigned on a dimension object. */
public class DimNewDrPrPerm extends NewDrPrPerm implements Serializable {
    private String cloudId;
    private Long dimId;
    /**
     * A String flag, matching DimNewDrPerm rather than a Boolean.
     */
    private String includesuborg;
    private String dimType;
    private String opDesc;
    /**
     * Set independently of dataChangeTypeDesc; the two are not kept in agreement here.
     */
    private EnumsDataChangeType dataChangeType;
    private String dataChangeTypeDesc;
    /**
     * Both pairs are plain fields that may stay null; an id and its name are not checked against
     * each other.
     */
    private Long preDataRuleId;
    private String preDataRuleName;
    private Long afterDataRuleId;
    private String afterDataRuleName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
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
}
