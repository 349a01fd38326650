package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

/** The fields a field permission can be set on, as the field choice page lists them. */
public class ChoiceFieldPageCustomQuery {
    /**
     * One map per field of the entity and of its entries ("field_id": the field's key, "field_name": its
     * caption), in metadata order; primary keys and the entries themselves are left out.
     */
    public List<Map<String, String>> parseProperty(MainEntityType mainEntityType) {
        List<Map<String, String>> fields = new ArrayList<>();
        parseProperty(mainEntityType, fields);
        return fields;
    }

    private void parseProperty(DynamicObjectType type, List<Map<String, String>> fields) {
        for (DynamicProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey()) {
                continue;
            }
            if (prop.isKind("entry") && !(prop instanceof MulBasedataProp)) {
                parseProperty(prop.getItemType(), fields);
                continue;
            }
            Map<String, String> field = new HashMap<>(2);
            field.put("field_id", prop.getName());
            field.put("field_name", prop.getDisplayName().getLocaleValue());
            fields.add(field);
        }
    }
}
