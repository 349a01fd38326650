/*
 * Carries an organisation's id and display name as a serializable pair, with nullable wrapper
 * fields, plain accessors and no validation.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/** An organisation as the org cache holds it. */
public class Org implements Serializable {
    private Long orgId;
    private String orgName;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
