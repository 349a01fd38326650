/*
 * Role ids are Strings in a Set, so duplicates collapse to one.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;
import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import kd.bos.permission.api.group.PermLog;

/** Common roles to delete, with the permission log data. */
public class ComRoleDelReq {
    /**
     * Default group only, so validating with just PermLog skips this check.
     */
    @NotEmpty(message = "roleIdSet is required")
    private Set<String> roleIdSet;
    @Valid
    @NotNull(groups = PermLog.class, message = "permLogReq is required")
    private PermLogReq permLogReq;

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
