package kd.bos.permission.model.perm.req.user;

/** The user whose usable entities are read. */
public class GetUsableEntitiesInfoReq {
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
