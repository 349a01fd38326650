/*
 * Answers which dimension objects a user holds with a flag and a set.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.Dim;

/** Dimension objects a user holds: all of them, or the listed ones. */
public class GetHasPermPermCtrlObjResp implements Serializable {
    /**
     * Check first: when true the answer is every object, so read hasPermDimSet only when this is
     * false.
     */
    private boolean hasAllDimPerm;
    /**
     * The listed Dim objects held.
     */
    private Set<Dim> hasPermDimSet;

    public boolean isHasAllDimPerm() {
        return hasAllDimPerm;
    }

    public void setHasAllDimPerm(boolean hasAllDimPerm) {
        this.hasAllDimPerm = hasAllDimPerm;
    }

    public Set<Dim> getHasPermDimSet() {
        return hasPermDimSet;
    }

    public void setHasPermDimSet(Set<Dim> hasPermDimSet) {
        this.hasPermDimSet = hasPermDimSet;
    }
}
