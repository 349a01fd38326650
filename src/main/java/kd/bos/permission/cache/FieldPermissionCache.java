/*
 * Builds and caches, per user, app and entity, the fields a user may not read or write on each
 * dimension object, and applies those rules to requests and rows. loadDimRules runs four queries:
 * field permissions and field schemes of the user's roles, spread over the dimensions each role is
 * held on, then the user's own field permissions and schemes, spread over their dimension and,
 * when flagged, its subordinates. Each row passes through restrict and add into one shared result
 * map, so restrictions only accumulate. getDimRules caches that map under the field-permission
 * cache type, which removeAllCache clears.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.TypeReference;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.util.StringUtils;

/**
 * A user's field rules on an entity, by dimension object: the fields of the field permissions (t_perm_fieldpermdetail)
 * and field schemes (t_perm_rolefieldscheme) of the roles the user holds there, and of the user's own ones
 * (perm_userfieldperm, perm_userfieldscheme). The rules add up: a field one source restricts is restricted; control
 * mode "10" hides the field, any other but "0" makes it read-only.
 */
public class FieldPermissionCache {

    /** The rule on the request's dimension object (any object when the entity has no dimension control); never null. */
    public static FieldControlRule getFieldControlRule(GetFieldControlRulesReq req) {
        // Falls back to key 0 when the request has no dimension or the entity has no dimension
        // control, because loadDimRules files every rule under 0 in that case.
        long dimId = null == req.getDimId() || !PermCommonUtil.needDimControl(req.getEntNum()) ? 0L : req.getDimId();
        FieldControlRule rule = getDimRules(req.getUserId(), req.getAppId(), req.getEntNum()).get(dimId);
        // A fresh empty rule, not null, when nothing restricts that dimension object.
        return null == rule ? emptyRule() : rule;
    }

