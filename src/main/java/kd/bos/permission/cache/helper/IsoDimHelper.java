package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permission control types (perm_ctrltype: a number such as DIM_ORG, the "big" type, and the entity of
 * its control objects such as bos_org, the "small" type) and the control objects (isolation dimensions).
 */
public class IsoDimHelper {

    /** The control types the request selects (all when null), by number. */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> result = new HashMap<>(8);
        ctrlTypes(req).forEach(row -> result.put(row.getString("number"), toPermCtrlType(row)));
        return result;
    }

    /** The control types the request selects (all when null), by the entity of their control objects. */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> result = new HashMap<>(8);
        ctrlTypes(req).forEach(row -> result.put(row.getString("entitynum"), toPermCtrlType(row)));
        return result;
    }

    /** Control objects of the type (either form) whose field is one of the values, by that value. */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> values, String field, String dimType) {
        String entity = PermCommonUtil.getSuitableDimType(dimType)[1];
        Map<String, Set<Dim>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entity,
                "id".equals(field) || "number".equals(field) ? "id, number" : "id, number, " + field,
                new QFilter[]{new QFilter(field, "in", values)})) {
            Dim dim = new Dim();
            dim.setDimType(entity);
            dim.setDimId(row.getLong("id"));
            dim.setDimNumber(row.getString("number"));
            result.computeIfAbsent(row.getString(field), k -> new HashSet<>(1)).add(dim);
        }
        return result;
    }

    /** As getDimSetMap, the whole control objects. */
    public static Map<String, Set<DynamicObject>> getDimDynSetMap(Set<String> values, String field, String dimType) {
        String entity = PermCommonUtil.getSuitableDimType(dimType)[1];
        Map<String, Set<DynamicObject>> result = new HashMap<>(8);
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, null, new QFilter[]{new QFilter(field, "in", values)})) {
            result.computeIfAbsent(obj.getString(field), k -> new HashSet<>(1)).add(obj);
        }
        return result;
    }

    /** The control objects of the type (either form) with the ids, by id. */
    public static Map<Object, DynamicObject> getDimDynMapByDs(List<Long> ids, String dimType) {
        return BusinessDataServiceHelper.loadFromCache(PermCommonUtil.getSuitableDimType(dimType)[1],
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    private static List<DynamicObject> ctrlTypes(PermCtrlTypeReq req) {
        List<QFilter> filters = new ArrayList<>(5);
        if (req != null) {
            addIn(filters, "id", req.getIdSet());
            addIn(filters, "number", req.getNumberSet());
            addIn(filters, "name", req.getNameSet());
            addIn(filters, "entitynum", req.getEntityNumSet());
            if (req.getEnable() != null) {
                filters.add(new QFilter("enable", "=", req.getEnable() ? "1" : "0"));
            }
        }
        return QueryServiceHelper.query("perm_ctrltype", "id, number, name, entitynum", filters.toArray(new QFilter[0]));
    }

    private static void addIn(List<QFilter> filters, String field, Set<String> values) {
        if (values != null) {
            filters.add(new QFilter(field, "in", values));
        }
    }

    private static PermCtrlType toPermCtrlType(DynamicObject row) {
        PermCtrlType type = new PermCtrlType();
        type.setId(row.getString("id"));
        type.setNumber(row.getString("number"));
        type.setName(row.getString("name"));
        return type;
    }
}
