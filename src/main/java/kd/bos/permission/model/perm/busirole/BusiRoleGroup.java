/*
 * Mutable bean for a business role group with id, number and name; equality and hash use id and
 * number together and ignore name.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;
import java.util.Objects;

/** A business role group. */
public class BusiRoleGroup implements Serializable {
    private Long id;
    private String number;
    private String name;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BusiRoleGroup)) {
            return false;
        }
        BusiRoleGroup that = (BusiRoleGroup) o;
        // Both fields must match: id 7 with number G1 and id 7 with number G2 are different
        // groups, while two null ids match only if the numbers match too.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }
}
