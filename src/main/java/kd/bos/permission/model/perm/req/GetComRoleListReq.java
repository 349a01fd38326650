/*
 * Carries three optional criteria for reading common roles: an id set, an enable flag and a set of
 * content names to load.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

/** Filter of common roles and the contents (ComRoleContentEnum types) to read with them. */
public class GetComRoleListReq {
    private Set<String> comRoleIdSet;
    /**
     * A Boolean wrapper, so it has a third, null state distinct from false.
     */
    private Boolean enable;
    private Set<String> queryRangeSet;

    public Set<String> getComRoleIdSet() {
        return comRoleIdSet;
    }

    public void setComRoleIdSet(Set<String> comRoleIdSet) {
        this.comRoleIdSet = comRoleIdSet;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Set<String> getQueryRangeSet() {
        return queryRangeSet;
    }

    public void setQueryRangeSet(Set<String> queryRangeSet) {
        this.queryRangeSet = queryRangeSet;
    }
}
