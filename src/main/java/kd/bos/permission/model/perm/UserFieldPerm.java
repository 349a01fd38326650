/*
 * Groups a user, one dimension id with an include-subordinates flag, and the set of field
 * permissions held there.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Set;

/** Field permissions given directly to a user on one dimension object. */
public class UserFieldPerm implements Serializable {
    private Long userId;
    private Long dimId;
    /**
     * Boxed Boolean, so it may be null.
     */
    private Boolean includeSub;
    /**
     * Because FieldPerm equality includes controlMode, this set can hold the same field under two
     * modes at once.
     */
    private Set<FieldPerm> fieldPermSet;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }
}
