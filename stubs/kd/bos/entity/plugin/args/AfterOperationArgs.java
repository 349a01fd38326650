// Stand-in for the host platform: the event after an operation has written its data (and committed).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class AfterOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private final OperationResult operationResult;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities, OperationResult operationResult) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
        this.operationResult = operationResult;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
