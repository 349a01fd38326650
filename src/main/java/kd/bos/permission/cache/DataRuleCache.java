/*
 * Works out which data rules limit a user on an entity, turns them into QFilter conditions, and
 * maintains the stored rules and their assignments to roles and users. Each filter method goes
 * through itemRules or propRules. These call loadRules once per user, app, entity and item or
 * property, and keep the resulting UserRules as JSON in the module cache. toFilter then builds the
 * QFilter, looking up each rule's condition through condition, which is cached by rule id. Every
 * writing method does its deletes and inserts in one transaction. Each one that succeeds ends with
 * removeAllCache, so both caches and DataPermissionCache are reloaded on the next read.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.service.FunctionPermission;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Data rules: the stored rules (perm_datarule / t_perm_datarule with ftype '1'; the condition is a QFilter
 * expression over the entity's own properties), their assignment to roles (old model: t_perm_roledatarules ->
 * t_perm_datarules -> the role's header in t_perm_datarule with its _entry / _prop rows, or a rule directly; new
 * model: t_perm_roledatarule, t_perm_roledatarule_prop) and to users (own rules with the direct grants in
 * t_perm_userdatarule(_prop); rule sets in t_perm_userdatarules; over-all rules in t_perm_useroveralldr), and the
 * filters they give a user. A user's grants on a dimension object (each role granting the item there, the direct
 * grant) combine with OR, so one unrestricted grant leaves the object unrestricted; the rule sets and over-all rules
 * then narrow the whole result (AND).
 */
public class DataRuleCache {
    private static final Log log = LogFactory.getLog(DataRuleCache.class);
    /**
     * The route used by every direct SQL statement in this class: rows, DB.execute and
     * DB.executeBatch. ORM reads through QueryServiceHelper and BusinessDataServiceHelper do not
     * use it.
     */
    private static final DBRoute ROUTE = DBRoute.permission;
    /**
     * Each of these tables refers to a rule through its fdataruleid column. delDataRule clears
     * them before deleting the rule row, so no grant, role header entry or rule set entry is left
     * pointing at a missing rule.
     */
    private static final String[] RULE_REF_TABLES = {"t_perm_roledatarule", "t_perm_roledatarule_prop", "t_perm_userdatarule",
            "t_perm_userdatarule_prop", "t_perm_datarule_entry", "t_perm_datarule_prop", "t_perm_datarules_entry", "t_perm_useroveralldr"};

    /** A user's rules on an entity: by dimension object granted (0 without dimension control; empty: not limited), and the rules narrowing all. */
    public static class UserRules {
        /**
         * Keyed by dimension object id; a missing key means there is no grant on that object. The
         * value holds the rule ids that are combined with OR on that object, and an empty set
         * marks the object as unrestricted.
         */
        public Map<Long, Set<Long>> dims = new HashMap<>(8);
        /**
         * Rule ids that toFilter ANDs onto the whole filter. loadRules fills this only for item
         * rules, never for base data property rules.
         */
        public Set<Long> overall = new HashSet<>(2);
    }

