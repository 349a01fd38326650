/*
 * Holds five filter criteria fixed at construction. There are no setters, but each Set is kept by
 * reference, so later changes to a passed Set show through.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/** Filter of permission control types; a null criterion does not filter. */
public class PermCtrlTypeReq {
    private Set<String> idSet;
    private Set<String> numberSet;
    private Set<String> nameSet;
    private Set<String> entityNumSet;
    private Boolean enable;

    /**
     * Stores each argument as given, null included. The four Set arguments share one type, so
     * swapping two of them still compiles.
     */
    public PermCtrlTypeReq(Set<String> idSet, Set<String> numberSet, Set<String> nameSet, Set<String> entityNumSet,
            Boolean enable) {
        this.idSet = idSet;
        this.numberSet = numberSet;
        this.nameSet = nameSet;
        this.entityNumSet = entityNumSet;
        this.enable = enable;
    }

    public Set<String> getIdSet() {
        return idSet;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public Set<String> getNameSet() {
        return nameSet;
    }

    public Set<String> getEntityNumSet() {
        return entityNumSet;
    }

    public Boolean getEnable() {
        return enable;
    }
}
