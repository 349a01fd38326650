/*
 * Pairs an entity number with its name; only the number identifies it, so equals and hashCode
 * ignore the name.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A business entity (bos_entityobject). */
public class Entity implements Serializable {
    private String entityNumber;
    private String entityName;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entity)) {
            return false;
        }
        Entity that = (Entity) o;
        // Two entities with number "x" but different names are equal and take one slot in a
        // HashSet; two null numbers also match.
        return Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber);
    }
}
