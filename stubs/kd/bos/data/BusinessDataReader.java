// Stand-in for the host platform: reads entity objects by id.
package kd.bos.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataReader {
    /** The objects by id (read afresh: the stand-in keeps no cache). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.create().load(type, Arrays.asList(pks))) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
