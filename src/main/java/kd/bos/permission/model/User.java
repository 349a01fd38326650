package kd.bos.permission.model;

import java.io.Serializable;

/** A user (bos_user) created, changed or read by property name: each field is copied to or from the entity property of the same name. */
public class User implements Serializable {
    private Long id;
    private String name;
    private String phone;
    private String usertype;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }
}
