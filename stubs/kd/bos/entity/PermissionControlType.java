// Stand-in for the host platform: how an entity controls permission (its metadata key "permCtrl").
package kd.bos.entity;

import java.util.Map;

public class PermissionControlType {
    private final Map<String, Object> def;
    private final String mainOrg;

    /** def: the entity's "permCtrl" object (may be empty); mainOrg: its main org field. */
    PermissionControlType(Map<String, Object> def, String mainOrg) {
        this.def = def;
        this.mainOrg = mainOrg;
    }

    private boolean flag(String key, boolean defaultValue) {
        Object v = def.get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.toString());
    }

    /** The control type number (DIM_ORG, DIM_NULL ...); DIM_ORG when the entity has a main org, else DIM_NULL. */
    public String getDimension() {
        Object v = def.get("dimension");
        return v != null ? v.toString() : mainOrg == null ? "DIM_NULL" : "DIM_ORG";
    }

    public String getDataDimensionField() {
        return (String) def.get("dataDimensionField");
    }

    public String getDataAssistDimensionField() {
        return (String) def.get("dataAssistDimensionField");
    }

    /** Whether the entity's functions are permission-controlled (default true). */
    public boolean isControlFunction() {
        return flag("controlFunction", true);
    }

    /** Whether an empty control object is allowed (default false). */
    public boolean isEmptyObject() {
        return flag("emptyObject", false);
    }

    /** Whether the anonymous user is exempt from the check (default false). */
    public boolean isAnonymousUserControl() {
        return flag("anonymousUserControl", false);
    }
}
