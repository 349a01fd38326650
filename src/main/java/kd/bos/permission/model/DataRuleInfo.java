/*
 * Holds one data rule of an entity as a plain bean; setters store values unchecked and all fields
 * start null.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/** A data rule of an entity; dataRule is its filter condition as stored. */
public class DataRuleInfo implements Serializable {
    private Long id;
    private String number;
    private String name;
    /**
     * appId and entityNum together name the entity this rule applies to.
     */
    private String appId;
    private String entityNum;
    /**
     * The condition is kept as the stored string; nothing here parses or validates it.
     */
    private String dataRule;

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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getDataRule() {
        return dataRule;
    }

    public void setDataRule(String dataRule) {
        this.dataRule = dataRule;
    }
}
