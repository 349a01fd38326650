/*
 * Holds the id, number and name of a permission control type as a serializable bean; with no
 * equals or hashCode, two instances with the same id are still distinct in a set.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/** A permission control type (perm_ctrltype). */
public class PermCtrlType implements Serializable {
    private String id;
    private String number;
    private String name;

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
}
