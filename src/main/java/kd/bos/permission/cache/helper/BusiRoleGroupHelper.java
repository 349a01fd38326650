/*
 * Looks up business role groups by number with one query on perm_bizrolegroup, filtered by an "in"
 * on the given numbers; each row becomes a BusiRoleGroup, collected under its own number.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;
import kd.bos.servicehelper.QueryServiceHelper;

/** Groups of business roles (perm_bizrolegroup). */
public class BusiRoleGroupHelper {

    /** Groups by number; a number without a group is absent. */
    public static Map<String, Set<BusiRoleGroup>> getNumberGroupMap(Set<String> numberSet) {
        Map<String, Set<BusiRoleGroup>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_bizrolegroup", "id, number, name",
                new QFilter[] {new QFilter("number", "in", numberSet)})) {
            BusiRoleGroup group = new BusiRoleGroup();
            // The id is read as a long here, while the common role groups read it as a string.
            group.setId(row.getLong("id"));
            group.setNumber(row.getString("number"));
            group.setName(row.getString("name"));
            // Each row is added to the set of its number, so a map key exists only for a number
            // that matched at least one row, never with an empty set.
            result.computeIfAbsent(group.getNumber(), k -> new HashSet<>(1)).add(group);
        }
        return result;
    }
}
