package kd.bos.permission.cache.helper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Admin groups (perm_admingroup): their base info, their superiors, and the groups of a user.
 */
public class AdminGroupHelper {

    private static final String PERM_ADMINGROUP = "perm_admingroup";

    /**
     * Each group with all its superiors up to the top group (and itself when includeSelf), read
     * through the parent links one level at a time.
     */
    public static Map<Long, Set<Long>> getGrpIdAllSuper(Set<Long> admGrpIdSet, boolean includeSelf) {
        Map<Long, Long> parentMap = new HashMap<>(16);
        Set<Long> toRead = new HashSet<>(admGrpIdSet);
        while (!toRead.isEmpty()) {
            Set<Long> next = new HashSet<>(8);
            try (DataSet ds = QueryServiceHelper.queryDataSet("AdminGroupHelper.getGrpIdAllSuper", PERM_ADMINGROUP,
                    "id, parent", new QFilter[]{new QFilter("id", "in", toRead)}, null)) {
                for (Row row : ds) {
                    Long parent = row.getLong("parent");
                    parentMap.put(row.getLong("id"), parent);
                    if (null != parent && 0L != parent && !parentMap.containsKey(parent)) {
                        next.add(parent);
                    }
                }
            }
            toRead = next;
        }
        Map<Long, Set<Long>> result = new HashMap<>(admGrpIdSet.size());
        for (Long admGrpId : admGrpIdSet) {
            Set<Long> supers = new HashSet<>(8);
            if (includeSelf) {
                supers.add(admGrpId);
            }
            Long parent = parentMap.get(admGrpId);
            while (null != parent && 0L != parent && supers.add(parent)) {
                parent = parentMap.get(parent);
            }
            result.put(admGrpId, supers);
        }
        return result;
    }

    /** Base info of the groups by id; a top group has parent 0. */
    public static Map<Long, AdmGroup> getAdmGroupInfoMap(Set<Long> admGrpIdSet) {
        Map<Long, AdmGroup> map = new HashMap<>(8);
        for (AdmGroup one : query(new QFilter("id", "in", admGrpIdSet))) {
            map.put(one.getId(), one);
        }
        return map;
    }

    /** Groups whose field (number or name) is one of values (all groups when values is null), by that field. */
    public static Map<String, Set<AdmGroup>> getAdminGrpMap(Set<String> values, String field) {
        return groupBy(query(null == values ? null : new QFilter(field, "in", values)), field);
    }

    /** The groups of the user in the enabled admin scheme, by field (number or name). */
    public static Map<String, Set<AdmGroup>> getAdmGrpMap(Long userId, String field) {
        GetUserAdmGrpReq req = new GetUserAdmGrpReq();
        req.setUserIdSet(new HashSet<>(Collections.singleton(userId)));
        return groupBy(getAdmGroupInfoMap(UserAdmGrpService.getAdmGrpIdSet(req)).values(), field);
    }

    /** The groups the user may pick (his groups and their subordinates; the current user when userId is null), by field. */
    public static Map<String, Set<AdmGroup>> getAdmGrpF7Map(String field, Long userId) {
        Long user = null == userId ? RequestContext.get().getCurrUserId() : userId;
        Set<Long> ids = AdminGroupService.getCanOperAdmGroupIdSet(user, true, "0").stream().map(Long::valueOf)
                .collect(Collectors.toSet());
        return groupBy(getAdmGroupInfoMap(ids).values(), field);
    }

    public static Set<Long> getAllAdminGrpIdSet() {
        return query(null).stream().map(AdmGroup::getId).collect(Collectors.toSet());
    }

    /** Of the current user's groups with one of the names, the one with the smallest number; null when none. */
    public static AdmGroup getNumSmallest(Set<String> admGrpNameSet) {
        Map<String, Set<AdmGroup>> userGroups = getAdmGrpMap(RequestContext.get().getCurrUserId(), "name");
        return admGrpNameSet.stream().filter(userGroups::containsKey).flatMap(x -> userGroups.get(x).stream())
                .min(Comparator.comparing(AdmGroup::getNumber)).orElse(null);
    }

    public static Map<Long, Set<Long>> getAdmGrpUserIdSetMap(Set<Long> admGrpIdSet, boolean includeOrgAddUser) {
        return UserAdmGrpService.getAdmGrpUserIdSetMap(admGrpIdSet, includeOrgAddUser);
    }

    private static Set<AdmGroup> query(QFilter filter) {
        Set<AdmGroup> result = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("AdminGroupHelper.query", PERM_ADMINGROUP,
                "id, number, name, parent, level, longnumber, isdomain, domain",
                null == filter ? null : new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                // Read as AdminGroupService.getAdmGrpMap reads them, so both views of a group are equal.
                AdmGroup one = new AdmGroup();
                one.setId(row.getLong("id"));
                one.setNumber(row.getString("number"));
                one.setName(row.getString("name"));
                one.setParent(row.getLong("parent"));
                one.setLevel(row.getInteger("level"));
                one.setLongNum(row.getString("longnumber"));
                one.setDomainGroup(row.getBoolean("isdomain"));
                one.setDomain(row.getLong("domain"));
                result.add(one);
            }
        }
        return result;
    }

    private static Map<String, Set<AdmGroup>> groupBy(Iterable<AdmGroup> groups, String field) {
        Map<String, Set<AdmGroup>> map = new HashMap<>(8);
        for (AdmGroup one : groups) {
            map.computeIfAbsent("name".equals(field) ? one.getName() : one.getNumber(), k -> new HashSet<>(2)).add(one);
        }
        return map;
    }
}
