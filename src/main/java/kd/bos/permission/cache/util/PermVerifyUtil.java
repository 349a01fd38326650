package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Checks of imported data against the rows that exist. */
public class PermVerifyUtil {

    /** number -> whether a row of the entity has it, for the numbers; for every existing number when numbers is null. */
    public static Map<String, Boolean> getExistMapByNum(String entityNum, Set<String> numbers) {
        Map<String, Boolean> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityNum, "number",
                numbers == null ? null : new QFilter[]{new QFilter("number", "in", numbers)})) {
            result.put(row.getString("number"), Boolean.TRUE);
        }
        if (numbers != null) {
            numbers.forEach(n -> result.putIfAbsent(n, Boolean.FALSE));
        }
        return result;
    }
}
