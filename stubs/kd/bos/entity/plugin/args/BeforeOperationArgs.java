// Stand-in for the host platform: the event before an operation runs (data not yet written), with its validation errors.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ValidateResultCollection;

public class BeforeOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private final ValidateResultCollection validateResult;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities, ValidateResultCollection validateResult) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
        this.validateResult = validateResult;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    /** The operation's validation errors: an error added here refuses the operation, which then writes nothing. */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
