package kd.bos.permission.api.ext;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Hooks of a permission entity's save and delete: the checks before, the operation itself and the
 * follow-up after it (caches, logs, notices). A service without its own check passes everything; a
 * service without its own save or delete runs the plain operation.
 */
public interface IPermExt {

    default PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        return new PermCheckResp(true, new HashMap<>(0), new HashMap<>(0), new HashMap<>(0));
    }

    default PermResult save(PermOperationReq req) {
        DynamicObject[] dataEntities = req.getDataEntities();
        if (null != dataEntities && dataEntities.length > 0) {
            OperationServiceHelper.executeOperate(req.getOperationKey(), req.getCurFormNum(), dataEntities, req.getOption());
        }
        return PermResult.ok();
    }

    PermResult afterMainEntitySave(PermOperationReq req);

    default PermCheckResp beforeDelCheck(PermCheckReq req) {
        return new PermCheckResp(true, new HashMap<>(0), new HashMap<>(0), new HashMap<>(0));
    }

    default PermResult del(PermOperationReq req) {
        if (null != req.getMainIdSet() && !req.getMainIdSet().isEmpty()) {
            OperationServiceHelper.executeOperate(req.getOperationKey(), req.getCurFormNum(), req.getMainIdSet().toArray(), req.getOption());
        }
        return PermResult.ok();
    }

    PermResult afterDel(PermOperationReq req);
}
