package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/** Users that an admin may manage under a dimension type, optionally narrowed by id or number. */
public class GetHasPermUserReq {
    private String dimType;
    private Long userId;
    private Set<Long> userIdSet;
    private Set<String> userNumSet;

    public GetHasPermUserReq() {
    }

    public GetHasPermUserReq(String dimType, Long userId, Set<Long> userIdSet, Set<String> userNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }

    public void setUserNumSet(Set<String> userNumSet) {
        this.userNumSet = userNumSet;
    }
}
