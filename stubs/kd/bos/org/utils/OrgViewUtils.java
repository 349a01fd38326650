// Stand-in for the host platform: helpers over the organisation views (long numbers, common fields, full names).
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgViewUtils {
    /** The bos_org_structure rows of the view with this number. */
    public static QFilter getOrgViewFilter(String viewNumber) {
        return new QFilter("view.number", "=", viewNumber);
    }

    /** The long numbers of every superior, nearest first: "A!B!C" gives "A!B", "A". */
    public static List<String> getAllSuperiorLongnumber(String longNumber) {
        List<String> result = new ArrayList<>();
        for (int i = longNumber.lastIndexOf('!'); i > 0; i = longNumber.lastIndexOf('!', i - 1)) {
            result.add(longNumber.substring(0, i));
        }
        return result;
    }

    /** Stamps a base-data object: a new one gets id, master id, creator, status and enable; every one gets modifier and time. */
    public static void genCommonField(DynamicObject obj, boolean isNew) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (isNew) {
            if (obj.getLong("id") == 0) {
                obj.set("id", DB.genLongId(obj.getDataEntityType().getAlias()));
            }
            obj.set("masterid", obj.getLong("id"));
            obj.set("creator", userId);
            obj.set("createtime", now);
            obj.set("status", "C");
            obj.set("enable", "1");
        }
        obj.set("modifier", userId);
        obj.set("modifytime", now);
    }

    /** The full name of each org in the administrative view: the names from the root down, joined by "/". */
    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgIds);
        List<Long> all = new ArrayList<>(orgIds);
        superiors.values().forEach(all::addAll);
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "name",
                new QFilter[]{new QFilter("id", "in", all)});
        Map<Long, String> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (!orgs.containsKey(orgId)) {
                continue;
            }
            List<Long> path = new ArrayList<>(superiors.getOrDefault(orgId, new ArrayList<>()));
            Collections.reverse(path);
            path.add(orgId);
            List<String> names = new ArrayList<>(path.size());
            path.stream().filter(orgs::containsKey).forEach(id -> names.add(orgs.get(id).getString("name")));
            result.put(orgId, String.join("/", names));
        }
        return result;
    }
}
