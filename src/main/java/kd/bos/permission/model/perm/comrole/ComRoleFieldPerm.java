package kd.bos.permission.model.perm.comrole;

import java.io.Serializable;

import kd.bos.permission.model.perm.FieldPerm;

/** A field permission row of a common role. */
public class ComRoleFieldPerm extends FieldPerm implements Serializable {
}