    // region filters

    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        // With withOrg set, each dimension object's rules apply only to rows of that object. Rows
        // of an unrestricted object pass as they are, while rows of a limited object must meet one
        // of its rules.
        return toFilter(itemRules(userId, appId, entityNum, permItemId), entityNum, null, true);
    }

    public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds,
            Map<String, Object> customParam) {
        // Without the dimension field, the rules of the given objects are merged with OR. If any
        // of those objects has an empty rule set, the object part gives no filter at all.
        return toFilter(itemRules(userId, appId, entityNum, permItemId), entityNum, dimObjIds, false);
    }

    public static String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        QFilter filter = getDataRule(userId, appId, entityNum, permItemId, customParam);
        // A null filter means the user is not limited, so the script is null as well.
        return null == filter ? null : filter.toString();
    }

    public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters,
            Map<String, Object> customParam) {
        // The user's item filter, which may be null, is evaluated against the rows the caller's
        // filters select.
        return match(entityNum, filters, getDataRule(userId, appId, entityNum, permItemId, customParam));
    }

    public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, QFilter[] filters,
            List<Long> dimObjIds, Map<String, Object> custParam) {
        return match(entityNum, filters, getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, custParam));
    }

    /** The rows the filters select, each with whether it meets the rule (all do when rule is null). */
    static Map<Object, Boolean> match(String entityNum, QFilter[] filters, QFilter rule) {
        // A LinkedHashMap keeps the order in which the first query returned the ids.
        Map<Object, Boolean> result = new LinkedHashMap<>(8);
        // First pass: every row that the caller's filters select, each marked as matching.
        ids(entityNum, filters).forEach(id -> result.put(id, Boolean.TRUE));
        if (null != rule) {
            // Second pass: the same filters ANDed with the rule. Ids missing from this result are
            // flipped to false. Example: the filters select 1, 2 and 3, and the rule keeps only 2,
            // giving {1=false, 2=true, 3=false}.
            List<QFilter> all = new ArrayList<>(filters == null ? List.of() : List.of(filters));
            all.add(rule);
            Set<Object> matched = ids(entityNum, all.toArray(new QFilter[0]));
            result.replaceAll((id, v) -> matched.contains(id));
        }
        return result;
    }

    private static Set<Object> ids(String entityNum, QFilter[] filters) {
        // Only the id column is read, and it is taken as the first column of each row. The set
        // drops duplicate ids and keeps the query order.
        Set<Object> ids = new LinkedHashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("DataRuleCache.ids", entityNum, "id", filters, null)) {
            ds.forEach(r -> ids.add(r.get(0)));
        }
        return ids;
    }

    /**
     * The filter on the base data behind propName of the entity: the user's property rules on it; null when the
     * user is not limited or isGetBdPropAllData; the refDataPKs already chosen stay selectable.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propName, String permItemId,
            List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam) {
        return getDataRuleForBdProp(userId, appId, dataEntityType.getName(), propName, permItemId, refDataPKs, isGetBdPropAllData, custParam);
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propName, String permItemId,
            List<Long> refDataPKs, boolean isGetBdPropAllData, Map<String, Object> custParam) {
        // Returns before any rule is loaded.
        if (isGetBdPropAllData) {
            return null;
        }
        // withOrg is false, so the property rules of every granted object are merged with OR
        // instead of being tied to the row's org.
        QFilter filter = toFilter(propRules(userId, appId, entityNum, propName), entityNum, null, false);
        if (null != filter && null != refDataPKs && !refDataPKs.isEmpty()) {
            filter.or(new QFilter("id", "in", refDataPKs));
        }
        return filter;
    }

    public static List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey,
            List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // The values come from a set built with Collectors.toSet, so their order is not tied to
        // the order of selectedPkIds.
        return new ArrayList<>(mulBdPkIds(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds));
    }

    public static List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey,
            List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        Set<Object> has = mulBdPkIds(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds);
        // Keeps the order of selectedPkIds, including duplicates. mulBdPkIds returns the caller's
        // own values, so a plain contains check is enough.
        return selectedPkIds.stream().filter(pk -> !has.contains(pk)).collect(Collectors.toList());
    }

    /** hasPermPkIds and noPermPkIds of the selected values of the multi base data property. */
    public static Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey,
            List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // Each of the two calls runs mulBdPkIds on its own, so the rule lookup and the query on
        // the referenced entity happen twice.
        Map<String, Object> result = new HashMap<>(2);
        result.put("hasPermPkIds", getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam));
        result.put("noPermPkIds", getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam));
        return result;
    }

    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        Set<String> keys = new HashSet<>(4);
        // Only multi base data properties are checked. Each check loads that property's rules
        // through the per-user cache.
        for (DynamicProperty p : EntityMetadataCache.getDataEntityType(entityNum).getProperties()) {
            if (p instanceof MulBasedataProp && existsMulBdPropDataRule(userId, appId, EntityMetadataCache.getDataEntityType(entityNum), p.getName(), customParam)) {
                keys.add(p.getName());
            }
        }
        return keys;
    }

    public static boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
        // True only when the user has at least one grant on the property and each grant carries
        // rules. No grant at all, an unrestricted grant or a super user all give a null filter,
        // and so false.
        return null != toFilter(propRules(userId, appId, dataEntityType.getName(), mulBdPropKey), dataEntityType.getName(), null, false);
    }

    /** The selected values of the multi base data property that the user's property rules let through. */
    private static Set<Object> mulBdPkIds(long userId, String appId, IDataEntityType type, String propKey, List<Object> selectedPkIds, List<Long> dimObjIds) {
        // An empty or null selection returns before the metadata is read or any query runs.
        if (null == selectedPkIds || selectedPkIds.isEmpty()) {
            return new HashSet<>(1);
        }
        MulBasedataProp prop = (MulBasedataProp) type.findProperty(propKey);
        // The rule is evaluated against the entity referenced by the entry's fbasedataid field,
        // not against the entity that holds the property.
        String refEntity = prop.getItemType().getProperty("fbasedataid").getRefEntity();
        // dimObjIds narrows which objects' grants count. When it is null or empty, all of them
        // count.
        QFilter rule = toFilter(propRules(userId, appId, type.getName(), propKey), type.getName(), dimObjIds, false);
        QFilter pks = new QFilter("id", "in", selectedPkIds);
        // With no rule, the query only confirms that the selected ids exist in the referenced
        // entity.
        Set<Object> has = ids(refEntity, null == rule ? pks.toArray() : new QFilter[]{pks, rule});
        // the ids come back as stored; keep the caller's own values
        return selectedPkIds.stream().filter(pk -> has.contains(pk) || has.contains(Row.toLong(pk))).collect(Collectors.toSet());
    }

    // endregion

    // region the user's rules

    public static UserRules itemRules(long userId, String appId, String entityNum, String permItemId) {
        // The cache key carries the kind, user, app, entity and item. Example: user 42, app "a1",
        // entity "e1" and item "i1" give "item|42|a1|e1|i1". The per-user cached variant skips
        // storing the value for users with timed grants.
        return cached(userId, CacheMrg.getType4DataRule(), "item|" + userId + "|" + appId + "|" + entityNum + "|" + permItemId, new TypeReference<UserRules>() {
        }, () -> loadRules(userId, appId, entityNum, permItemId, null));
    }

    private static UserRules propRules(long userId, String appId, String entityNum, String propKey) {
        // The "prop" prefix keeps property rules apart from item rules of the same user and
        // entity.
        return cached(userId, CacheMrg.getType4DataRule(), "prop|" + userId + "|" + appId + "|" + entityNum + "|" + propKey, new TypeReference<UserRules>() {
        }, () -> loadRules(userId, appId, entityNum, null, propKey));
    }

    /** The rules of the item (propKey null) or of the base data property (any item of the entity granted), of the grants in the app (any app when blank). */
    static UserRules loadRules(long userId, String appId, String entityNum, String permItemId, String propKey) {
        UserRules rules = new UserRules();
        // A super user gets empty dims and overall, which toFilter turns into null, meaning no
        // limit.
        if (SuperUserCache.isSuperUser(userId)) {
            return rules;
        }
        // Without dimension control, every grant is folded into object 0, so grants on different
        // orgs merge into one entry.
        boolean dimCtrl = PermCommonUtil.needDimControl(entityNum);
        Map<String, Set<Long>> roleDims = roleDims(userId);
        // Finds the roles that hold the entity's permission. The property path passes no item, so
        // a role holding any item of the entity counts.
        SqlBuilder sql = new SqlBuilder().append("select distinct froleid from t_perm_rolepermdetial where fentitynum = ?", entityNum);
        if (null != permItemId) {
            sql.append(" and fitemid = ?", permItemId);
        }
        inApp(sql, "fappid", appId);
        Set<String> granting = new HashSet<>(8);
        // Only roles assigned to the user count. roleDims has already removed disabled roles and,
        // when validity is checked, roles outside their time window.
        rows(sql.append(" and").appendIn("froleid", roleDims.keySet())).forEach(r -> granting.add(r.getString("froleid")));
        // Looked up only for the roles that grant, so rules on roles that lack the permission play
        // no part.
        Map<String, Set<Long>> roleRules = roleRuleIds(granting, appId, entityNum, permItemId, propKey);
        for (String roleId : granting) {
            // Every object the role is assigned on gets a grant. A role without rules on the item
            // passes an empty set, which leaves that object unrestricted.
            for (Long dim : roleDims.get(roleId)) {
                grant(rules.dims, dimCtrl ? dim : 0L, roleRules.getOrDefault(roleId, Set.of()));
            }
        }
        // the direct grants, each limited by the user's own rules on its dimension object
        Map<Long, Set<Long>> own = new HashMap<>(4);
        // The user's own rules are read from the item table or from the property table, depending
        // on propKey. Each row is keyed by its object, with sub-orgs expanded when fincludesuborg
        // is "1".
        SqlBuilder ownSql = new SqlBuilder().append("select fdimid, fdimtype, fincludesuborg, fdataruleid from "
                + (null == propKey ? "t_perm_userdatarule where fpermitemid = ?" : "t_perm_userdatarule_prop where fpropkey = ?"),
                null == propKey ? permItemId : propKey).append(" and fuserid = ? and fentitynum = ?", userId, entityNum);
        inApp(ownSql, "fappid", appId);
        rows(ownSql).forEach(r -> dims(r.getLong("fdimid"), r.getString("fdimtype"), "1".equals(r.getString("fincludesuborg")))
                .forEach(d -> own.computeIfAbsent(d, k -> new HashSet<>(2)).add(r.getLong("fdataruleid"))));
        // The property path adds no item condition, so a direct grant on any item of the entity
        // counts.
        SqlBuilder directSql = new SqlBuilder().append("select fdimid, fdimtype, fincludesub from t_perm_userpermdetail where fuserid = ? and fentitytypeid = ?",
                userId, entityNum);
        if (null != permItemId) {
            directSql.append(" and fpermitemid = ?", permItemId);
        }
        inApp(directSql, "fbizappid", appId);
        // The user's own rules are looked up by the expanded object before it is folded to 0. A
        // direct grant whose object has no own rules is unrestricted there.
        rows(directSql).forEach(r -> dims(r.getLong("fdimid"), r.getString("fdimtype"), "1".equals(r.getString("fincludesub")))
                .forEach(d -> grant(rules.dims, dimCtrl ? d : 0L, own.getOrDefault(d, Set.of()))));
        // Over-all rules and rule-set rules narrow item filters only. Neither query is limited by
        // app.
        if (null == propKey) {
            rows(new SqlBuilder().append("select fdataruleid from t_perm_useroveralldr where fuserid = ? and fentitynum = ?", userId, entityNum))
                    .forEach(r -> rules.overall.add(r.getLong("fdataruleid")));
            // The rules in the user's rule sets whose entries name the entity. They are added to
            // overall, so toFilter ANDs them onto the result.
            rows(new SqlBuilder().append("select se.fdataruleid from t_perm_userdatarules ur join t_perm_datarules_entry se on se.fid = ur.fdatarulesid"
                    + " where ur.fuserid = ? and se.fentitynum = ?", userId, entityNum)).forEach(r -> rules.overall.add(r.getLong("fdataruleid")));
        }
        return rules;
    }

    static void inApp(SqlBuilder sql, String appCol, String appId) {
        // With a blank appId, no app condition is added and grants from every app count.
        if (!StringUtils.isBlank(appId)) {
            sql.append(" and " + appCol + " = ?", appId);
        }
    }

    /** Adds a grant on the dimension object: an empty rule set makes it unrestricted for good. */
    private static void grant(Map<Long, Set<Long>> dims, Long dim, Set<Long> ruleIds) {
        // Example: held {5} plus {7} gives {5, 7}. Plus {} clears it. A later {9} on the cleared
        // set leaves it empty, because one unrestricted grant wins over the others.
        Set<Long> held = dims.get(dim);
        if (null == held) {
            // The first grant is copied because the incoming set may be Set.of(), which cannot be
            // changed, or a roleRuleIds set shared by several objects. A later addAll must change
            // neither of them.
            dims.put(dim, new HashSet<>(ruleIds));
        } else if (ruleIds.isEmpty()) {
            held.clear();
        } else if (!held.isEmpty()) {
            held.addAll(ruleIds);
        }
    }

    /** The rules each role sets on the entity's item (or base data property), in the model in use. */
    private static Map<String, Set<Long>> roleRuleIds(Set<String> roleIds, String appId, String entityNum, String permItemId, String propKey) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        List<SqlBuilder> sqls = new ArrayList<>(2);
        // The same query shape serves both paths; only the key column and key value change between
        // item and property.
        String keyCol = null == propKey ? "fpermitemid" : "fpropkey";
        String key = null == propKey ? permItemId : propKey;
        // The flag decides which tables hold role rules: the flat new-model tables or the old
        // rule-set chain.
        if (PermCommonUtil.hasEnableRoleDataRuleNewModel()) {
            sqls.add(new SqlBuilder().append("select froleid, fdataruleid from " + (null == propKey ? "t_perm_roledatarule" : "t_perm_roledatarule_prop")
                    + " where fentitynum = ? and " + keyCol + " = ? and", entityNum, key).appendIn("froleid", roleIds));
            inApp(sqls.get(0), "fappid", appId);
        } else {
            // Old model: role, then its rule sets, then the set entries on the entity, then the
            // rule each entry names.
            String from = " from t_perm_roledatarules rr join t_perm_datarules_entry se on se.fid = rr.fdatarulesid"
                    + " join t_perm_datarule h on h.fid = se.fdataruleid";
            // A header of type '0' holds per-item or per-property entries, and the rule ids are
            // read from those entries.
            sqls.add(new SqlBuilder().append("select rr.froleid, e.fdataruleid" + from + " join "
                    + (null == propKey ? "t_perm_datarule_entry" : "t_perm_datarule_prop") + " e on e.fid = h.fid where h.ftype = '0' and se.fentitynum = ? and e."
                    + keyCol + " = ? and", entityNum, key).appendIn("rr.froleid", roleIds));
            if (null == propKey) {
                // A plain rule (type '1') placed directly in the role's set applies to every item
                // of the entity. It counts for items only; on a property, only header entries
                // count.
                sqls.add(new SqlBuilder().append("select rr.froleid, h.fid fdataruleid" + from + " where h.ftype = '1' and se.fentitynum = ? and", entityNum)
                        .appendIn("rr.froleid", roleIds));
            }
        }
        // The rows of both old-model queries merge into one set per role.
        sqls.forEach(sql -> rows(sql).forEach(r -> result.computeIfAbsent(r.getString("froleid"), k -> new HashSet<>(2)).add(r.getLong("fdataruleid"))));
        return result;
    }

    /**
     * The enabled roles assigned to the user (within their validity when it is checked), each with the dimension
     * objects it holds (sub-orgs of an include-sub assignment too).
     */
    static Map<String, Set<Long>> roleDims(long userId) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        SqlBuilder sql = new SqlBuilder().append("select ur.froleid, ur.forgid, ur.fdimtype, ur.fisincludesuborg from t_perm_userrole ur"
                + " join t_perm_role r on r.fid = ur.froleid where r.fenable = '1' and ur.fuserid = ?", userId);
        // Validity is checked only when it is enabled. A null start or end leaves that side open.
        if (PermCommonUtil.isEnableValidateTime()) {
            Date now = new Date();
            sql.append(" and (ur.fstarttime is null or ur.fstarttime <= ?) and (ur.fendtime is null or ur.fendtime >= ?)", now, now);
        }
        // The same role assigned in several rows unions the objects of all of them.
        rows(sql).forEach(r -> result.computeIfAbsent(r.getString("froleid"), k -> new HashSet<>(4))
                        .addAll(dims(r.getLong("forgid"), r.getString("fdimtype"), "1".equals(r.getString("fisincludesuborg")))));
        return result;
    }

    /** The dimension object, with the orgs below it when it is an org assigned with its sub-orgs. */
    static Collection<Long> dims(Long dimId, String dimType, boolean includeSub) {
        // A null type is treated as an org. Values are trimmed before they are compared.
        boolean org = null == dimType || "bos_org".equals(dimType.trim()) || "DIM_ORG".equals(dimType.trim());
        // Sub-orgs are expanded only for an org assigned with includeSub. Every other type gives
        // just the object itself.
        return includeSub && org ? OrgUnitServiceHelper.getAllSubordinateOrgs(1L, List.of(dimId), true) : List.of(dimId);
    }

    /**
     * The filter of the user's rules: limited to the given dimension objects (all when empty); withOrg ties each
     * object's rules to the rows of that object (by the entity's dimension field), otherwise one unrestricted object
     * leaves the whole result unrestricted. Null when nothing limits the user.
     */
    public static QFilter toFilter(UserRules rules, String entityNum, Collection<Long> dimObjIds, boolean withOrg) {
        // The map is copied so that retainAll does not remove keys from the caller's UserRules.
        Map<Long, Set<Long>> dims = new HashMap<>(rules.dims);
        if (null != dimObjIds && !dimObjIds.isEmpty()) {
            dims.keySet().retainAll(dimObjIds);
        }
        QFilter filter = null;
        // The field is read only when withOrg is set and the entity is under dimension control.
        // Otherwise the merged OR branch below is used.
        String orgField = withOrg && PermCommonUtil.needDimControl(entityNum)
                ? PermCommonUtil.getCheckPermDimObjFieldKey(EntityMetadataCache.getDataEntityType(entityNum), "1") : null;
        if (StringUtils.isNotEmpty(orgField)) {
            // Limited objects are those with at least one rule. If there are none, the dimension
            // part stays null.
            List<Long> limited = dims.keySet().stream().filter(d -> !dims.get(d).isEmpty()).collect(Collectors.toList());
            if (!limited.isEmpty()) {
                // Rows whose object is not a limited one pass as they are. Each limited object
                // adds an OR branch. Example: dims {10={}, 20={5}} gives field not in (20) OR
                // (field = 20 AND rule 5).
                filter = new QFilter(orgField, "not in", limited);
                for (Long dim : limited) {
                    filter.or(new QFilter(orgField, "=", dim).and(anyOf(dims.get(dim))));
                }
            }
        } else if (!dims.isEmpty() && dims.values().stream().noneMatch(Set::isEmpty)) {
            filter = anyOf(dims.values().stream().flatMap(Set::stream).collect(Collectors.toCollection(LinkedHashSet::new)));
        }
        for (Long ruleId : rules.overall) {
            // Over-all rules apply even when the dimension part is null. Example: no dimension
            // limit and overall {3} give just rule 3's condition.
            filter = null == filter ? condition(ruleId) : filter.and(condition(ruleId));
        }
        return filter;
    }

    private static QFilter anyOf(Set<Long> ruleIds) {
        // Returns null on an empty set. Both callers in toFilter pass only non-empty sets.
        QFilter filter = null;
        for (Long ruleId : ruleIds) {
            filter = null == filter ? condition(ruleId) : filter.or(condition(ruleId));
        }
        return filter;
    }

    /** The stored rule's condition as a filter; a rule that no longer exists lets nothing through. */
    public static QFilter condition(Long ruleId) {
        // Cached by rule id without a per-user check. A missing rule is stored as "1 = 0" and a
        // blank condition as "1 = 1", so a deleted rule blocks rows until removeAllCache runs.
        String condition = cached(CacheMrg.getType4DataRuleObj(), String.valueOf(ruleId), new TypeReference<String>() {
        }, () -> {
            List<Row> found = rows(new SqlBuilder().append("select fcondition from t_perm_datarule where fid = ?", ruleId));
            return found.isEmpty() ? "1 = 0" : StringUtils.isBlank(found.get(0).getString("fcondition")) ? "1 = 1" : found.get(0).getString("fcondition");
        });
        return QFilter.of(condition);
    }

    // endregion

    // region stored rules

    public static boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        // Validation runs before any object is created, and its message goes into processInfo.
        if (!checkRule(dataRuleInfo, null, processInfo)) {
            return false;
        }
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
        // Type "1" marks a plain rule. Role headers use type '0', and every rule query in this
        // class uses the type to tell them apart.
        rule.set("type", "1");
        rule.set("enable", "1");
        rule.set("status", "C");
        rule.set("creator", RequestContext.get().getCurrUserId());
        rule.set("createtime", new Date());
        fill(rule, dataRuleInfo);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // The primary key is read back after saving so that the caller's info carries the new id.
        dataRuleInfo.setId((Long) rule.getPkValue());
        // Cached conditions and per-user rules may include this rule, so all caches are cleared.
        removeAllCache();
        return true;
    }

    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        // Only plain rules are found here; a role header with this id reports that the rule does
        // not exist.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("perm_datarule", null,
                new QFilter[]{new QFilter("id", "=", oldDataRuleId), new QFilter("type", "=", "1")});
        if (null == rule) {
            processInfo.append(ResManager.loadKDString("数据规则“%s”不存在。", "DataRuleCache_0", "bos-mservice-permission", oldDataRuleId));
            return false;
        }
        // Passing the rule's own id keeps it from clashing with itself in the number uniqueness
        // check.
        if (!checkRule(dataRuleInfo, oldDataRuleId, processInfo)) {
            return false;
        }
        fill(rule, dataRuleInfo);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        dataRuleInfo.setId(oldDataRuleId);
        removeAllCache();
        return true;
    }

    /** Deletes the matching rules and every assignment of them. */
    public static boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        // ids returns the stored id values, which are mapped to Long for the IN lists.
        List<Long> ruleIds = ids("perm_datarule", ruleFilters(qfilter)).stream().map(Row::toLong).collect(Collectors.toList());
        if (ruleIds.isEmpty()) {
            processInfo.append(ResManager.loadKDString("没有符合条件的数据规则。", "DataRuleCache_1", "bos-mservice-permission"));
            return false;
        }
        // The references, the localized names and the rule rows are deleted in one transaction. A
        // failure rolls back all of them, reports the message and skips the cache clear.
        try (TXHandle tx = TX.required()) {
            try {
                for (String table : RULE_REF_TABLES) {
                    DB.execute(ROUTE, new SqlBuilder().append("delete from " + table + " where").appendIn("fdataruleid", ruleIds));
                }
                DB.execute(ROUTE, new SqlBuilder().append("delete from t_perm_datarule_l where").appendIn("fid", ruleIds));
                DB.execute(ROUTE, new SqlBuilder().append("delete from t_perm_datarule where").appendIn("fid", ruleIds));
            } catch (RuntimeException e) {
                tx.markRollback();
                log.warn("DataRuleCache.delDataRule error", e);
                processInfo.append(e.getMessage());
                return false;
            }
        }
        removeAllCache();
        return true;
    }

    public static DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        // Only plain rules are loaded, sorted by number.
        DynamicObject[] rules = BusinessDataServiceHelper.load("perm_datarule", "number, name, bizapp, entitynum, condition", ruleFilters(qfilter), "number");
        DataRuleInfo[] result = new DataRuleInfo[rules.length];
        for (int i = 0; i < rules.length; i++) {
            result[i] = toInfo(rules[i]);
        }
        return result;
    }

    private static QFilter[] ruleFilters(QFilter[] qfilter) {
        // A null qfilter leaves only the type condition, which selects every plain rule.
        List<QFilter> filters = new ArrayList<>(qfilter == null ? List.of() : List.of(qfilter));
        filters.add(new QFilter("type", "=", "1"));
        return filters.toArray(new QFilter[0]);
    }

    /** The rule needs a number (unique), an entity and a condition its entity can run. */
    private static boolean checkRule(DataRuleInfo info, Long selfId, StringBuilder processInfo) {
        String error = null;
        if (StringUtils.isBlank(info.getNumber()) || StringUtils.isBlank(info.getEntityNum()) || StringUtils.isBlank(info.getDataRule())) {
            error = ResManager.loadKDString("数据规则的编码、实体和条件不能为空。", "DataRuleCache_2", "bos-mservice-permission");
        } else if (QueryServiceHelper.exists("perm_datarule", new QFilter[]{new QFilter("number", "=", info.getNumber()),
                new QFilter("type", "=", "1"), new QFilter("id", "!=", null == selfId ? 0L : selfId)})) {
            // Checks stop at the first error, so a duplicate number leaves the condition
            // unchecked.
            error = ResManager.loadKDString("数据规则编码“%s”已存在。", "DataRuleCache_3", "bos-mservice-permission", info.getNumber());
        } else {
            try {
                // Running the condition against its entity shows whether it parses and whether its
                // fields exist. The exception message becomes the error.
                QueryServiceHelper.exists(info.getEntityNum(), QFilter.of(info.getDataRule()).toArray());
            } catch (RuntimeException e) {
                error = ResManager.loadKDString("数据规则条件无效：%s", "DataRuleCache_4", "bos-mservice-permission", e.getMessage());
            }
        }
        if (null != error) {
            processInfo.append(error);
        }
        return null == error;
    }

    private static void fill(DynamicObject rule, DataRuleInfo info) {
        rule.set("number", info.getNumber());
        // A blank name falls back to the number.
        rule.set("name", StringUtils.isBlank(info.getName()) ? info.getNumber() : info.getName());
        // A null app is stored as " ". toInfo reads a blank app back as null, so the value
        // round-trips.
        rule.set("bizapp", null == info.getAppId() ? " " : info.getAppId());
        rule.set("entitynum", info.getEntityNum());
        rule.set("condition", info.getDataRule());
        // Set on both create and modify, since fill serves both.
        rule.set("modifier", RequestContext.get().getCurrUserId());
        rule.set("modifytime", new Date());
    }

    private static DataRuleInfo toInfo(DynamicObject rule) {
        DataRuleInfo info = new DataRuleInfo();
        info.setId((Long) rule.getPkValue());
        info.setNumber(rule.getString("number"));
        info.setName(rule.getString("name"));
        // Reverses the " " that fill stores for a missing app.
        info.setAppId(StringUtils.isBlank(rule.getString("bizapp")) ? null : rule.getString("bizapp"));
        info.setEntityNum(rule.getString("entitynum"));
        info.setDataRule(rule.getString("condition"));
        return info;
    }

    // endregion

    // region rule sets (old model) and over-all rules

    public static DataRulesInfo queryUserDatatRules(Long userId) {
        // When the user has several sets, for example per view scheme or resource type, the one
        // with the lowest id is returned.
        List<DataRulesInfo> sets = ruleSets("t_perm_userdatarules", "fuserid", userId, null, null);
        return sets.isEmpty() ? null : sets.get(0);
    }

    public static AssignDataRulesInfo queryUserDataRules(Long userId) {
        AssignDataRulesInfo info = new AssignDataRulesInfo();
        // Every set of the user, ordered by id.
        info.setDataRulesList(ruleSets("t_perm_userdatarules", "fuserid", userId, null, null));
        return info;
    }

    public static DataRulesInfo queryUserDataRules(Long userId, Long viewSchemeId, String resourceType) {
        List<DataRulesInfo> sets = ruleSets("t_perm_userdatarules", "fuserid", userId, viewSchemeId, resourceType);
        return sets.isEmpty() ? null : sets.get(0);
    }

    /** The role's rule set: the rules it sets on any item of each entity. */
    public static DataRulesInfo queryRoleDatatRules(String roleId) {
        List<DataRulesInfo> sets = ruleSets("t_perm_roledatarules", "froleid", roleId, null, null);
        return sets.isEmpty() ? null : sets.get(0);
    }

    /** The owner's rule sets (of the view scheme and resource type when given) with their rules. */
    private static List<DataRulesInfo> ruleSets(String linkTable, String ownerCol, Object ownerId, Long viewSchemeId, String resourceType) {
        SqlBuilder sql = new SqlBuilder().append("select s.fid, s.fnumber, s.fviewschemeid, s.fresourcetype, l.fname from " + linkTable
                + " o join t_perm_datarules s on s.fid = o.fdatarulesid left join t_perm_datarules_l l on l.fid = s.fid and l.flocaleid = ?"
                + " where o." + ownerCol + " = ?", RequestContext.get().getLang().name(), ownerId);
        if (null != viewSchemeId) {
            sql.append(" and s.fviewschemeid = ?", viewSchemeId);
        }
        if (null != resourceType) {
            sql.append(" and s.fresourcetype = ?", resourceType);
        }
        List<DataRulesInfo> result = new ArrayList<>(2);
        // Ordered by id, so get(0) in the callers is the set with the lowest id.
        for (Row r : rows(sql.append(" order by s.fid"))) {
            DataRulesInfo set = new DataRulesInfo();
            set.setId(r.getLong("fid"));
            set.setNumber(r.getString("fnumber"));
            set.setName(r.getString("fname"));
            set.setViewSchemeId(r.getLong("fviewschemeid"));
            set.setResourceType(StringUtils.isBlank(r.getString("fresourcetype")) ? null : r.getString("fresourcetype"));
            Set<Long> ruleIds = new LinkedHashSet<>(8);
            // The left join matches only type '0' headers. A header entry expands to one row per
            // rule it holds, and coalesce falls back to the entry's own rule id for a plain rule.
            rows(new SqlBuilder().append("select coalesce(e.fdataruleid, se.fdataruleid) fdataruleid from t_perm_datarules_entry se"
                    + " join t_perm_datarule h on h.fid = se.fdataruleid left join t_perm_datarule_entry e on e.fid = h.fid and h.ftype = '0'"
                    + " where se.fid = ? order by se.fseq, se.fentryid", set.getId())).forEach(e -> ruleIds.add(e.getLong("fdataruleid")));
            // The rules go back through queryDataRule, so only plain rules remain and they are
            // ordered by number, not by entry sequence. Its messages go to a throwaway builder.
            set.setDataRuleList(List.of(queryDataRule(new QFilter("id", "in", ruleIds).toArray(), new StringBuilder())));
            result.add(set);
        }
        return result;
    }

    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo) {
        return assignRuleSet("t_perm_userdatarules", "fuserid", userId, dataRulesInfo, assignProp, processInfo);
    }

    public static boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignProp, StringBuilder processInfo) {
        for (DataRulesInfo one : assignDataRulesInfo.getDataRulesList()) {
            // Stops at the first set that fails; later sets are not tried.
            if (!userAssignDataRules(userId, one, assignProp, processInfo)) {
                return false;
            }
        }
        return true;
    }

    public static boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignProp, StringBuilder processInfo) {
        return assignRuleSet("t_perm_roledatarules", "froleid", roleId, dataRulesInfo, assignProp, processInfo);
    }

    /**
     * Puts the set's rules (by id, else by number) into the owner's rule set (a user's of the same view scheme and
     * resource type; a role's one set), one rule an entity: assignProp "cancel" takes them out, anything else adds
     * or replaces them.
     */
    private static boolean assignRuleSet(String linkTable, String ownerCol, Object ownerId, DataRulesInfo info, String assignProp, StringBuilder processInfo) {
        // The owner column tells a user's set from a role's set.
        boolean user = "fuserid".equals(ownerCol);
        List<DataRuleInfo> rules = new ArrayList<>(8);
        // Every rule is resolved before anything is written, so an unknown id or number fails with
        // no change.
        for (DataRuleInfo one : null == info.getDataRuleList() ? List.<DataRuleInfo>of() : info.getDataRuleList()) {
            QFilter byKey = null != one.getId() ? new QFilter("id", "=", one.getId()) : new QFilter("number", "=", one.getNumber());
            DataRuleInfo[] found = queryDataRule(byKey.toArray(), processInfo);
            if (found.length == 0) {
                processInfo.append(ResManager.loadKDString("数据规则“%s”不存在。", "DataRuleCache_0", "bos-mservice-permission",
                        null != one.getId() ? one.getId() : one.getNumber()));
                return false;
            }
            rules.add(found[0]);
        }
        // A user's set is matched on view scheme (null as 0) and resource type (blank as " "), the
        // same values a new set is stored with. A role takes its first set.
        List<DataRulesInfo> sets = ruleSets(linkTable, ownerCol, ownerId, user ? nz(info.getViewSchemeId()) : null,
                user ? (StringUtils.isBlank(info.getResourceType()) ? " " : info.getResourceType()) : null);
        boolean cancel = AssignModEnum.ASSIGNMODE_CANCEL.getCode().equals(assignProp);
        // Cancelling with no set has nothing to remove and succeeds.
        if (cancel && sets.isEmpty()) {
            return true;
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        try (TXHandle tx = TX.required()) {
            try {
                long setId;
                if (sets.isEmpty()) {
                    setId = DB.genLongId("t_perm_datarules");
                    // Without a number, the set is named from the owner id and the current time in
                    // milliseconds, for example "42_" followed by the millisecond count.
                    String number = StringUtils.isBlank(info.getNumber()) ? ownerId + "_" + now.getTime() : info.getNumber();
                    DB.execute(ROUTE, "insert into t_perm_datarules (fid, fnumber, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fname, fviewschemeid,"
                            + " fresourcetype) values (?,?,?,?,?,?,?,?,?)", new Object[]{setId, number, now, userId, now, userId, number,
                                    nz(info.getViewSchemeId()), StringUtils.isBlank(info.getResourceType()) ? " " : info.getResourceType()});
                    // The name row is written in the current language and falls back to the
                    // number.
                    DB.execute(ROUTE, "insert into t_perm_datarules_l (fpkid, fid, flocaleid, fname) values (?,?,?,?)", new Object[]{
                            DB.genStringId("t_perm_datarules_l"), setId, RequestContext.get().getLang().name(),
                            StringUtils.isBlank(info.getName()) ? number : info.getName()});
                    // The link row ties the new set to its owner, so ruleSets finds it on the next
                    // call.
                    DB.execute(ROUTE, "insert into " + linkTable + " (fid, fdatarulesid, " + ownerCol + ") values (?,?,?)",
                            new Object[]{DB.genLongId(linkTable), setId, ownerId});
                } else {
                    setId = sets.get(0).getId();
                }
                for (DataRuleInfo rule : rules) {
                    // a rule an entity: the rule set before on the entity goes (a role's header stays)
                    DB.execute(ROUTE, "delete from t_perm_datarules_entry where fid = ? and fentitynum = ? and fdataruleid in"
                            + " (select fid from t_perm_datarule where ftype = '1')" + (cancel ? " and fdataruleid = ?" : ""),
                            cancel ? new Object[]{setId, rule.getEntityNum(), rule.getId()} : new Object[]{setId, rule.getEntityNum()});
                    // In add mode, the delete above leaves one plain rule per entity. Two rules on
                    // the same entity in one call keep only the later one.
                    if (!cancel) {
                        DB.execute(ROUTE, "insert into t_perm_datarules_entry (fentryid, fid, fbizappid, fentitynum, fdataruleid) values (?,?,?,?,?)",
                                new Object[]{DB.genLongId("t_perm_datarules_entry"), setId, null == rule.getAppId() ? " " : rule.getAppId(),
                                        rule.getEntityNum(), rule.getId()});
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                log.warn("DataRuleCache.assignRuleSet error", e);
                processInfo.append(e.getMessage());
                return false;
            }
        }
        // Cleared only after a successful transaction.
        removeAllCache();
        return true;
    }

    private static long nz(Long value) {
        // A null id is stored as 0, and ruleSets looks sets up by the same 0.
        return null == value ? 0L : value;
    }

    /** assignMode "cancel" removes the user's over-all rules; otherwise each entity's rule is set (replacing the one before). */
    public static boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo) {
        // Cancelling skips the existence check; adding needs a plain rule that belongs to that
        // entity.
        boolean cancel = AssignModEnum.ASSIGNMODE_CANCEL.getCode().equals(assignMode);
        for (OverAllDataRuleInfo one : ovrallDataRuleList) {
            if (!cancel && !QueryServiceHelper.exists("perm_datarule", new QFilter[]{new QFilter("id", "=", one.getDataRuleId()),
                    new QFilter("type", "=", "1"), new QFilter("entitynum", "=", one.getEntityNum())})) {
                processInfo.append(ResManager.loadKDString("实体“%1$s”的数据规则“%2$s”不存在。", "DataRuleCache_5", "bos-mservice-permission",
                        one.getEntityNum(), one.getDataRuleId()));
                return false;
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (OverAllDataRuleInfo one : ovrallDataRuleList) {
                    // Deleting by user and entity keeps one over-all rule per entity. A cancel
                    // removes the entity's rule whatever rule id is given.
                    DB.execute(ROUTE, "delete from t_perm_useroveralldr where fuserid = ? and fentitynum = ?", new Object[]{userId, one.getEntityNum()});
                    if (!cancel) {
                        DB.execute(ROUTE, "insert into t_perm_useroveralldr (fid, fuserid, fentitynum, fdataruleid) values (?,?,?,?)",
                                new Object[]{DB.genLongId("t_perm_useroveralldr"), userId, one.getEntityNum(), one.getDataRuleId()});
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                log.warn("DataRuleCache.userAssignOverAllDataRules error", e);
                processInfo.append(e.getMessage());
                return false;
            }
        }
        removeAllCache();
        return true;
    }

    public static QFilter getUserOverAllDataRules(Long userId, String entityNum) {
        // Null when the user has no over-all rule on the entity.
        return getUserOverAllDataRules(userId).get(entityNum);
    }

    /** The user's over-all rule filters by entity. */
    public static Map<String, QFilter> getUserOverAllDataRules(Long userId) {
        Map<String, QFilter> result = new HashMap<>(8);
        // Not cached per user, only each condition is. Several rows on one entity are combined
        // with AND.
        rows(new SqlBuilder().append("select fentitynum, fdataruleid from t_perm_useroveralldr where fuserid = ?", userId))
                .forEach(r -> result.merge(r.getString("fentitynum"), condition(r.getLong("fdataruleid")), QFilter::and));
        return result;
    }

    /** The bill's own over-all rule, and for each of its references to an entity with an over-all rule, the referenced rows it lets through. */
    public static QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
        Map<String, QFilter> rules = getUserOverAllDataRules(userId);
        QFilter filter = rules.get(billEntityNum);
        for (DynamicProperty p : EntityMetadataCache.getDataEntityType(billEntityNum).getProperties()) {
            // Only properties of kind "ref" are considered, each by the entity it refers to.
            String ref = p.isKind("ref") ? p.getRefEntity() : null;
            if (null != ref && rules.containsKey(ref)) {
                // The referenced entity's rule is evaluated now into an IN list. Example: a
                // reference field whose entity's rule keeps ids 1 and 4 gives field in (1, 4).
                QFilter refFilter = new QFilter(p.getName(), "in", ids(ref, rules.get(ref).toArray()));
                filter = null == filter ? refFilter : filter.and(refFilter);
            }
        }
        return filter;
    }

    // endregion

    // region role rules (new model)

    /** Increment: each rule replaces the role's rule on the same app entity item; cancel: the rule is taken off. */
    public static PermResult roleAssignDataRule(String roleId, List<NewDrPerm> drPermList, AssignModEnum mode) {
        // The delete and insert parameters are built side by side, one pair for each entry.
        List<Object[]> del = new ArrayList<>(drPermList.size());
        List<Object[]> add = new ArrayList<>(drPermList.size());
        boolean cancel = AssignModEnum.ASSIGNMODE_CANCEL == mode;
        long userId = RequestContext.get().getCurrUserId();
        for (NewDrPerm one : drPermList) {
            // Adding deletes every rule the role has on the same app, entity and item; cancelling
            // deletes only the given rule. All deletes run before all inserts, so two entries for
            // one item in the same call both end up stored.
            del.add(cancel ? new Object[]{roleId, one.getAppId(), one.getEntityNumber(), one.getPermItemId(), one.getDataRuleId()}
                    : new Object[]{roleId, one.getAppId(), one.getEntityNumber(), one.getPermItemId()});
            add.add(new Object[]{DB.genLongId("t_perm_roledatarule"), roleId, one.getAppId(), one.getEntityNumber(), one.getPermItemId(),
                    one.getDataRuleId(), userId, new Date()});
        }
        // A cancel passes no insert statement, so assignRoleRules only deletes.
        return assignRoleRules("delete from t_perm_roledatarule where froleid = ? and fappid = ? and fentitynum = ? and fpermitemid = ?"
                + (cancel ? " and fdataruleid = ?" : ""), del, cancel ? null : "insert into t_perm_roledatarule (fid, froleid, fappid, fentitynum,"
                        + " fpermitemid, fdataruleid, fcreatorid, fcreatetime) values (?,?,?,?,?,?,?,?)", add);
    }

    public static PermResult roleAssignDataRuleProp(String roleId, List<NewDrPrPerm> drPermList, AssignModEnum mode) {
        List<Object[]> del = new ArrayList<>(drPermList.size());
        List<Object[]> add = new ArrayList<>(drPermList.size());
        boolean cancel = AssignModEnum.ASSIGNMODE_CANCEL == mode;
        long userId = RequestContext.get().getCurrUserId();
        for (NewDrPrPerm one : drPermList) {
            del.add(cancel ? new Object[]{roleId, one.getAppId(), one.getEntityNumber(), one.getPropKey(), one.getDataRuleId()}
                    : new Object[]{roleId, one.getAppId(), one.getEntityNumber(), one.getPropKey()});
            // Also stores the entity behind the property, which the item table does not have.
            add.add(new Object[]{DB.genLongId("t_perm_roledatarule_prop"), roleId, one.getAppId(), one.getEntityNumber(), one.getPropKey(),
                    one.getPropEntNum(), one.getDataRuleId(), userId, new Date()});
        }
        return assignRoleRules("delete from t_perm_roledatarule_prop where froleid = ? and fappid = ? and fentitynum = ? and fpropkey = ?"
                + (cancel ? " and fdataruleid = ?" : ""), del, cancel ? null : "insert into t_perm_roledatarule_prop (fid, froleid, fappid,"
                        + " fentitynum, fpropkey, fpropentnum, fdataruleid, fcreatorid, fcreatetime) values (?,?,?,?,?,?,?,?,?)", add);
    }

    private static PermResult assignRoleRules(String delSql, List<Object[]> del, String addSql, List<Object[]> add) {
        // The batch delete and batch insert share one transaction, and the deletes run first, so a
        // replaced rule and its successor are never stored together. A failure rolls back and
        // returns the message.
        try (TXHandle tx = TX.required()) {
            try {
                DB.executeBatch(ROUTE, delSql, del);
                if (null != addSql) {
                    DB.executeBatch(ROUTE, addSql, add);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                log.warn("DataRuleCache.assignRoleRules error", e);
                return PermResult.fail(e.getMessage());
            }
        }
        removeAllCache();
        return PermResult.ok();
    }

    // endregion

    public static void removeAllCache() {
        // Clears per-user rules and rule conditions, then the data permission cache.
        CacheMrg.clearCache(CacheMrg.getType4DataRule());
        CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
        DataPermissionCache.removeAllCache();
    }

    /** The value cached (as JSON) in the module cache under the type and key, loaded on a miss. */
    static <T> T cached(String type, String key, TypeReference<T> typeRef, Supplier<T> loader) {
        // The generic variant stores every loaded value.
        return cached(type, key, typeRef, loader, () -> true);
    }

    /** The user's value as cached gives it, kept only while no grant of his has a start or end. */
    static <T> T cached(long userId, String type, String key, TypeReference<T> typeRef, Supplier<T> loader) {
        // roleDims compares validity with the current time, so a stored value could outlive a
        // start or end. Users with timed grants are reloaded on every call.
        return cached(type, key, typeRef, loader, () -> !FunctionPermission.hasTimedGrant(userId));
    }

    private static <T> T cached(String type, String key, TypeReference<T> typeRef, Supplier<T> loader, BooleanSupplier keep) {
        // A hit is parsed from JSON with the type reference, so the caller gets a new object each
        // time.
        String json = CacheMrg.getCache(type, key);
        if (null != json) {
            return JSON.parseObject(json, typeRef);
        }
        T value = loader.get();
        // The keep check runs only on a miss; a value already stored is served until the cache is
        // cleared.
        if (keep.getAsBoolean()) {
            CacheMrg.putCache(type, key, JSON.toJSONString(value));
        }
        return value;
    }

    /** The rows of the SQL on the permission route. */
    public static List<Row> rows(SqlBuilder sql) {
        // The rows are copied out so that the data set is closed before the method returns.
        List<Row> rows = new ArrayList<>(8);
        try (DataSet ds = DB.queryDataSet("DataRuleCache", ROUTE, sql.getSQL(), sql.getParams())) {
            ds.forEach(rows::add);
        }
        return rows;
    }
}
