package kd.bos.permission.api;

import java.util.List;

/** The users an admin manages: all of them, or the listed ones. */
public interface UserScopeResult {
    boolean isAllUser();

    List<Long> getUserIDs();
}
