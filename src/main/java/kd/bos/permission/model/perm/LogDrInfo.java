package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Set;

/** Data rule state (rules and property rules) before or after a change, for a permission log only. */
public class LogDrInfo implements Serializable {
    private Set<NewDrPerm> newDrPermSet;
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
