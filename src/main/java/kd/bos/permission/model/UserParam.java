package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Map;

/** One user of a user-service call: the user id (written back after an add), the property values, and the outcome. */
public class UserParam implements Serializable {
    private long id;
    private Map<String, Object> dataMap;
    private boolean success = true;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
