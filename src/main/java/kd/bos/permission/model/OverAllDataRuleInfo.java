/*
 * Pairs one entity number with one data rule id as a plain bean; both fields start null and are
 * set unchecked.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/** The overall data rule of a user for one entity. */
public class OverAllDataRuleInfo implements Serializable {
    private String entityNum;
    private Long dataRuleId;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
