package kd.bos.permission.model.perm;

import java.io.Serializable;

/** A field permission scheme bound to a common role (t_perm_rolefieldscheme). */
public class ComRoleFieldPermScheme extends FieldPermScheme implements Serializable {
    private String roleId;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
