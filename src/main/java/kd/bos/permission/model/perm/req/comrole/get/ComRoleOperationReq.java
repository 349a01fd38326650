/*
 * Adds two inputs to PermOperationReq for a common role follow-up step: a notice switch and the
 * roles as they stood before the change.
 */
package kd.bos.permission.model.perm.req.comrole.get;

import java.util.Map;

import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.req.PermOperationReq;

/** Common role save/delete follow-up: permChangeNotice empty or "1" notifies the users; preComRoleBaseMap holds the roles before. */
public class ComRoleOperationReq extends PermOperationReq {
    /**
     * A String, not a boolean, so null, empty and other values stay distinct.
     */
    private String permChangeNotice;
    /**
     * Keyed by a String; as a before-state snapshot it must be filled before the role is saved or
     * deleted.
     */
    private Map<String, ComRole> preComRoleBaseMap;

    public String getPermChangeNotice() {
        return permChangeNotice;
    }

    public void setPermChangeNotice(String permChangeNotice) {
        this.permChangeNotice = permChangeNotice;
    }

    public Map<String, ComRole> getPreComRoleBaseMap() {
        return preComRoleBaseMap;
    }

    public void setPreComRoleBaseMap(Map<String, ComRole> preComRoleBaseMap) {
        this.preComRoleBaseMap = preComRoleBaseMap;
    }
}
