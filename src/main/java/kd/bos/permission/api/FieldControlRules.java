package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Field control rules of a user on an entity, by dimension object id (0 when the entity has no dimension control). */
public class FieldControlRules implements Serializable {
    private Map<Long, FieldControlRule> dimObjRules = new HashMap<>(8);

    public Map<Long, FieldControlRule> getDimObjRules() {
        return dimObjRules;
    }

    public void setDimObjRules(Map<Long, FieldControlRule> dimObjRules) {
        this.dimObjRules = dimObjRules;
    }
}
