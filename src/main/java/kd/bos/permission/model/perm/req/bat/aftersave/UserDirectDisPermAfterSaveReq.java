package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserFuncDim;

/** After-save hook request of user disabled permissions: the added rows by user id. */
public class UserDirectDisPermAfterSaveReq extends PermOperationReq {
    private Map<Long, Set<UserFuncDim>> addUserUFDMap;

    public Map<Long, Set<UserFuncDim>> getAddUserUFDMap() {
        return addUserUFDMap;
    }

    public void setAddUserUFDMap(Map<Long, Set<UserFuncDim>> addUserUFDMap) {
        this.addUserUFDMap = addUserUFDMap;
    }
}
