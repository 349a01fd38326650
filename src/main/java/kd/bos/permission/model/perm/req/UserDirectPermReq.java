package kd.bos.permission.model.perm.req;

import javax.validation.constraints.NotNull;
import javax.validation.groups.Default;

import kd.bos.permission.api.group.Query;

/** The user whose direct permissions are read. */
public class UserDirectPermReq {
    @NotNull(groups = {Default.class, Query.class}, message = "userId is required")
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
