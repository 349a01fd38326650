/*
 * Works on common roles' data rules with plain SQL read through longs and deletes done by
 * PermRoleHelper. delByComRoleIdSet first gathers the ids it must remove, then deletes the new
 * model's per-role rows and the old model's rule sets with their type '0' rule headers in one
 * transaction, and clears the data-rule cache afterwards. Both compare methods share compare,
 * which splits two states into added, deleted and updated entries; each caller supplies what
 * counts as the same key and how an update entry is built.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import kd.bos.algo.Row;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;

/** Data rules of common roles: the stored rule ids, a role's rules removed in both models, and the diff of two rule states. */
public class DrHelper {

    /** The ids of all stored data rules (those a role's rule may name). */
    public static Set<Long> getAllDrDetailFidSet() {
        // Only type '1' rows; type '0' rows are the headers delByComRoleIdSet removes together
        // with the old-model rule sets.
        return longs(new SqlBuilder().append("select fid from t_perm_datarule where ftype = '1'"));
    }

    /** Removes the roles' data rules: the new model's rows and the old model's rule sets with their headers. */
    public static void delByComRoleIdSet(Set<String> roleIdSet) {
        // Both id sets are read before any delete, because the role rows that lead to them are
        // deleted in the transaction and a later read would find nothing.
        Set<Long> setIds = longs(new SqlBuilder().append("select fdatarulesid from t_perm_roledatarules where").appendIn("froleid", roleIdSet));
        // Only type '0' headers reached through the sets' entries are collected, so a type '1'
        // rule named by a set entry is kept.
        Set<Long> headerIds = longs(new SqlBuilder().append("select h.fid from t_perm_datarules_entry se join t_perm_datarule h on h.fid = se.fdataruleid"
                + " where h.ftype = '0' and").appendIn("se.fid", setIds));
        try (TXHandle tx = TX.required()) {
            // On any RuntimeException the transaction is marked for rollback and the exception
            // rethrown, so the caller sees the failure and the cache below is not cleared.
            try {
                PermRoleHelper.delete("t_perm_roledatarule", "froleid", roleIdSet);
                PermRoleHelper.delete("t_perm_roledatarule_prop", "froleid", roleIdSet);
                PermRoleHelper.delete("t_perm_roledatarules", "froleid", roleIdSet);
                // Tables keyed by a header's fid go before t_perm_datarule itself, and the set
                // entries before the sets, keeping child rows ahead of their header.
                for (String table : new String[]{"t_perm_datarule_entry", "t_perm_datarule_prop", "t_perm_datarule_l", "t_perm_datarule"}) {
                    PermRoleHelper.delete(table, "fid", headerIds);
                }
                for (String table : new String[]{"t_perm_datarules_entry", "t_perm_datarules_l", "t_perm_datarules"}) {
                    PermRoleHelper.delete(table, "fid", setIds);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // Reached only when no delete threw.
        DataRuleCache.removeAllCache();
    }

    /** addList, delList and updateList (the new rule of an item whose rule changed, named by the old rule's id). */
    public static Map<String, List<NewDrPerm>> compareNewDrPerm(Set<NewDrPerm> pre, Set<NewDrPerm> after) {
        // The key is app, entity and permission item; an update entry carries the new rule id and,
        // in dataRuleName, the old rule id as text. Example: before {A,E,P,rule 5} and after
        // {A,E,P,rule 7}, when unequal, give one update with rule 7 and name "5".
        return compare(pre, after, (x, y) -> Objects.equals(x.getAppId(), y.getAppId()) && Objects.equals(x.getEntityNumber(), y.getEntityNumber())
                && Objects.equals(x.getPermItemId(), y.getPermItemId()), (old, now) -> {
                    NewDrPerm one = new NewDrPerm();
                    one.setAppId(now.getAppId());
                    one.setEntityNumber(now.getEntityNumber());
                    one.setPermItemId(now.getPermItemId());
                    one.setDataRuleId(now.getDataRuleId());
                    one.setDataRuleName(String.valueOf(old.getDataRuleId()));
                    return one;
                });
    }

    public static Map<String, List<NewDrPrPerm>> compareNewDrPrPerm(Set<NewDrPrPerm> pre, Set<NewDrPrPerm> after) {
        // Here the key is app, entity, property key and property entity; the update entry is built
        // the same way, with the old rule id as its name.
        return compare(pre, after, (x, y) -> Objects.equals(x.getAppId(), y.getAppId()) && Objects.equals(x.getEntityNumber(), y.getEntityNumber())
                && Objects.equals(x.getPropKey(), y.getPropKey()) && Objects.equals(x.getPropEntNum(), y.getPropEntNum()), (old, now) -> {
                    NewDrPrPerm one = new NewDrPrPerm();
                    one.setAppId(now.getAppId());
                    one.setEntityNumber(now.getEntityNumber());
                    one.setPropKey(now.getPropKey());
                    one.setPropEntNum(now.getPropEntNum());
                    one.setDataRuleId(now.getDataRuleId());
                    one.setDataRuleName(String.valueOf(old.getDataRuleId()));
                    return one;
                });
    }

    /** Entries only before are deleted, only after added; a deleted and an added entry on the same key make one update. */
    private static <T> Map<String, List<T>> compare(Set<T> pre, Set<T> after, BiPredicate<T, T> sameKey, BiFunction<T, T, T> update) {
        // A null set counts as empty; removeAll goes by the element type's equals, so only entries
        // not equal to one on the other side remain.
        List<T> delList = new ArrayList<>(null == pre ? Set.of() : pre);
        List<T> addList = new ArrayList<>(null == after ? Set.of() : after);
        delList.removeAll(null == after ? Set.of() : after);
        addList.removeAll(null == pre ? Set.of() : pre);
        List<T> updateList = new ArrayList<>(8);
        // Iterates a copy because delList shrinks inside the loop; each deleted entry pairs with
        // the first remaining added entry of the same key, which is then removed so it pairs only
        // once. Example: del {k,r1} and add {k,r2} give one update and leave both lists empty.
        for (T del : new ArrayList<>(delList)) {
            addList.stream().filter(add -> sameKey.test(del, add)).findFirst().ifPresent(add -> {
                updateList.add(update.apply(del, add));
                delList.remove(del);
                addList.remove(add);
            });
        }
        // All three keys are always present, possibly with empty lists.
        Map<String, List<T>> result = new HashMap<>(4);
        result.put("addList", addList);
        result.put("delList", delList);
        result.put("updateList", updateList);
        return result;
    }

    /**
     * Converts each row's first column with Row.toLong; equal ids collapse in the set.
     */
    private static Set<Long> longs(SqlBuilder sql) {
        Set<Long> result = new HashSet<>(16);
        DataRuleCache.rows(sql).forEach(r -> result.add(Row.toLong(r.get(0))));
        return result;
    }
}
