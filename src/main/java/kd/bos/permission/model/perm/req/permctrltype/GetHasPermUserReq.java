package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/** Users that an admin may manage under a dimension type, optionally narrowed by id or number. */
public class GetHasPermUserReq {
    private String dimType;
    private Long userId;
    private Set<Long> userIdSet;
    private Set<String> userNumSet;

    public GetHasPermUserReq(String dimType, Long userId, Set<Long> userIdSet, Set<String> userNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }
}
