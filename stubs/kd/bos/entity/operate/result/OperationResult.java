// Stand-in for the host platform: the outcome of an operation: success, the data entities it did, its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private String message;
    private int billCount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Errors of the operation itself (a data entity it could not do), apart from the validation errors. */
    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
