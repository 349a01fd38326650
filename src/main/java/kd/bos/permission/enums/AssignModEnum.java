/*
 * Two assignment modes, each carrying a lowercase string code returned by getCode.
 */
package kd.bos.permission.enums;

public enum AssignModEnum {
    ASSIGNMODE_INCREMENT("increment"),
    ASSIGNMODE_CANCEL("cancel");

    private final String code;

    AssignModEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
