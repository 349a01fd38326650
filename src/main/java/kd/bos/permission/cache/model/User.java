/*
 * Holds a user's id, number and true name as bean properties, with equality and hashing on the id
 * alone.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Objects;

/** A user as the user cache holds it; equal by id. */
public class User implements Serializable {
    private Long fid;
    private String fnumber;
    private String ftruename;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null ids as equal, so users whose id is still unset all match
        // one another in sets and maps.
        return this == o || o instanceof User && Objects.equals(fid, ((User) o).fid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fid);
    }
}
