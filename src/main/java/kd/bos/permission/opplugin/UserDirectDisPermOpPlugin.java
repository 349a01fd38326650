/*
 * Operation plug-in of the direct shielded permission rows, reusing the parent's row grouping and
 * old-id tracking with the shield service and its own request types. The parent's admin range
 * check runs only for perm_userpermdetail, so it does not apply here.
 */
package kd.bos.permission.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectDisPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectDisPermAfterSaveReq;
import kd.bos.permission.service.UserDisPermService;

/** Operation plug-in of perm_direct_disperm: runs UserDisPermService's hooks with the added or deleted shields by user. */
public class UserDirectDisPermOpPlugin extends UserDirectPermOpPlugin {

    @Override
    protected IPermExt service() {
        return new UserDisPermService();
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        return delete ? new UserDirectDisPermAfterDelReq() : new UserDirectDisPermAfterSaveReq();
    }

    @Override
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
        // A delete passes every row by user; a save passes only rows whose ids were not present
        // before the operation.
        if (req instanceof UserDirectDisPermAfterDelReq) {
            ((UserDirectDisPermAfterDelReq) req).setDelUserUFDMap(userFuncDims(dataEntities, false));
        } else {
            ((UserDirectDisPermAfterSaveReq) req).setAddUserUFDMap(userFuncDims(dataEntities, true));
        }
    }
}
