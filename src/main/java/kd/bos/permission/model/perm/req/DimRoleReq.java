/*
 * Carries one role assignment on a dimension with a time window, through plain getters and setters
 * with no checks.
 */
package kd.bos.permission.model.perm.req;

import java.util.Date;

/** One role on one dimension object assigned to a user. */
public class DimRoleReq {
    private String roleId;
    private String dimType;
    private Long dimId;
    /**
     * A nullable Boolean; unboxing null throws NullPointerException.
     */
    private Boolean includeSub;
    /**
     * java.util.Date is mutable and stored by reference. Changing a Date after setting it, or one
     * returned by a getter, changes this request.
     */
    private Date startTime;
    /**
     * Nothing here checks that endTime follows startTime or that either is set.
     */
    private Date endTime;
    private String fromTypeDesc;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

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

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
