// Stand-in for the host platform: the organisation service, over the trees of bos_org_structure (one per view).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    private static final String FIELDS = "org, parent, isfreeze, org.enable enable";

    private static List<DynamicObject> tree(QFilter viewFilter) {
        return QueryServiceHelper.query("bos_org_structure", FIELDS, new QFilter[]{viewFilter}, "longnumber");
    }

    private static QFilter view(String viewNumber) {
        return OrgViewUtils.getOrgViewFilter(viewNumber);
    }

    private static QFilter view(long viewId) {
        return new QFilter("view", "=", viewId);
    }

    /** The root of the administrative view (id 1). */
    public static long getRootOrgId() {
        List<DynamicObject> roots = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[]{view(1L), new QFilter("parent", "=", 0L)}, "org");
        return roots.isEmpty() ? 0L : roots.get(0).getLong("org");
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation();
    }

    /** The direct parent of the org in the view; empty at the root. */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> result = new ArrayList<>(1);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "parent",
                new QFilter[]{view(viewNumber), new QFilter("org", "=", orgId)})) {
            if (row.getLong("parent") != 0) {
                result.add(row.getLong("parent"));
            }
        }
        return result;
    }

    /** Every superior of each org in the view, nearest first. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        tree(view(viewNumber)).forEach(r -> parents.put(r.getLong("org"), r.getLong("parent")));
        Map<Long, List<Long>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            List<Long> superiors = new ArrayList<>();
            for (Long p = parents.get(orgId); p != null && p != 0 && !superiors.contains(p); p = parents.get(p)) {
                superiors.add(p);
            }
            result.put(orgId, superiors);
        }
        return result;
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf, false);
    }

    /** The orgs below the given ones in the view (and themselves when includeSelf); onlyEnable drops disabled ones. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return subordinates(tree(view(viewId)), orgIds, Integer.MAX_VALUE, includeSelf, onlyEnable);
    }

    /** The orgs at most level levels below the given ones in the administrative view. */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        return subordinates(tree(view(1L)), orgIds, level, includeSelf, false);
    }

    private static List<Long> subordinates(List<DynamicObject> tree, Collection<Long> orgIds, int levels, boolean includeSelf,
            boolean onlyEnable) {
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        tree.forEach(r -> children.computeIfAbsent(r.getLong("parent"), k -> new ArrayList<>()).add(r));
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            tree.stream().filter(r -> orgIds.contains(r.getLong("org")) && (!onlyEnable || r.getBoolean("enable")))
                    .forEach(r -> result.add(r.getLong("org")));
        }
        Set<Long> level = new LinkedHashSet<>(orgIds);
        for (int i = 0; i < levels && !level.isEmpty(); i++) {
            Set<Long> next = new LinkedHashSet<>();
            for (Long orgId : level) {
                for (DynamicObject child : children.getOrDefault(orgId, List.of())) {
                    long id = child.getLong("org");
                    if (!result.contains(id) && (!onlyEnable || child.getBoolean("enable"))) {
                        result.add(id);
                    }
                    next.add(id);
                }
            }
            next.removeAll(level);
            level = next;
        }
        return new ArrayList<>(result);
    }

    /** The given orgs that are in the view, enabled (checkEnable) and not frozen there (checkFreeze). */
    public static List<Long> filterOrg(List<Long> orgIds, long viewId, boolean checkEnable, boolean checkFreeze) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", FIELDS,
                new QFilter[]{view(viewId), new QFilter("org", "in", orgIds)})) {
            if ((!checkEnable || row.getBoolean("enable")) && (!checkFreeze || !row.getBoolean("isfreeze"))) {
                result.add(row.getLong("org"));
            }
        }
        return result;
    }

    /** The given orgs that carry the view's duty, that is, that are in its tree. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        List<Long> result = new ArrayList<>();
        QueryServiceHelper.query("bos_org_structure", "org", new QFilter[]{view(viewNumber), new QFilter("org", "in", orgIds)})
                .forEach(r -> result.add(r.getLong("org")));
        return result;
    }

    /** The enabled orgs of the view. */
    public static List<Long> getAllOrg(String viewNumber) {
        return getAllOrgByViewNumber(viewNumber, false);
    }

    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisable) {
        List<Long> result = new ArrayList<>();
        tree(view(viewNumber)).stream().filter(r -> includeDisable || r.getBoolean("enable")).forEach(r -> result.add(r.getLong("org")));
        return result;
    }
}
