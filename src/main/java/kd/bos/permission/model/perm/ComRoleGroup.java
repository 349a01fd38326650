/*
 * Carries the id, number and name of a common role group as a serializable bean; the name is left
 * out of equality, so two instances with the same id and number match even if their names differ.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A common role group. */
public class ComRoleGroup implements Serializable {
    private String id;
    private String number;
    private String name;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleGroup)) {
            return false;
        }
        ComRoleGroup that = (ComRoleGroup) o;
        // Both id and number must match; the same id with a different number counts as a different
        // group.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }
}
