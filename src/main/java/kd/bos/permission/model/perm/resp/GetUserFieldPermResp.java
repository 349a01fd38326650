package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.UserFieldPerm;

/** Field permissions given directly to a user, per dimension object. */
public class GetUserFieldPermResp implements Serializable {
    private List<UserFieldPerm> fieldPerms;

    public GetUserFieldPermResp(List<UserFieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    public List<UserFieldPerm> getFieldPerms() {
        return fieldPerms;
    }
}
