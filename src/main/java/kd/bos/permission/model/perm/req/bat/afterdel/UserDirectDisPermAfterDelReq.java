package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserFuncDim;

/** After-delete hook request of user disabled permissions: the deleted rows by user id. */
public class UserDirectDisPermAfterDelReq extends PermOperationReq {
    private Map<Long, Set<UserFuncDim>> delUserUFDMap;

    public Map<Long, Set<UserFuncDim>> getDelUserUFDMap() {
        return delUserUFDMap;
    }

    public void setDelUserUFDMap(Map<Long, Set<UserFuncDim>> delUserUFDMap) {
        this.delUserUFDMap = delUserUFDMap;
    }
}
