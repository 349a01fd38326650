package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Operation rules (perm_operationruleobj): per app entity, the condition rows must meet for an operation, with the
 * users, user groups and roles exempt from it. Every enabled rule on the operation applies (AND). Rules are edited
 * outside the module, so they are read through each time.
 */
public class OperationRuleObjCache {

    /**
     * The rules on the entity's operation that bind the user (all rules when userId is null): a QFilter when
     * returnFilter, else a DataRule; null when none binds. The rules' not-match tips go to sbNotMatchTips.
     */
    public static Object queryOperationRule(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips,
            boolean returnFilter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("entitytype", "=", entityNum));
        filters.add(new QFilter("objenabled", "=", "1"));
        filters.add(new QFilter("operationrule.operation_key", "=", operationKey));
        if (!StringUtils.isBlank(appId)) {
            // a rule kept without an app applies in every app
            filters.add(new QFilter("bizapp", "=", appId).or(new QFilter("bizapp", "=", " ")));
        }
        QFilter filter = null;
        DataRule rule = null;
        for (DynamicObject obj : BusinessDataServiceHelper.load("perm_operationruleobj", null, filters.toArray(new QFilter[0]), "number")) {
            if (null != userId && exempt(userId, obj)) {
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection("operationrule")) {
                if (!operationKey.equals(row.getString("operation_key")) || !row.getBoolean("enable")) {
                    continue;
                }
                String condition = StringUtils.isBlank(row.getString("condition")) ? "1 = 1" : row.getString("condition");
                filter = null == filter ? QFilter.of(condition) : filter.and(QFilter.of(condition));
                if (null == rule) {
                    rule = new DataRule();
                    rule.setId((Long) obj.getPkValue());
                    rule.setNumber(obj.getString("number"));
                    rule.setName(obj.getString("name"));
                    rule.setEntityNum(entityNum);
                    rule.setDataRule("(" + condition + ")");
                } else {
                    rule.setDataRule(rule.getDataRule() + " and (" + condition + ")");
                }
                if (null != sbNotMatchTips && !StringUtils.isBlank(row.getString("notmatchtips"))) {
                    sbNotMatchTips.append(row.getString("notmatchtips"));
                }
            }
        }
        return returnFilter ? filter : rule;
    }

    /** Whether the user is exempt from the rule object: named, in a named user group or holding a named role. */
    private static boolean exempt(long userId, DynamicObject obj) {
        if (obj.getDynamicObjectCollection("exuser").stream().anyMatch(r -> userId == r.getLong("user"))) {
            return true;
        }
        Set<Long> groups = obj.getDynamicObjectCollection("exusergroup").stream().map(r -> r.getLong("usergroup")).collect(Collectors.toSet());
        if (!groups.isEmpty() && !DataRuleCache.rows(new SqlBuilder().append("select 1 from t_sec_usergroupstaff where fuserid = ? and", userId)
                .appendIn("fusergroupid", groups)).isEmpty()) {
            return true;
        }
        Set<String> roles = obj.getDynamicObjectCollection("exrole").stream().map(r -> r.getString("role_id")).collect(Collectors.toSet());
        return !roles.isEmpty() && DataRuleCache.roleDims(userId).keySet().stream().anyMatch(roles::contains);
    }

    /** For each of the rows, whether it meets the operation rules binding the user. */
    public static Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        QFilter rule = (QFilter) queryOperationRule(userId, null, entityNum, operationKey, sbNotMatchTips, true);
        return DataRuleCache.match(entityNum, new QFilter("id", "in", pkIds).toArray(), rule);
    }

    /** The condition of the operation rules binding the current user, as text; null when none binds. */
    public static String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        DataRule rule = (DataRule) queryOperationRule(RequestContext.get().getCurrUserId(), appId, entityNum, operationKey, sbNotMatchTips, false);
        return null == rule ? null : rule.getDataRule();
    }
}
