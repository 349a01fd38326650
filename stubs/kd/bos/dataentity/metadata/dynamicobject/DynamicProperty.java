// Stand-in for the host platform: a property of a dynamic entity type, with its column and kind.
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    // kinds: text, ml (multi-language text), flag ("0"/"1"), bool, date, int, long, decimal, ref, entry
    private final String name;
    private final String alias;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private String caption;

    public DynamicProperty(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    /** The column (the child table for an entry). */
    public String getAlias() {
        return alias;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The caption (metadata key "captions"), else the name. */
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    public void setDisplayName(String caption) {
        this.caption = caption;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isKind(String k) {
        return k.equals(kind);
    }

    public int getDbType() {
        return isKind("long") ? Types.BIGINT : isKind("int") ? Types.INTEGER : Types.VARCHAR;
    }

    /** A column value as the DynamicObject holds it. */
    public Object read(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "flag":
                return v.toString().trim();
            case "bool":
                return Row.toBool(v);
            case "long":
                return Row.toLong(v);
            case "int":
                return Row.toLong(v).intValue();
            case "decimal":
                return Row.toDecimal(v);
            case "ref":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v;
            case "date":
                return v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v;
            default:
                return v;
        }
    }
}
