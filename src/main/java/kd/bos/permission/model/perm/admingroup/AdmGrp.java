/*
 * Mutable bean for one admin group node, placed in a tree by parent, level, longNum and leaf. It
 * also carries the range collections assigned to the group: function permissions, business units,
 * orgs, users added to the org range, apps and member user ids. The Jackson annotation lets JSON
 * with extra properties deserialize without failing. The no-argument constructor and the setters
 * let Jackson and callers fill the object field by field. Each range element type defines equality
 * on its own key fields, so a range set holds at most one row per key.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An admin group with its ranges and users; the range sets stay null when not loaded or empty. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdmGrp implements Serializable {
    private Long id;
    private Long parent;
    private Integer level;
    private String longNum;
    private Boolean leaf;
    private String name;
    private String number;
    private String description;
    private Long adminScheme;
    private Long adminType;
    private Boolean domainGroup;
    private Long domain;
    /**
     * AdmGrpFunperm compares by app, entity and permission item only, so two rows that differ just
     * in admin group or row id are one entry here.
     */
    private Set<AdmGrpFunperm> funpermSet;
    private Set<AdmGrpBizUnit> bizUnitSet;
    /**
     * AdmGrpOrg compares by orgId and exact class, so two org rows for the same orgId keep a
     * single entry.
     */
    private Set<AdmGrpOrg> orgSet;
    private Set<AdmGrpOrgAddUser> orgAddUserSet;
    private Set<AdmGrpApp> appSet;
    /**
     * Plain Long ids, so Long equality drops duplicate user ids.
     */
    private Set<Long> userIdSet;

    public AdmGrp() {
    }

    /**
     * Fills only the scalar columns; every range set and userIdSet stays null until its setter
     * runs, so callers must null-check before iterating.
     */
    public AdmGrp(Long id, Long parent, Integer level, String longNum, Boolean leaf, String name, String number, String description, Long adminScheme, Long adminType, Boolean domainGroup, Long domain) {
        this.id = id;
        this.parent = parent;
        this.level = level;
        this.longNum = longNum;
        this.leaf = leaf;
        this.name = name;
        this.number = number;
        this.description = description;
        this.adminScheme = adminScheme;
        this.adminType = adminType;
        this.domainGroup = domainGroup;
        this.domain = domain;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getLongNum() {
        return longNum;
    }

    public void setLongNum(String longNum) {
        this.longNum = longNum;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getAdminScheme() {
        return adminScheme;
    }

    public void setAdminScheme(Long adminScheme) {
        this.adminScheme = adminScheme;
    }

    public Long getAdminType() {
        return adminType;
    }

    public void setAdminType(Long adminType) {
        this.adminType = adminType;
    }

    public Boolean getDomainGroup() {
        return domainGroup;
    }

    public void setDomainGroup(Boolean domainGroup) {
        this.domainGroup = domainGroup;
    }

    public Long getDomain() {
        return domain;
    }

    public void setDomain(Long domain) {
        this.domain = domain;
    }

    public Set<AdmGrpFunperm> getFunpermSet() {
        return funpermSet;
    }

    public void setFunpermSet(Set<AdmGrpFunperm> funpermSet) {
        this.funpermSet = funpermSet;
    }

    public Set<AdmGrpBizUnit> getBizUnitSet() {
        return bizUnitSet;
    }

    public void setBizUnitSet(Set<AdmGrpBizUnit> bizUnitSet) {
        this.bizUnitSet = bizUnitSet;
    }

    public Set<AdmGrpOrg> getOrgSet() {
        return orgSet;
    }

    public void setOrgSet(Set<AdmGrpOrg> orgSet) {
        this.orgSet = orgSet;
    }

    public Set<AdmGrpOrgAddUser> getOrgAddUserSet() {
        return orgAddUserSet;
    }

    public void setOrgAddUserSet(Set<AdmGrpOrgAddUser> orgAddUserSet) {
        this.orgAddUserSet = orgAddUserSet;
    }

    public Set<AdmGrpApp> getAppSet() {
        return appSet;
    }

    public void setAppSet(Set<AdmGrpApp> appSet) {
        this.appSet = appSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    /**
     * Assigns the caller's set by reference; later changes made by the caller show through this
     * object.
     */
    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }
}
