/*
 * Holds four collections of field names that are independent of one another, each null until set.
 * The read and write sets are Sets, so each field name appears in them at most once. The
 * rule-field collections are Lists, which keep order and can hold duplicates. getFieldRulesSum,
 * getFieldControlRule and fieldControlRules2RuleMap in PermissionService hand this type back.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** The fields a user may not read or not write; the rule fields are those restricted by a field rule. */
public class FieldControlRule implements Serializable {
    private Set<String> canNotReadFields;
    private Set<String> canNotWriteFields;
    /**
     * Declared as List rather than Set, so contains checks scan the list and the same name may
     * appear twice.
     */
    private List<String> canNotReadRuleFields;
    private List<String> canNotWriteRuleFields;

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }

    public void setCanNotWriteFields(Set<String> canNotWriteFields) {
        this.canNotWriteFields = canNotWriteFields;
    }

    public List<String> getCanNotReadRuleFields() {
        return canNotReadRuleFields;
    }

    public void setCanNotReadRuleFields(List<String> canNotReadRuleFields) {
        this.canNotReadRuleFields = canNotReadRuleFields;
    }

    public List<String> getCanNotWriteRuleFields() {
        return canNotWriteRuleFields;
    }

    public void setCanNotWriteRuleFields(List<String> canNotWriteRuleFields) {
        this.canNotWriteRuleFields = canNotWriteRuleFields;
    }
}
