// Stand-in for the host platform: a validation error on one data entity (or on the whole operation: pk "").
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    /** Only the pk and the message are kept: nothing reads the rest. */
    public ValidationErrorInfo(String fieldKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
