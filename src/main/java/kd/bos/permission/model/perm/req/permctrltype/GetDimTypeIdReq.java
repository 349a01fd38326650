package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/** Dimension types (the comma list and its parts) whose control type ids are read. */
public class GetDimTypeIdReq {
    private String dimType;
    private Set<String> dimTypeSet;

    public GetDimTypeIdReq(String dimType, Set<String> dimTypeSet) {
        this.dimType = dimType;
        this.dimTypeSet = dimTypeSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }
}
