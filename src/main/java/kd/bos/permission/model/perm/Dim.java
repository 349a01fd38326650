/*
 * Describes one dimension object by type, id, number and include-subordinates flag as a
 * serializable bean. Equality uses only the type and the id.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A dimension object (org or other control object); includeSub is "1" when its subordinates are included. */
public class Dim implements Serializable {
    private String dimType;
    private Long dimId;
    private String dimNumber;
    private String includeSub;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dim)) {
            return false;
        }
        Dim that = (Dim) o;
        // Number and includeSub are ignored here, so the same org with includeSub "1" and without
        // it collapses to one element in a set, while the same id under two dimension types stays
        // distinct.
        return Objects.equals(dimType, that.dimType) && Objects.equals(dimId, that.dimId);
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields that equals compares.
        return Objects.hash(dimType, dimId);
    }
}
