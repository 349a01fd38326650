package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.UserFuncPerm;

/** Function (or disabled function) permissions given directly to a user, per dimension object. */
public class GetUserFuncPermResp implements Serializable {
    private List<UserFuncPerm> funcPerms;

    public GetUserFuncPermResp(List<UserFuncPerm> funcPerms) {
        this.funcPerms = funcPerms;
    }

    public List<UserFuncPerm> getFuncPerms() {
        return funcPerms;
    }
}
