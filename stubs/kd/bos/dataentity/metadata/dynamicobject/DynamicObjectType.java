// Stand-in for the host platform: a dynamic entity type: name, table, primary key and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final String parentKey;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this(name, null, null);
    }

    /** alias: the table; parentKey: for an entry, its column holding the parent's id. */
    public DynamicObjectType(String name, String alias, String parentKey) {
        this.name = name;
        this.alias = alias;
        this.parentKey = parentKey;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void addProperty(DynamicProperty property, boolean isPrimaryKey) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
        if (isPrimaryKey) {
            primaryKey = property;
        }
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public DynamicProperty findProperty(String name) {
        return properties.get(name.toLowerCase(Locale.ROOT));
    }

    public DynamicProperty getProperty(String name) {
        return findProperty(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }
}
