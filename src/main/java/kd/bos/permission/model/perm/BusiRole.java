/*
 * Holds a business role with its base fields and its permission and dimension sets. Jackson skips
 * unknown JSON properties, and bean validation in the Add or Update group rejects a null
 * bizrolePermSet or disPermSet. Equality and hash use the five base fields only, so the sets never
 * affect whether two roles are equal.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import javax.validation.constraints.NotNull;
import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.Update;

/** A business role (perm_busirole): common roles, extra and disabled permissions and isolation dimensions. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusiRole implements Serializable {
    private Long id;
    private String number;
    private String name;
    private String remark;
    /**
     * Free text; no allowed values are checked here.
     */
    private String type;
    /**
     * Not validated, so it may be null even in the Add and Update groups; readers should handle
     * both null and empty.
     */
    private Set<String> comRoleSet;
    /**
     * NotNull rejects only null, so an empty set passes. The check runs only when validation is
     * invoked with Add or Update.
     */
    @NotNull(message = "bizrolePermSet is required", groups = {Add.class, Update.class})
    private Set<PermItem> bizrolePermSet;
    @NotNull(message = "disPermSet is required", groups = {Add.class, Update.class})
    private Set<PermItem> disPermSet;
    /**
     * Like comRoleSet, outside validation and outside equals.
     */
    private Set<Dim> dimSet;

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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<String> getComRoleSet() {
        return comRoleSet;
    }

    public void setComRoleSet(Set<String> comRoleSet) {
        this.comRoleSet = comRoleSet;
    }

    public Set<PermItem> getBizrolePermSet() {
        return bizrolePermSet;
    }

    public void setBizrolePermSet(Set<PermItem> bizrolePermSet) {
        this.bizrolePermSet = bizrolePermSet;
    }

    public Set<PermItem> getDisPermSet() {
        return disPermSet;
    }

    public void setDisPermSet(Set<PermItem> disPermSet) {
        this.disPermSet = disPermSet;
    }

    public Set<Dim> getDimSet() {
        return dimSet;
    }

    public void setDimSet(Set<Dim> dimSet) {
        this.dimSet = dimSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BusiRole)) {
            return false;
        }
        BusiRole that = (BusiRole) o;
        // Roles with equal base fields but different permission sets are equal, so a HashSet of
        // roles keeps only one of them.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number) &&
                Objects.equals(name, that.name) && Objects.equals(remark, that.remark) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number, name, remark, type);
    }
}
