// Stand-in for the host platform: flat queries over entities (rows keyed by the select names).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(null, entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(null, entityName, selectFields, filters, orderBys);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(algoKey, entityName, selectFields, filters, orderBys)) {
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(null, entityName, selectFields, filters, null, 1)) {
            DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public static boolean exists(String entityName, Object pk) {
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        return exists(entityName, new QFilter[]{new QFilter(pkName, "=", pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        try (DataSet ds = ORM.create().queryDataSet(null, entityName, "id", filters, null, 1)) {
            return ds.hasNext();
        }
    }
}
