// Stand-in for the host platform: the metadata of a main entity (from src/main/resources/metadata).
package kd.bos.entity;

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
}
