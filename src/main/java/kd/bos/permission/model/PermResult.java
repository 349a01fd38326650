/*
 * Results come from the constructor or the factories. ok gives code 0 with msg "success", while
 * fail gives code -1 with null data.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/** Result of a permission operation: code 0 is success, -1 failure with msg; data is what the operation returns. */
public class PermResult implements Serializable {
    private int code;
    private String msg;
    private Object data;

    public PermResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    public static PermResult ok() {
        return new PermResult(0, "success", null);
    }

    public static PermResult ok(Object data) {
        return new PermResult(0, "success", data);
    }

    public static PermResult fail(String msg) {
        return new PermResult(-1, msg, null);
    }

    /**
     * Tests only the code, so a hand-built result with code 0 counts as ok whatever its msg.
     */
    public boolean isOk() {
        return code == 0;
    }
}
