/*
 * Bundles a FieldControlRules object with a collection of rows and three field names. A consumer
 * reads each row through mainOrg, dimension and dataDimensionField and picks the rule from
 * fieldControlRules. The three strings are field keys on the rows, not org or dimension values.
 */
package kd.bos.permission.model.perm.req.field;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.FieldControlRules;

/** Rows (doc) whose field control rule is taken from the rules by their main org / dimension fields. */
public class FieldControlRules2RuleReq {
    private FieldControlRules fieldControlRules;
    /**
     * Rows from the kd.bos dataentity model, read by field key.
     */
    private DynamicObjectCollection doc;
    /**
     * Field key of the row's main org.
     */
    private String mainOrg;
    private String dimension;
    /**
     * A key separate from dimension; both are plain strings, so the class does not check that a
     * key exists on the rows.
     */
    private String dataDimensionField;

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public DynamicObjectCollection getDoc() {
        return doc;
    }

    public void setDoc(DynamicObjectCollection doc) {
        this.doc = doc;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }
}
