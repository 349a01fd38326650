/*
 * Immutable once built: the constructor sets the flag and the org list once, and there are no
 * setters.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult, Serializable {
    private boolean hasAllOrgPerm;
    /**
     * Kept as given, with no null or empty check and no check against hasAllOrgPerm.
     */
    private List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }
}
