/*
 * Collects a user's direct permissions of five kinds in one serializable object: function,
 * disabled function, field, NewDrPerm and NewDrPrPerm. It is filled only through its constructor
 * and has only getters, so its list references are fixed once the object is built.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.UserFieldPerm;
import kd.bos.permission.model.perm.UserFuncPerm;

/** All permissions given directly to a user. */
public class GetUserAllPermResp implements Serializable {
    private List<UserFuncPerm> funcPerms;
    /**
     * Same element type as funcPerms; the list an entry sits in tells function from disabled.
     */
    private List<UserFuncPerm> disFuncPerms;
    private List<UserFieldPerm> fieldPerms;
    private List<NewDrPerm> drPerms;
    private List<NewDrPrPerm> drPrPerms;

    /**
     * Arguments follow the order function, disabled, field, NewDrPerm, NewDrPrPerm. The first two
     * share a type, so a swap still compiles.
     */
    public GetUserAllPermResp(List<UserFuncPerm> funcPerms, List<UserFuncPerm> disFuncPerms, List<UserFieldPerm> fieldPerms, List<NewDrPerm> drPerms, List<NewDrPrPerm> drPrPerms) {
        this.funcPerms = funcPerms;
        this.disFuncPerms = disFuncPerms;
        this.fieldPerms = fieldPerms;
        this.drPerms = drPerms;
        this.drPrPerms = drPrPerms;
    }

    public List<UserFuncPerm> getFuncPerms() {
        return funcPerms;
    }

    public List<UserFuncPerm> getDisFuncPerms() {
        return disFuncPerms;
    }

    public List<UserFieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public List<NewDrPerm> getDrPerms() {
        return drPerms;
    }

    public List<NewDrPrPerm> getDrPrPerms() {
        return drPrPerms;
    }
}
