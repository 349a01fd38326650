// Stand-in for the host platform: a validation error on one data entity (or on the whole operation: pk "").
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    /** fieldKey, dataEntityIndex and rowIndex place the error on the form; they are not kept here. */
    public ValidationErrorInfo(String fieldKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return message;
    }
}
