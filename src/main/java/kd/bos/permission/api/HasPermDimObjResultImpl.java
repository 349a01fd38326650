package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class HasPermDimObjResultImpl implements HasPermDimObjResult, Serializable {
    private boolean hasAllDimObjPerm;
    private List<Long> hasPermDimObjs;

    public HasPermDimObjResultImpl() {
    }

    public HasPermDimObjResultImpl(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean isHasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }

    public void setHasAllDimObjPerm(boolean hasAllDimObjPerm) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }

    public void setHasPermDimObjs(List<Long> hasPermDimObjs) {
        this.hasPermDimObjs = hasPermDimObjs;
    }

    @Override
    public boolean hasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }
}
