package kd.bos.permission.model.perm.req;

/** The user whose direct permissions are read. */
public class UserDirectPermReq {
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
