/*
 * Wraps a list of DimUser entries; each pairs a user with a dimension object of the role.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.DimUser;

/** Users and dimension objects of a common role. */
public class GetComRoleAssignedDimUserResp implements Serializable {
    /**
     * A List, so it keeps order and any repeats.
     */
    private List<DimUser> dimUserList;

    public List<DimUser> getDimUserList() {
        return dimUserList;
    }

    public void setDimUserList(List<DimUser> dimUserList) {
        this.dimUserList = dimUserList;
    }
}
