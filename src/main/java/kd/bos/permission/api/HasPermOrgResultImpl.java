package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult, Serializable {
    private boolean hasAllOrgPerm;
    private List<Long> hasPermOrgs;

    public HasPermOrgResultImpl() {
    }

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }
}
