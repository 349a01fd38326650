/*
 * Carries the single user id for a direct-permission read.
 */
package kd.bos.permission.model.perm.req;

import javax.validation.constraints.NotNull;

import kd.bos.permission.api.group.Query;

/** The user whose direct permissions are read. */
public class UserDirectPermReq {
    /**
     * Bean Validation applies this check only when the Query group is validated. Under the default
     * group, a null id passes.
     */
    @NotNull(groups = Query.class, message = "userId is required")
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
