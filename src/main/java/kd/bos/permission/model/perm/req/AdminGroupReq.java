/*
 * Carries one admin group's id, parent id, number, name, description, domain-group flag and domain
 * id through plain getters and setters, with no validation annotations or checks.
 */
package kd.bos.permission.model.perm.req;

/** An admin group to add, update or delete. */
public class AdminGroupReq {
    /**
     * Long wrappers, so id, parent and domain may be null, unlike domainGroup.
     */
    private Long id;
    private Long parent;
    private String number;
    private String name;
    private String description;
    /**
     * A primitive boolean, so it reads false unless setDomainGroup(true) is called. Its reader is
     * domainGroup() rather than a get or is method.
     */
    private boolean domainGroup;
    private Long domain;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean domainGroup() {
        return domainGroup;
    }

    public void setDomainGroup(boolean domainGroup) {
        this.domainGroup = domainGroup;
    }

    public Long getDomain() {
        return domain;
    }

    public void setDomain(Long domain) {
        this.domain = domain;
    }
}
