package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.user.PermUser;

/** Users an admin is in charge of: all of them, or the listed ones. */
public class GetHasPermUserResp implements Serializable {
    private boolean hasAllUser;
    private Set<PermUser> userSet;

    public boolean isHasAllUser() {
        return hasAllUser;
    }

    public void setHasAllUser(boolean hasAllUser) {
        this.hasAllUser = hasAllUser;
    }

    public Set<PermUser> getUserSet() {
        return userSet;
    }

    public void setUserSet(Set<PermUser> userSet) {
        this.userSet = userSet;
    }
}
