/*
 * Immutable once built: the constructor sets both fields and there are no setters, so the flag and
 * the list always travel together.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class HasPermDimObjResultImpl implements HasPermDimObjResult, Serializable {
    private boolean hasAllDimObjPerm;
    /**
     * Stored as passed; it may be null or empty, and it is not checked against the flag.
     */
    private List<Long> hasPermDimObjs;

    public HasPermDimObjResultImpl(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }

    @Override
    public boolean hasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }
}
