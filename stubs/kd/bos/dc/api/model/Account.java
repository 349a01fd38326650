// Stand-in for the host platform: a data-center account (tenant, and eid: its directory work circle).
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String tenantId;
    private final String eid;

    public Account(String accountId, String tenantId, String eid) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.eid = eid;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getEid() {
        return eid;
    }
}
