package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Filter of admin groups and what to read with them. */
public class GetAdmGrpReq {
    private Set<Long> admGrpIdSet;
    private Set<String> admGrpNumSet;
    private Set<Long> parentSet;
    private Set<Integer> levelSet;
    private Set<String> longNumSet;
    private String longNumLike;
    private Set<Long> adminSchemeSet;
    private Set<Long> adminTypeSet;
    private Boolean domainGroup;
    private Set<Long> domainSet;
    private boolean includeRangeInfo;
    private boolean includeGrpUser;
    private boolean grpUserIncludeOrgAddUser;

    public GetAdmGrpReq() {
    }

    public GetAdmGrpReq(Set<Long> admGrpIdSet, boolean includeRangeInfo, boolean includeGrpUser,
            boolean grpUserIncludeOrgAddUser) {
        this.admGrpIdSet = admGrpIdSet;
        this.includeRangeInfo = includeRangeInfo;
        this.includeGrpUser = includeGrpUser;
        this.grpUserIncludeOrgAddUser = grpUserIncludeOrgAddUser;
    }

    public Set<Long> getAdmGrpIdSet() {
        return admGrpIdSet;
    }

    public void setAdmGrpIdSet(Set<Long> admGrpIdSet) {
        this.admGrpIdSet = admGrpIdSet;
    }

    public Set<String> getAdmGrpNumSet() {
        return admGrpNumSet;
    }

    public void setAdmGrpNumSet(Set<String> admGrpNumSet) {
        this.admGrpNumSet = admGrpNumSet;
    }

    public Set<Long> getParentSet() {
        return parentSet;
    }

    public void setParentSet(Set<Long> parentSet) {
        this.parentSet = parentSet;
    }

    public Set<Integer> getLevelSet() {
        return levelSet;
    }

    public void setLevelSet(Set<Integer> levelSet) {
        this.levelSet = levelSet;
    }

    public Set<String> getLongNumSet() {
        return longNumSet;
    }

    public void setLongNumSet(Set<String> longNumSet) {
        this.longNumSet = longNumSet;
    }

    public String getLongNumLike() {
        return longNumLike;
    }

    public void setLongNumLike(String longNumLike) {
        this.longNumLike = longNumLike;
    }

    public Set<Long> getAdminSchemeSet() {
        return adminSchemeSet;
    }

    public void setAdminSchemeSet(Set<Long> adminSchemeSet) {
        this.adminSchemeSet = adminSchemeSet;
    }

    public Set<Long> getAdminTypeSet() {
        return adminTypeSet;
    }

    public void setAdminTypeSet(Set<Long> adminTypeSet) {
        this.adminTypeSet = adminTypeSet;
    }

    public Boolean getDomainGroup() {
        return domainGroup;
    }

    public void setDomainGroup(Boolean domainGroup) {
        this.domainGroup = domainGroup;
    }

    public Set<Long> getDomainSet() {
        return domainSet;
    }

    public void setDomainSet(Set<Long> domainSet) {
        this.domainSet = domainSet;
    }

    public boolean isIncludeRangeInfo() {
        return includeRangeInfo;
    }

    public void setIncludeRangeInfo(boolean includeRangeInfo) {
        this.includeRangeInfo = includeRangeInfo;
    }

    public boolean isIncludeGrpUser() {
        return includeGrpUser;
    }

    public void setIncludeGrpUser(boolean includeGrpUser) {
        this.includeGrpUser = includeGrpUser;
    }

    public boolean isGrpUserIncludeOrgAddUser() {
        return grpUserIncludeOrgAddUser;
    }

    public void setGrpUserIncludeOrgAddUser(boolean grpUserIncludeOrgAddUser) {
        this.grpUserIncludeOrgAddUser = grpUserIncludeOrgAddUser;
    }
}
