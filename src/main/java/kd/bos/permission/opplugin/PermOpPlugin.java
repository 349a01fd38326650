package kd.bos.permission.opplugin;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * Operation plug-in of a permission entity: before the operation it keeps the pre-image of the rows,
 * after a successful save or delete it builds the hook request and calls the entity service's
 * IPermExt hook (afterMainEntitySave or afterDel).
 */
public abstract class PermOpPlugin extends AbstractOperationServicePlugIn {
    private Set<String> mainIdSet;
    private String preDataMapStr;

    protected abstract IPermExt service();

    /** The hook request of the service, for a delete or a save. */
    protected abstract PermOperationReq newReq(boolean delete);

    /** The pre-image the hook diffs against (compressed), read before the rows change. */
    protected abstract String preImage(Set<String> mainIdSet);

    /** Fills what only this entity's hook reads. */
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
    }

    @Override
    public void beforeExecuteOperation(BeforeOperationArgs e) {
        mainIdSet = new LinkedHashSet<>();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            mainIdSet.add(String.valueOf(dataEntity.getPkValue()));
        }
        preDataMapStr = preImage(mainIdSet);
    }

    @Override
    public void afterExecuteOperation(AfterOperationArgs e) {
        boolean delete = "delete".equals(e.getOperationKey());
        if (!e.getOperationResult().isSuccess() || !delete && !"save".equals(e.getOperationKey())) {
            return;
        }
        PermOperationReq req = newReq(delete);
        req.setOperationKey(e.getOperationKey());
        req.setCurFormNum(getEntityNumber());
        req.setOperEntnum(getEntityNumber());
        req.setDataEntities(e.getDataEntities());
        req.setOption(getOption());
        req.setMainIdSet(mainIdSet);
        req.setPreDataMapStr(preDataMapStr);
        String permLogReq = getOption().getVariableValue("permLogReq");
        if (null != permLogReq) {
            req.setPermLogReq(SerializationUtils.fromJsonString(permLogReq, PermLogReq.class));
        }
        fill(req, e.getDataEntities());
        if (delete) {
            service().afterDel(req);
        } else {
            service().afterMainEntitySave(req);
        }
    }
}
