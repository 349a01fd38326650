// Stand-in for the host platform: deletes entity rows with their multi-language texts, entries and multi-references.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return delete(EntityMetadataCache.getDataEntityType(entityName),
                ORM.create().load(entityName, "id", filters, null).stream().map(DynamicObject::getPkValue).toArray());
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(type.getName());
        return ORM.delete(t, t.getPrimaryKey().getAlias(), Arrays.asList(pks));
    }
}
