/*
 * Three operation kinds, each carrying a lowercase string code returned by getCode.
 */
package kd.bos.permission.enums;

public enum OperationTypeEnum {
    ADD("add"),
    UPDATE("update"),
    DELETE("delete");

    private final String code;

    OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
