/*
 * Mirrors one user-role assignment as a serializable bean: the user, the org and dimension type,
 * whether sub-orgs are included, and a validity window. It only stores values, and nothing here
 * checks that the start precedes the end.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

/** A row of the user-role-dimension assignment (t_perm_userrole). */
public class PermUserRole implements Serializable {
    private Long fuserid;
    private Long forgid;
    private String fdimtype;
    /**
     * Kept as a String rather than a boolean, so callers compare its text.
     */
    private String fisincludesuborg;
    /**
     * Date is mutable, and these accessors hand out the same instance they receive.
     */
    private Date fstarttime;
    private Date fendtime;

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public String getFisincludesuborg() {
        return fisincludesuborg;
    }

    public void setFisincludesuborg(String fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
