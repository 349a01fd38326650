/*
 * Holds two sets of data rule entries, NewDrPerm and NewDrPrPerm. It is the parent of
 * GetBusiRoleAllPermResp, so that type carries these sets too.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;

/** Data rules of a business role (from its enabled common roles). */
public class GetBusiRoleDataRuleResp implements Serializable {
    private Set<NewDrPerm> newDrPermSet;
    /**
     * A separate element type from newDrPermSet, held in its own set.
     */
    private Set<NewDrPrPerm> newDrPrPermSet;

    public Set<NewDrPerm> getNewDrPermSet() {
        return newDrPermSet;
    }

    public void setNewDrPermSet(Set<NewDrPerm> newDrPermSet) {
        this.newDrPermSet = newDrPermSet;
    }

    public Set<NewDrPrPerm> getNewDrPrPermSet() {
        return newDrPrPermSet;
    }

    public void setNewDrPrPermSet(Set<NewDrPrPerm> newDrPrPermSet) {
        this.newDrPrPermSet = newDrPrPermSet;
    }
}
