/*
 * Carries the permission rows added per user id after a direct permission save, one map for each
 * kind of row: UserFuncDim, UserFieldPermDim, UserFieldPermScheme, UserDrDim and UserDrPrDim. It
 * extends PermOperationReq, so whatever that base holds travels with these maps. Each value is a
 * Set, so repeated rows for one user collapse by the element type's equals.
 */
package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserDrDim;
import kd.bos.permission.model.perm.user.UserDrPrDim;
import kd.bos.permission.model.perm.user.UserFieldPermDim;
import kd.bos.permission.model.perm.user.UserFuncDim;

/** After-save hook request of user direct permissions: the added rows by user id. */
public class UserDirectPermAfterSaveReq extends PermOperationReq {
    /**
     * Keyed by user id; the value is the set of UserFuncDim rows that user gained.
     */
    private Map<Long, Set<UserFuncDim>> addUserUFDMap;
    private Map<Long, Set<UserFieldPermDim>> addUFPDMap;
    /**
     * Field permission schemes by user id, a separate map from the field permission rows above it.
     */
    private Map<Long, Set<UserFieldPermScheme>> addUFPSMap;
    private Map<Long, Set<UserDrDim>> addUDRMap;
    private Map<Long, Set<UserDrPrDim>> addUDRPRMap;

    public Map<Long, Set<UserFuncDim>> getAddUserUFDMap() {
        return addUserUFDMap;
    }

    public void setAddUserUFDMap(Map<Long, Set<UserFuncDim>> addUserUFDMap) {
        this.addUserUFDMap = addUserUFDMap;
    }

    public Map<Long, Set<UserFieldPermDim>> getAddUFPDMap() {
        return addUFPDMap;
    }

    public Map<Long, Set<UserFieldPermScheme>> getAddUFPSMap() {
        return addUFPSMap;
    }

    public Map<Long, Set<UserDrDim>> getAddUDRMap() {
        return addUDRMap;
    }

    public Map<Long, Set<UserDrPrDim>> getAddUDRPRMap() {
        return addUDRPRMap;
    }
}
