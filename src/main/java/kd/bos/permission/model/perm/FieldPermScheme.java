/*
 * Holds the id, number and name of a field permission scheme together with the app and entity it
 * is bound for. Identity is the id plus the app and entity; number and name do not count.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A field permission scheme bound for an app entity. */
public class FieldPermScheme implements Serializable {
    private Long id;
    private String number;
    private String name;
    private String appId;
    private String entityNumber;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldPermScheme)) {
            return false;
        }
        FieldPermScheme that = (FieldPermScheme) o;
        // The same scheme id bound to two entities gives two unequal objects. Subclasses that add
        // fields, such as roleId, still compare only these three, and instanceof lets a subclass
        // instance equal a base one.
        return Objects.equals(id, that.id) && Objects.equals(appId, that.appId) &&
                Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(id, appId, entityNumber);
    }
}
