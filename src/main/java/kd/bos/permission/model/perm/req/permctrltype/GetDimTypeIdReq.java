package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/** Dimension types (the comma list and its parts) whose control type ids are read. */
public class GetDimTypeIdReq {
    private String dimType;
    private Set<String> dimTypeSet;

    public GetDimTypeIdReq() {
    }

    public GetDimTypeIdReq(String dimType, Set<String> dimTypeSet) {
        this.dimType = dimType;
        this.dimTypeSet = dimTypeSet;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }
}
