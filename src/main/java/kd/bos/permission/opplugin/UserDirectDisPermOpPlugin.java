package kd.bos.permission.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectDisPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectDisPermAfterSaveReq;
import kd.bos.permission.service.UserDisPermService;

/** Operation plug-in of perm_direct_disperm: runs UserDisPermService's hooks with the added or deleted shields by user. */
public class UserDirectDisPermOpPlugin extends PermOpPlugin {
    private Set<String> oldIdSet = new HashSet<>(0);

    @Override
    protected IPermExt service() {
        return new UserDisPermService();
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        return delete ? new UserDirectDisPermAfterDelReq() : new UserDirectDisPermAfterSaveReq();
    }

    // the hooks diff no pre-image; the rows that existed before a save are no additions
    @Override
    protected String preImage(Set<String> mainIdSet) {
        oldIdSet = mainIdSet;
        return null;
    }

    @Override
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
        if (req instanceof UserDirectDisPermAfterDelReq) {
            ((UserDirectDisPermAfterDelReq) req).setDelUserUFDMap(UserDirectPermOpPlugin.userFuncDims(dataEntities, new HashSet<>(0)));
        } else {
            ((UserDirectDisPermAfterSaveReq) req).setAddUserUFDMap(UserDirectPermOpPlugin.userFuncDims(dataEntities, oldIdSet));
        }
    }
}
