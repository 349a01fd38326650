package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/** Dimension objects of a type that an admin may manage, optionally narrowed by id or number. */
public class GetHasPermPermCtrlObjReq {
    private String dimType;
    private Long userId;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    public GetHasPermPermCtrlObjReq(String dimType, Long userId, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public Set<String> getDimNumSet() {
        return dimNumSet;
    }
}
