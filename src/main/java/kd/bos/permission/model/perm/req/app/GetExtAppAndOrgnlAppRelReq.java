package kd.bos.permission.model.perm.req.app;

import java.util.Set;

/** Apps whose extension-to-original app relation is read. */
public class GetExtAppAndOrgnlAppRelReq {
    private Set<String> appIdSet;

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }
}
