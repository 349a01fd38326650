/*
 * Carries role ids, one enable flag for the whole set, and the log data, with checks split between
 * the Default and PermLog groups.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;
import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import kd.bos.permission.api.group.PermLog;

/** Common roles to enable (enable true) or disable, with the permission log data. */
public class ComRoleEnableChangeReq {
    /**
     * Checked in the Default group; a null or empty set fails.
     */
    @NotEmpty(message = "roleIdSet is required")
    private Set<String> roleIdSet;
    /**
     * A primitive boolean, so a request that never sets it reads false, which by the class rule
     * means disable.
     */
    private boolean enable;
    @Valid
    @NotNull(groups = PermLog.class, message = "permLogReq is required")
    private PermLogReq permLogReq;

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
