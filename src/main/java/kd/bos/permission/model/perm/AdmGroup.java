/*
 * Holds the base fields of one admin group and compares groups by value over all eight fields. Two
 * snapshots of the same group therefore differ as soon as any field, including level or longNum,
 * differs.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** Base info of an admin group (perm_admingroup); equal when every base field is equal, which is how a change is detected. */
public class AdmGroup implements Serializable {
    private Long id;
    private String number;
    private String name;
    private Long parent;
    /**
     * Boxed Integer compared with Objects.equals, so null and 0 count as different levels.
     */
    private Integer level;
    private String longNum;
    /**
     * Boxed Boolean, so null, false and true are three distinct states for equals and hashCode.
     */
    private Boolean domainGroup;
    private Long domain;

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

    /**
     * Returns the same field as getDomainGroup. Unboxing the result into a boolean throws a
     * NullPointerException when it is unset.
     */
    public Boolean domainGroup() {
        return domainGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdmGroup)) {
            return false;
        }
        AdmGroup that = (AdmGroup) o;
        // Compares id too, so the same values under another id count as a different group.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number) &&
                Objects.equals(name, that.name) && Objects.equals(parent, that.parent) &&
                Objects.equals(level, that.level) && Objects.equals(longNum, that.longNum) &&
                Objects.equals(domainGroup, that.domainGroup) && Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal groups always hash alike.
        return Objects.hash(id, number, name, parent, level, longNum, domainGroup, domain);
    }
}
