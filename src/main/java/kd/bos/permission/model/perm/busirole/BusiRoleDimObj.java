/*
 * Mutable bean for one isolation-dimension row of an imported business role. It holds the line
 * number, entry id and role number, two dimension type codes, the dimension object number, an
 * include-sub flag and a DynamicObject reference. Equality and hash use busiRoleNum, dimTypeSmall
 * and dimNum.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/** An isolation dimension object of a business role; dimDyn is the object found for dimNum. */
public class BusiRoleDimObj implements Serializable {
    private int lineNum;
    private String entryId;
    private String busiRoleNum;
    private String dimTypeBig;
    private String dimTypeSmall;
    private String dimNum;
    /**
     * Boxed, so an unset value is null rather than false; unboxing it in a condition would throw a
     * NullPointerException.
     */
    private Boolean includeSub;
    /**
     * Transient, so Java serialization skips it and it is null after deserialization; it is also
     * left out of equality.
     */
    private transient DynamicObject dimDyn;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getBusiRoleNum() {
        return busiRoleNum;
    }

    public void setBusiRoleNum(String busiRoleNum) {
        this.busiRoleNum = busiRoleNum;
    }

    public String getDimTypeBig() {
        return dimTypeBig;
    }

    public void setDimTypeBig(String dimTypeBig) {
        this.dimTypeBig = dimTypeBig;
    }

    public String getDimTypeSmall() {
        return dimTypeSmall;
    }

    public void setDimTypeSmall(String dimTypeSmall) {
        this.dimTypeSmall = dimTypeSmall;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public void setDimDyn(DynamicObject dimDyn) {
        this.dimDyn = dimDyn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BusiRoleDimObj)) {
            return false;
        }
        BusiRoleDimObj that = (BusiRoleDimObj) o;
        // dimTypeBig, includeSub, lineNum and entryId are ignored. For example, two rows for role
        // R1, small type T and number N are equal even if only one includes sub-objects, so a
        // HashSet keeps the first.
        return Objects.equals(busiRoleNum, that.busiRoleNum) &&
                Objects.equals(dimTypeSmall, that.dimTypeSmall) && Objects.equals(dimNum, that.dimNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(busiRoleNum, dimTypeSmall, dimNum);
    }
}
