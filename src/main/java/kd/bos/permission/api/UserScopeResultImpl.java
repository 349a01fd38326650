/*
 * Immutable user-scope answer: the all-users flag and the list given to the constructor, held as
 * passed and returned unchanged.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class UserScopeResultImpl implements UserScopeResult, Serializable {
    private boolean allUser;
    private List<Long> userIDs;

    public UserScopeResultImpl(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs;
    }

    public boolean isAllUser() {
        return allUser;
    }

    public List<Long> getUserIDs() {
        return userIDs;
    }
}
