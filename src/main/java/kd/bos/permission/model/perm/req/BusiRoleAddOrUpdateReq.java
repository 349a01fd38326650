/*
 * Wraps the business roles for an add or update call.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;
import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;

import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.model.perm.BusiRole;

/** Business roles to add or update. */
public class BusiRoleAddOrUpdateReq {
    @Valid
    @NotEmpty(groups = {Add.class, Update.class}, message = "busiRoleList is required")
    private List<BusiRole> busiRoleList;

    public List<BusiRole> getBusiRoleList() {
        return busiRoleList;
    }

    public void setBusiRoleList(List<BusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }
}
