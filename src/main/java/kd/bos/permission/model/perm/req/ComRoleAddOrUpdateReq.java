/*
 * The two fields are checked by different validation groups, so which checks run depends on the
 * groups the caller passes.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;
import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.PermLog;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.model.perm.ComRole;

/** Common roles to add or update, with the permission log data. */
public class ComRoleAddOrUpdateReq {
    @NotEmpty(groups = {Add.class, Update.class}, message = "comRoleList is required")
    private List<ComRole> comRoleList;
    @Valid
    @NotNull(groups = PermLog.class, message = "permLogReq is required")
    private PermLogReq permLogReq;

    public List<ComRole> getComRoleList() {
        return comRoleList;
    }

    public void setComRoleList(List<ComRole> comRoleList) {
        this.comRoleList = comRoleList;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
