// Stand-in for the host platform: the metadata of a main entity (from src/main/resources/metadata).
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    /** The entity's whole definition in the metadata file, for the host-metadata keys. */
    protected final Map<String, Object> definition;

    public MainEntityType(String name, String table, Map<String, Object> definition) {
        super(name, table, null);
        this.definition = definition;
    }

    public LocaleString getDisplayName() {
        Object name = definition.get("name");
        return new LocaleString(name == null ? getName() : name.toString());
    }

    public String getMainOrg() {
        return (String) definition.get("mainOrg");
    }

    @SuppressWarnings("unchecked")
    public PermissionControlType getPermissionControlType() {
        Map<String, Object> def = (Map<String, Object>) definition.get("permCtrl");
        return new PermissionControlType(def == null ? Map.of() : def, getMainOrg());
    }

    /** For a form showing another entity, that entity (metadata key "entityTypeId"); null otherwise. */
    public String getEntityTypeId() {
        return (String) definition.get("entityTypeId");
    }

    /** The operation plug-in classes (metadata key "plugins"), in order. */
    @SuppressWarnings("unchecked")
    public List<String> getOperationPlugins() {
        List<String> plugins = (List<String>) definition.get("plugins");
        return plugins == null ? List.of() : plugins;
    }

    /** The property values an operation sets (metadata key "operations"); null when the entity does not define it. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPropertySetOperation(String operationKey) {
        Map<String, Object> ops = (Map<String, Object>) definition.get("operations");
        return ops == null ? null : (Map<String, Object>) ops.get(operationKey);
    }

    /** The id of the app the entity belongs to (metadata key "app"); null when not declared. */
    public String getBizAppId() {
        return (String) definition.get("app");
    }
}
