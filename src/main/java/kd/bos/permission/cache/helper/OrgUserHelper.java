/*
 * Reads the user-role assignment rows of one role through the ORM query service and copies each
 * row into a PermUserRole, turning every non-null optional argument into one more filter.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;

/** The user-role-dimension assignments (perm_userrole). */
public class OrgUserHelper {

    /** The assignments of a role; each other argument narrows them when not null (the dimension type in either form, DIM_ORG or bos_org). */
    public static List<PermUserRole> getByRoleAndDim(String roleId, Long userId, Long dimId, Long bizRoleId, String dimType) {
        // The role filter is always applied, and each later filter only for a non-null argument.
        // Passing only roleId therefore returns every assignment of that role across all users and
        // dimensions.
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("role", "=", roleId));
        if (null != userId) {
            filters.add(new QFilter("user", "=", userId));
        }
        if (null != dimId) {
            filters.add(new QFilter("org", "=", dimId));
        }
        if (null != bizRoleId) {
            filters.add(new QFilter("bizroleid", "=", bizRoleId));
        }
        if (null != dimType) {
            filters.add(new QFilter("dimtype", "in", PermCommonUtil.getSuitableDimType(dimType)));
        }
        List<PermUserRole> list = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user, org, dimtype, includesuborg, starttime, endtime",
                filters.toArray(new QFilter[0]))) {
            PermUserRole one = new PermUserRole();
            one.setFuserid(row.getLong("user"));
            one.setForgid(row.getLong("org"));
            one.setFdimtype(row.getString("dimtype"));
            Object includeSub = row.get("includesuborg");
            // The include-sub-org flag is turned into text: Boolean true becomes "1" and false
            // becomes "0". Any other value goes through String.valueOf, so a null column yields
            // the text "null".
            one.setFisincludesuborg(includeSub instanceof Boolean ? ((Boolean) includeSub ? "1" : "0") : String.valueOf(includeSub));
            one.setFstarttime(row.getDate("starttime"));
            one.setFendtime(row.getDate("endtime"));
            list.add(one);
        }
        return list;
    }
}
