// Stand-in for the host platform: an entity object whose properties its DynamicObjectType declares.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    // the <ref>_id of each reference set to null: the id it held stays (setting <ref>_id to null clears it)
    private final Map<String, Object> refIds = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        DynamicProperty pk = type.getPrimaryKey();
        if (pk != null && pk.isKind("long")) {
            values.put(pk.getName(), 0L);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
    }

    /** Whether the property holds a value (was loaded or set). */
    public boolean hasValue(String name) {
        DynamicProperty p = type.findProperty(name);
        return p != null && values.containsKey(p.getName());
    }

    /** A property, <ref>_id (the id of a reference), or a dotted path through references. */
    public Object get(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p != null) {
            Object v = values.get(p.getName());
            if (v == null && p.isKind("entry")) {
                v = new DynamicObjectCollection(p.getItemType());
                values.put(p.getName(), v);
            } else if (v == null && p.isKind("ml")) {
                v = new LocaleString();
                values.put(p.getName(), v);
            }
            return v;
        }
        p = refOf(name);
        if (p != null) {
            Object v = values.get(p.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : refIds.get(p.getName());
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.findProperty(name.substring(0, dot)) != null) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        throw new ORMDesignException("The entity " + type.getName() + " has no property " + name);
    }

    private DynamicProperty refOf(String name) {
        DynamicProperty p = name.endsWith("_id") ? type.findProperty(name.substring(0, name.length() - 3)) : null;
        return p != null && p.isKind("ref") ? p : null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.findProperty(name);
        if (p == null && (p = refOf(name)) == null) {
            throw new ORMDesignException("The entity " + type.getName() + " has no property " + name);
        }
        if (p.isKind("ref")) {
            refIds.put(p.getName(), value == null && name.equals(p.getName()) ? get(name + "_id") : null);
        }
        if (p.isKind("ref") && value != null && !(value instanceof DynamicObject)) {
            // an id; 0 or blank is no reference
            DynamicObject ref = new DynamicObject(EntityMetadataCache.getRefType(p.getRefEntity()));
            ref.set(ref.type.getPrimaryKey().getName(), value);
            value = "0".equals(value.toString().trim()) || value.toString().isBlank() ? null : ref;
        } else if (p.isKind("bool") && value instanceof String) {
            value = Row.toBool(value);
        } else if (p.isKind("ml") && value instanceof String) {
            LocaleString ls = getLocaleString(p.getName());
            ls.setLocaleValue((String) value);
            value = ls;
        }
        values.put(p.getName(), value);
    }

    public String getString(String name) {
        return Row.toStr(get(name));
    }

    public long getLong(String name) {
        Object v = get(name);
        Long l = Row.toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Row.toBool(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return (LocaleString) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
