/*
 * Holds one partner-user link as a plain bean; its setters store values unchecked and every field
 * starts null.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/** A business partner user (bos_bizpartneruser); bizpartner and user hold the ids of the referenced rows. */
public class BizpartnerUser implements Serializable {
    private Long id;
    /**
     * Stored as text while id is a Long, so it does not compare equal to a numeric id without
     * conversion.
     */
    private String bizpartner;
    /**
     * A text id, like bizpartner.
     */
    private String user;
    private String usertype;
    private String bizpartnertype;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizpartner() {
        return bizpartner;
    }

    public void setBizpartner(String bizpartner) {
        this.bizpartner = bizpartner;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getBizpartnertype() {
        return bizpartnertype;
    }

    public void setBizpartnertype(String bizpartnertype) {
        this.bizpartnertype = bizpartnertype;
    }
}
