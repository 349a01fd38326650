// Stand-in for the host platform: a data-center account (its eid: its directory work circle).
package kd.bos.dc.api.model;

public class Account {
    private final String eid;

    public Account(String eid) {
        this.eid = eid;
    }

    public String getEid() {
        return eid;
    }
}
