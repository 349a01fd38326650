/*
 * Operation plug-in of the business role entity, choosing the delete or save request and
 * snapshotting the roles with both image flags set.
 */
package kd.bos.permission.opplugin;

import java.util.Set;

import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.BusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.BusiRoleAfterSaveReq;
import kd.bos.permission.service.BusiRoleService;

/** Operation plug-in of perm_busirole: runs BusiRoleService's save and delete hooks. */
public class BusiRoleOpPlugin extends PermOpPlugin {

    @Override
    protected IPermExt service() {
        return new BusiRoleService();
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        // The request class depends on the operation, since BusiRoleService's afterDel and
        // afterMainEntitySave read different request types.
        return delete ? new BusiRoleAfterDelReq() : new BusiRoleAfterSaveReq();
    }

    @Override
    protected String preImage(Set<String> mainIdSet) {
        return compressJson(PermBusiRoleLogHelper.busiRoleEventImage(mainIdSet, true, true));
    }
}
