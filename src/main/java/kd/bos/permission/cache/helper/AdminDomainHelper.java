/*
 * Reads the entries of the requested enabled admin domains and turns each app, entity and
 * permission item into an AdmGrpFunperm. Each one is stamped with the given group's id, number and
 * name, and the results are grouped by domain id.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Admin domains (perm_admindomain): the function permissions a domain holds.
 */
public class AdminDomainHelper {

    /** The function permissions of each enabled domain, as held by the given group; domains without any are absent. */
    public static Map<Long, Set<AdmGrpFunperm>> getDomainIdAdmGrpFunpermSetMap(Set<Long> domainIdSet, AdmGroup admGroup) {
        Map<Long, Set<AdmGrpFunperm>> map = new HashMap<>(8);
        // The query returns one row per domain entry; try-with-resources closes the DataSet even
        // if building a permission throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AdminDomainHelper.getDomainIdAdmGrpFunpermSetMap",
                "perm_admindomain", "id, entryentity.app, entryentity.entitynum, entryentity.permitem",
                new QFilter[]{new QFilter("id", "in", domainIdSet), new QFilter("enable", "=", "1")}, null)) {
            for (Row row : ds) {
                String appId = row.getString("entryentity.app");
                // A row whose app is null is skipped, so a domain that has only such rows gets no
                // key in the map.
                if (null == appId) {
                    continue;
                }
                map.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(8)).add(new AdmGrpFunperm(null,
                        admGroup.getId(), admGroup.getNumber(), admGroup.getName(), appId.trim(), null, null,
                        row.getString("entryentity.entitynum").trim(), null, row.getString("entryentity.permitem").trim(),
                        null, null));
            }
        }
        return map;
    }
}
