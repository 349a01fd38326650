/*
 * Holds one administrator as a plain bean whose setters store values unchecked; every field starts
 * null.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/** A top-level administrator with the admin type of his tag. */
public class AdminInfo implements Serializable {
    /**
     * Boxed, so null means no user id has been set.
     */
    private Long userid;
    private String username;
    private String truename;
    private String phone;
    private String email;
    /**
     * If this is filled through AdminType.getAdminType, an unknown code leaves it null.
     */
    private AdminType adminType;

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AdminType getAdminType() {
        return adminType;
    }

    public void setAdminType(AdminType adminType) {
        this.adminType = adminType;
    }
}
