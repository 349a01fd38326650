/*
 * Mutable bean for one org in an admin group's range, with the group's id, number and name, the
 * org's id, number, name and long number, and a corporateOrg flag. Equality and hash depend only
 * on orgId, guarded by an exact runtime-class check. Jackson can fill it through the no-argument
 * constructor and setters and ignores unknown properties.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An org in the range of an admin group; identified within the group by the org. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdmGrpOrg implements Serializable {
    private Long id;
    private Long adminGroupId;
    private String adminGroupNumber;
    private String adminGroupName;
    private Long orgId;
    private String orgNumber;
    private String orgName;
    private String orgLongNumber;
    /**
     * A primitive boolean, so unlike the other fields it cannot be null and defaults to false when
     * never set.
     */
    private boolean corporateOrg;
    private Long adminScheme;

    public AdmGrpOrg() {
    }

    /**
     * Leaves adminScheme null; only setAdminScheme fills it.
     */
    public AdmGrpOrg(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, Long orgId, String orgNumber, String orgName, String orgLongNumber, boolean corporateOrg) {
        this.id = id;
        this.adminGroupId = adminGroupId;
        this.adminGroupNumber = adminGroupNumber;
        this.adminGroupName = adminGroupName;
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.orgName = orgName;
        this.orgLongNumber = orgLongNumber;
        this.corporateOrg = corporateOrg;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgLongNumber() {
        return orgLongNumber;
    }

    public void setOrgLongNumber(String orgLongNumber) {
        this.orgLongNumber = orgLongNumber;
    }

    public boolean isCorporateOrg() {
        return corporateOrg;
    }

    public void setCorporateOrg(boolean corporateOrg) {
        this.corporateOrg = corporateOrg;
    }

    public Long getAdminScheme() {
        return adminScheme;
    }

    public void setAdminScheme(Long adminScheme) {
        this.adminScheme = adminScheme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // an org and a business unit of the same org are different range rows
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        AdmGrpOrg that = (AdmGrpOrg) o;
        // Once the class check passes, only orgId decides: two rows for org 100 from different
        // groups, or with different names, are equal, and two rows with a null orgId are equal
        // too. Subclasses inherit this method, so two AdmGrpBizUnit rows with the same orgId equal
        // each other.
        return Objects.equals(orgId, that.orgId);
    }

    @Override
    public int hashCode() {
        // An AdmGrpOrg and an AdmGrpBizUnit for the same org get the same hash but stay unequal,
        // so a HashSet holding both keeps both.
        return Objects.hash(orgId);
    }
}
