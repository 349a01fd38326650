/*
 * Extends GetBusiRoleDataRuleResp, so one object returns a business role's data rule sets from the
 * parent together with its function, disabled and field permission sets. It is Serializable, so it
 * can be transferred as a whole.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.PermItem;

/** All permissions of a business role. */
public class GetBusiRoleAllPermResp extends GetBusiRoleDataRuleResp implements Serializable {
    private Set<PermItem> funcPermSet;
    /**
     * Same element type as funcPermSet; which set an item sits in marks it as disabled.
     */
    private Set<PermItem> disPermSet;
    /**
     * FieldPerm entries, a separate type from the PermItem sets.
     */
    private Set<FieldPerm> fieldPermSet;

    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }

    public Set<PermItem> getDisPermSet() {
        return disPermSet;
    }

    public void setDisPermSet(Set<PermItem> disPermSet) {
        this.disPermSet = disPermSet;
    }

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }
}
