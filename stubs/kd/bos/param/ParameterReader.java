// Stand-in for the host platform: the parameters set on a bill form (t_bas_billparameter).
package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterReader {
    /** The form's parameters, one property a parameter key. */
    public static DynamicObject getBillParameter(String formId) {
        Map<String, String> params = DB.query(DBRoute.base, "SELECT fkey, fvalue FROM t_bas_billparameter WHERE fformid = ?",
                new Object[]{formId}, rs -> {
                    Map<String, String> map = new LinkedHashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
        DynamicObjectType type = new DynamicObjectType(formId);
        params.keySet().forEach(k -> type.addProperty(new DynamicProperty(k, k, "text", null, null), false));
        DynamicObject param = new DynamicObject(type);
        params.forEach(param::set);
        return param;
    }
}
