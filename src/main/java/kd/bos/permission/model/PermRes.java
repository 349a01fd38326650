package kd.bos.permission.model;

import java.io.Serializable;

/** Typed result of a permission call: code 0 is success, -1 failure with msg. */
public class PermRes<T> implements Serializable {
    private int code;
    private String msg;
    private T data;

    public PermRes(int code, String msg, T data) {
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

    public T getData() {
        return data;
    }
}
