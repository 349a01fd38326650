/*
 * Records a user assigned on a dimension object, with an include-subordinates flag and start and
 * end times. No equals or hashCode is declared, so instances compare by identity.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;

/** A user assigned to a role on a dimension object, with the validity period. */
public class DimUser implements Serializable {
    private String dimType;
    private Long dimId;
    /**
     * Boxed, so it may be null; unboxing a null throws NullPointerException.
     */
    private Boolean includeSub;
    /**
     * Dates are stored and returned without copying, so a change to one made elsewhere also
     * changes this bean.
     */
    private Date startTime;
    private Date endTime;
    private Long userId;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
