// Stand-in for the host platform: the entity operation "Save" as a form operation: saves the form's data entity.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Save extends FormOperate {
    @Override
    protected void execute(OperationResult result) {
        DynamicObject data = getView().getModel().getDataEntity(true);
        OperationResult saved = OperationServiceHelper.executeOperate(getOperateKey(), data.getDataEntityType().getName(),
                new DynamicObject[]{data}, getOption());
        result.setSuccess(saved.isSuccess());
        result.setMessage(saved.getMessage());
        result.getSuccessPkIds().addAll(saved.getSuccessPkIds());
    }
}
