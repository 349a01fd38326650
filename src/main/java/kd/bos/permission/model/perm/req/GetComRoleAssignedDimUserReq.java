package kd.bos.permission.model.perm.req;

/** Users assigned to a common role, optionally of one dimension type. */
public class GetComRoleAssignedDimUserReq {
    private String roleId;
    private String dimType;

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
}
