// Stand-in for the host platform: loads whole entity objects (entries and references nested) and makes new ones.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.create().load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.create().load(entityName, selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** One page (pageIndex from 0) of the objects in orderBy order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
        return Arrays.copyOfRange(all, Math.min(all.length, pageIndex * pageSize), Math.min(all.length, (pageIndex + 1) * pageSize));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] objs = ORM.create().load(entityName, selectProperties, List.of(pk)).toArray(new DynamicObject[0]);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Each of these four overloads reads the database on every call, just as loadSingle does,
     * whereas the platform answers them from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The objects by id (read afresh: the stand-in keeps no cache). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters, orderBy)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
