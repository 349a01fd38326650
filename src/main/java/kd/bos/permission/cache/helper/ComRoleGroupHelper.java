/*
 * Looks up common role groups by number with one query on perm_rolegroup, filtered by an "in" on
 * the given numbers; each row becomes a ComRoleGroup, collected under its own number.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.servicehelper.QueryServiceHelper;

/** Groups of common roles (perm_rolegroup). */
public class ComRoleGroupHelper {

    /** Groups by number; a number without a group is absent. */
    public static Map<String, Set<ComRoleGroup>> getNumberGroupMap(Set<String> numberSet) {
        Map<String, Set<ComRoleGroup>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_rolegroup", "id, number, name",
                new QFilter[] {new QFilter("number", "in", numberSet)})) {
            ComRoleGroup group = new ComRoleGroup();
            // The id is kept as a string here, while business role groups read it as a long.
            group.setId(row.getString("id"));
            group.setNumber(row.getString("number"));
            group.setName(row.getString("name"));
            // Only numbers that matched a row become keys; a requested number with no group is
            // left out, not mapped to an empty set.
            result.computeIfAbsent(group.getNumber(), k -> new HashSet<>(1)).add(group);
        }
        return result;
    }
}
