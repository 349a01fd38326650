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
    private List<UserFuncPerm> disFuncPerms;
    private List<UserFieldPerm> fieldPerms;
    private List<NewDrPerm> drPerms;
    private List<NewDrPrPerm> drPrPerms;

    public GetUserAllPermResp() {
    }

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

    public void setFuncPerms(List<UserFuncPerm> funcPerms) {
        this.funcPerms = funcPerms;
    }

    public List<UserFuncPerm> getDisFuncPerms() {
        return disFuncPerms;
    }

    public void setDisFuncPerms(List<UserFuncPerm> disFuncPerms) {
        this.disFuncPerms = disFuncPerms;
    }

    public List<UserFieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public void setFieldPerms(List<UserFieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    public List<NewDrPerm> getDrPerms() {
        return drPerms;
    }

    public void setDrPerms(List<NewDrPerm> drPerms) {
        this.drPerms = drPerms;
    }

    public List<NewDrPrPerm> getDrPrPerms() {
        return drPrPerms;
    }

    public void setDrPrPerms(List<NewDrPrPerm> drPrPerms) {
        this.drPrPerms = drPrPerms;
    }
}
