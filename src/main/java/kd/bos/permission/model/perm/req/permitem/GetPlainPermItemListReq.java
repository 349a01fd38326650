/*
 * Holds the dimension type and the output shape of a permission item list query.
 */
package kd.bos.permission.model.perm.req.permitem;

import java.util.Set;

/** Permission items of a dimension type; with returnByField only returnFieldSet is filled. */
public class GetPlainPermItemListReq {
    private String dimType;
    /**
     * A primitive boolean, so it is false unless set.
     */
    private boolean returnByField;
    /**
     * Names of the item fields to fill; used together with returnByField.
     */
    private Set<String> returnFieldSet;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public boolean isReturnByField() {
        return returnByField;
    }

    public void setReturnByField(boolean returnByField) {
        this.returnByField = returnByField;
    }

    public Set<String> getReturnFieldSet() {
        return returnFieldSet;
    }

    public void setReturnFieldSet(Set<String> returnFieldSet) {
        this.returnFieldSet = returnFieldSet;
    }
}
