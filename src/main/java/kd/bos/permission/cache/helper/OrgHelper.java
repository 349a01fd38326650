package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.model.perm.Dim;
import kd.bos.servicehelper.QueryServiceHelper;

/** Organisations (bos_org) and their patterns. */
public class OrgHelper {

    /** The orgs with the ids, by id. */
    public static Map<Long, Org> getOrgMap(List<Long> orgIds) {
        Map<Long, Org> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id, name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            Org org = new Org();
            org.setOrgId(row.getLong("id"));
            org.setOrgName(row.getString("name"));
            map.put(org.getOrgId(), org);
        }
        return map;
    }

    /** The orgs whose property (id, number or name) has one of the values, as dimension objects by that value. */
    public static Map<String, Set<Dim>> getOrgMap(Set<String> values, String field) {
        return IsoDimHelper.getDimSetMap(values, field, "bos_org");
    }

    /** The pattern type of every org pattern, by the pattern id as text. */
    public static Map<String, String> getOrgPatternTypeMap() {
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_pattern", "id, patterntype", null)) {
            map.put(row.getString("id"), row.getString("patterntype"));
        }
        return map;
    }
}
