/*
 * Holds one common role: base fields, audit fields (creator, modifier and their times), and the
 * sets of function, field, data rule and admin group permissions to change. Jackson ignores
 * unknown JSON properties and maps the Boolean getters isEnable and isSystem to the properties
 * enable and system. Bean validation in the Add or Update group requires changeRangeSet to be
 * non-null. Equality and hash cover thirteen base fields and leave out the audit fields and every
 * set, so comparing two objects shows only whether the base info changed.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import javax.validation.constraints.NotNull;
import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.Update;

/** A common role (perm_role) with the contents to change; equal when the base info is equal. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComRole implements Serializable {
    /**
     * Ids here are Strings, unlike the Long ids of BusiRole and AdmGroup, so they compare as text.
     */
    private String id;
    private String number;
    private String name;
    private String type;
    private String bizDomainId;
    private String creatorId;
    /**
     * The setter keeps the caller's Date instance, which is mutable, so later changes to that
     * instance show here.
     */
    private Date createTime;
    private String modifierId;
    private Date modifyTime;
    private String status;
    /**
     * Boxed Boolean, so null is a third state apart from true and false, and equals treats it as
     * such.
     */
    private Boolean enable;
    private String groupId;
    private Boolean system;
    private String remark;
    private String dimTypeId;
    private String createAdminGrp;
    private String useScope;
    /**
     * NotNull rejects only null, so an empty set passes. The check runs only when validation is
     * invoked with Add or Update.
     */
    @NotNull(message = "changeRangeSet is required", groups = {Add.class, Update.class})
    private Set<String> changeRangeSet;
    /**
     * These permission sets carry no validation and may stay null; equals and hashCode ignore
     * them.
     */
    private Set<PermItem> funcPermSet;
    private Set<FieldPerm> fieldPermSet;
    private Set<NewDrPerm> newDrPermSet;
    private Set<NewDrPrPerm> newDrPrPermSet;
    private Set<ComRoleAdminGrp> comRoleAdminGrpSet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(String bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Jackson auto-detects is-prefixed getters only for a primitive boolean, so this Boolean
     * getter needs the annotation to be written as enable.
     */
    @JsonProperty("enable")
    public Boolean isEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Same reason as isEnable: the annotation makes this Boolean getter serialize as system.
     */
    @JsonProperty("system")
    public Boolean isSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public Set<String> getChangeRangeSet() {
        return changeRangeSet;
    }

    public void setChangeRangeSet(Set<String> changeRangeSet) {
        this.changeRangeSet = changeRangeSet;
    }

    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }

    public Set<NewDrPerm> getNewDrPermSet() {
        return newDrPermSet;
    }

    public void setNewDrPermSet(Set<NewDrPerm> newDrPermSet) {
        this.newDrPermSet = newDrPermSet;
    }

    public Set<NewDrPrPerm> getNewDrPrPermSet() {
        return newDrPrPermSet;
    }

    public void setNewDrPrPermSet(Set<NewDrPrPerm> newDrPrPermSet) {
        this.newDrPrPermSet = newDrPrPermSet;
    }

    public Set<ComRoleAdminGrp> getComRoleAdminGrpSet() {
        return comRoleAdminGrpSet;
    }

    public void setComRoleAdminGrpSet(Set<ComRoleAdminGrp> comRoleAdminGrpSet) {
        this.comRoleAdminGrpSet = comRoleAdminGrpSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRole)) {
            return false;
        }
        ComRole that = (ComRole) o;
        // The audit fields are left out, so objects that differ only in creator, modifier or times
        // are equal.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number) &&
                Objects.equals(name, that.name) && Objects.equals(type, that.type) &&
                Objects.equals(bizDomainId, that.bizDomainId) && Objects.equals(status, that.status) &&
                Objects.equals(enable, that.enable) && Objects.equals(system, that.system) &&
                Objects.equals(remark, that.remark) && Objects.equals(groupId, that.groupId) &&
                Objects.equals(dimTypeId, that.dimTypeId) &&
                Objects.equals(createAdminGrp, that.createAdminGrp) &&
                Objects.equals(useScope, that.useScope);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal roles always hash alike.
        return Objects.hash(id, number, name, type, bizDomainId, status, enable, system, remark, groupId, dimTypeId, createAdminGrp, useScope);
    }
}
