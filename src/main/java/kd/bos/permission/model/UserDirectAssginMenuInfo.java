package kd.bos.permission.model;

/** The menus directly assigned to a user, by app id. */
public class UserDirectAssginMenuInfo extends AssignMenuInfo {
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
