/*
 * Holds one row to check with value equality, so rows with the same id and the same two dimension
 * objects collapse to one entry in a HashSet or as a map key.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Objects;

/** One row to check in a batch function check: its primary key and its main and assist dimension objects; equal by all three. */
public class CheckDimObjParam implements Serializable {
    /**
     * Typed as Object so any key type fits. Equality uses the key's own equals, so a Long 5 and an
     * Integer 5 count as different rows.
     */
    private Object id;
    private Long dimensionOrg;
    private Long assistDimensionOrg;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Long getDimensionOrg() {
        return dimensionOrg;
    }

    public void setDimensionOrg(Long dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public Long getAssistDimensionOrg() {
        return assistDimensionOrg;
    }

    public void setAssistDimensionOrg(Long assistDimensionOrg) {
        this.assistDimensionOrg = assistDimensionOrg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CheckDimObjParam)) {
            return false;
        }
        CheckDimObjParam that = (CheckDimObjParam) o;
        return Objects.equals(id, that.id) && Objects.equals(dimensionOrg, that.dimensionOrg)
                && Objects.equals(assistDimensionOrg, that.assistDimensionOrg);
    }

    /**
     * Hashes the same three fields that equals compares. Changing a field after the object is in a
     * hash set leaves it under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, dimensionOrg, assistDimensionOrg);
    }
}
