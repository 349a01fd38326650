/*
 * Holds one named rule set and its rules as a plain bean. The DataRuleInfo list is stored and
 * returned by reference, so edits made through the getter change this object.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.List;

/** A set of data rules (one per entity) as assigned to a user or role, under an org view scheme and resource type. */
public class DataRulesInfo implements Serializable {
    private Long id;
    private String number;
    private String name;
    /**
     * Boxed id of the org view scheme; null when not set.
     */
    private Long viewSchemeId;
    /**
     * Free text; no allowed values are checked here.
     */
    private String resourceType;
    /**
     * Null until set, so readers should expect null as well as an empty list.
     */
    private List<DataRuleInfo> dataRuleList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getViewSchemeId() {
        return viewSchemeId;
    }

    public void setViewSchemeId(Long viewSchemeId) {
        this.viewSchemeId = viewSchemeId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public List<DataRuleInfo> getDataRuleList() {
        return dataRuleList;
    }

    public void setDataRuleList(List<DataRuleInfo> dataRuleList) {
        this.dataRuleList = dataRuleList;
    }
}
