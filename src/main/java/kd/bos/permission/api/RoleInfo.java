/*
 * Serializable bean for one role, holding its id, number, name, remark and enabled flag. Each
 * field has a plain getter and setter with no checks, so any field can be null except the flag.
 */
package kd.bos.permission.api;

import java.io.Serializable;

/** A common role (perm_role). */
public class RoleInfo implements Serializable {
    private String id;
    private String number;
    private String name;
    private String remark;
    /**
     * A new instance starts disabled, since the primitive flag defaults to false.
     */
    private boolean enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