    /** The rule of each row by its dimension field (dataDimensionField, else mainOrg), keyed by the row's pk as a string. */
    public static PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        // With no rules given, every row gets an empty rule.
        Map<Long, FieldControlRule> rules = null == req.getFieldControlRules() ? new HashMap<>(1) : req.getFieldControlRules().getDimObjRules();
        String dimField = StringUtils.isNotEmpty(req.getDataDimensionField()) ? req.getDataDimensionField() : req.getMainOrg();
        Map<String, FieldControlRule> map = new HashMap<>(8);
        for (DynamicObject row : null == req.getDoc() ? new ArrayList<DynamicObject>(0) : req.getDoc()) {
            if (null == row.getPkValue()) {
                continue;
            }
            // A reference field holds a DynamicObject whose pk is the dimension id; any other
            // value is converted to a long directly.
            Object dim = StringUtils.isEmpty(dimField) ? null : row.get(dimField);
            Long dimId = dim instanceof DynamicObject ? Row.toLong(((DynamicObject) dim).getPkValue()) : Row.toLong(dim);
            // A missing or unknown dimension id falls back to the entry under 0, the key used when
            // the entity has no dimension control; if that is absent too, the row gets an empty
            // rule.
            FieldControlRule rule = rules.get(null == dimId || !rules.containsKey(dimId) ? 0L : dimId);
            // Keyed by the pk's string form, e.g. pk 1001L becomes "1001".
            map.put(String.valueOf(row.getPkValue()), null == rule ? emptyRule() : rule);
        }
        return new PermRes<>(0, "success", map);
    }

    /** The user's rules on the entity in the app (any app when blank) by dimension object (0 when the entity has no dimension control); only objects with restricted fields. */
    public static Map<Long, FieldControlRule> getDimRules(long userId, String appId, String entityNum) {
        // The key includes user, app and entity, so each combination loads once until the
        // field-permission cache is cleared.
        return DataRuleCache.cached(userId, CacheMrg.getType4FieldPerm(), "dimRules|" + userId + "|" + appId + "|" + entityNum,
                new TypeReference<Map<Long, FieldControlRule>>() {
                }, () -> loadDimRules(userId, appId, entityNum));
    }

    private static Map<Long, FieldControlRule> loadDimRules(long userId, String appId, String entityNum) {
        Map<Long, FieldControlRule> result = new HashMap<>(4);
        // A super user gets an empty map and so no field restrictions.
        if (SuperUserCache.isSuperUser(userId)) {
            return result;
        }
        boolean dimCtrl = PermCommonUtil.needDimControl(entityNum);
        // Role id to the set of dimension ids the user holds that role on.
        Map<String, Set<Long>> roleDims = DataRuleCache.roleDims(userId);
        SqlBuilder roleFields = new SqlBuilder().append("select rf.froleid, d.ffieldname, d.fcontrolmode from t_perm_rolefieldperm rf"
                + " join t_perm_fieldpermdetail d on d.fid = rf.ffieldpermid where d.fentitynum = ? and", entityNum).appendIn("rf.froleid", roleDims.keySet());
        SqlBuilder roleSchemes = new SqlBuilder().append("select rs.froleid, se.ffieldname, se.fcontrolmode from t_perm_rolefieldscheme rs"
                + " join t_perm_fieldpermschemeentry se on se.fid = rs.ffieldpermschemeid where rs.fentnum = ? and", entityNum).appendIn("rs.froleid", roleDims.keySet());
        DataRuleCache.inApp(roleFields, "d.fappid", appId);
        DataRuleCache.inApp(roleSchemes, "rs.fappid", appId);
        for (SqlBuilder sql : new SqlBuilder[]{roleFields, roleSchemes}) {
            for (Row r : DataRuleCache.rows(sql)) {
                // Only roles among roleDims' keys are queried, so this lookup finds the role's
                // dimension set; a role held on several objects restricts the field on each of
                // them.
                for (Long dim : roleDims.get(r.getString("froleid"))) {
                    // Without dimension control every object collapses onto key 0.
                    restrict(result, dimCtrl ? dim : 0L, r.getString("ffieldname"), r.getString("fcontrolmode"));
                }
            }
        }
        SqlBuilder ownFields = new SqlBuilder().append("select fdimid, fdimtype, fincludesub, ffieldname, fcontrolmode from t_perm_userfieldperm"
                + " where fuserid = ? and fentitynum = ?", userId, entityNum);
        SqlBuilder ownSchemes = new SqlBuilder().append("select us.fdimid, us.fdimtype, us.fincludesub, se.ffieldname, se.fcontrolmode from t_perm_userfieldscheme us"
                + " join t_perm_fieldpermschemeentry se on se.fid = us.ffieldpermschemeid where us.fuserid = ? and us.fentitynum = ?", userId, entityNum);
        DataRuleCache.inApp(ownFields, "fappid", appId);
        DataRuleCache.inApp(ownSchemes, "us.fappid", appId);
        for (SqlBuilder sql : new SqlBuilder[]{ownFields, ownSchemes}) {
            for (Row r : DataRuleCache.rows(sql)) {
                // Expands the row's dimension into the objects it covers, including subordinates
                // when fincludesub is "1".
                for (Long dim : DataRuleCache.dims(r.getLong("fdimid"), r.getString("fdimtype"), "1".equals(r.getString("fincludesub")))) {
                    restrict(result, dimCtrl ? dim : 0L, r.getString("ffieldname"), r.getString("fcontrolmode"));
                }
            }
        }
        return result;
    }

    private static void restrict(Map<Long, FieldControlRule> rules, Long dim, String field, String mode) {
        // A null mode counts as "0"; surrounding blanks are trimmed, so " 10 " becomes "10".
        mode = null == mode ? "0" : mode.trim();
        // Unrestricted modes create no map entry, which keeps the map limited to objects with
        // restricted fields.
        if ("0".equals(mode) || mode.isEmpty()) {
            return;
        }
        FieldControlRule rule = rules.computeIfAbsent(dim, k -> emptyRule());
        // Mode "10" hides the field: it lands in both the not-read and the not-write sets; any
        // other mode, e.g. "20", only in not-write.
        if ("10".equals(mode)) {
            add(rule, field, true);
        }
        add(rule, field, false);
    }

    private static void add(FieldControlRule rule, String field, boolean read) {
        // Set.add returns false for a field already present, so the matching list gains each field
        // once, in first-restricted order.
        if ((read ? rule.getCanNotReadFields() : rule.getCanNotWriteFields()).add(field)) {
            (read ? rule.getCanNotReadRuleFields() : rule.getCanNotWriteRuleFields()).add(field);
        }
    }

    public static FieldControlRule emptyRule() {
        // Each call returns a new instance, so merging into it does not touch other rules.
        FieldControlRule rule = new FieldControlRule();
        rule.setCanNotReadFields(new TreeSet<>());
        rule.setCanNotWriteFields(new TreeSet<>());
        rule.setCanNotReadRuleFields(new ArrayList<>(4));
        rule.setCanNotWriteRuleFields(new ArrayList<>(4));
        return rule;
    }

    /** Adds the other rule's restrictions to the rule. */
    public static void merge(FieldControlRule rule, FieldControlRule other) {
        // Reads only the other rule's sets; its lists are rebuilt on this rule through add,
        // skipping fields already present.
        other.getCanNotReadFields().forEach(f -> add(rule, f, true));
        other.getCanNotWriteFields().forEach(f -> add(rule, f, false));
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4FieldPerm());
    }
}
