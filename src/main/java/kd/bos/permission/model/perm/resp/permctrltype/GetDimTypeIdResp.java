/*
 * Wraps a set of control type ids, held as strings, in a serializable result.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

/** Ids of permission control types. */
public class GetDimTypeIdResp implements Serializable {
    /**
     * A Set, so each id appears once.
     */
    private Set<String> dimTypeIdSet;

    public Set<String> getDimTypeIdSet() {
        return dimTypeIdSet;
    }

    public void setDimTypeIdSet(Set<String> dimTypeIdSet) {
        this.dimTypeIdSet = dimTypeIdSet;
    }
}
