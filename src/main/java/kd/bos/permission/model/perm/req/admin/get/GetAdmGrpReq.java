/*
 * Filter and options carrier for reading admin groups. It has no setters. The four-argument
 * constructor fills only the id set and three include switches. Every other filter stays null, and
 * the no-argument constructor leaves all of them null or false.
 */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Filter of admin groups and what to read with them. */
public class GetAdmGrpReq {
    private Set<Long> admGrpIdSet;
    private Set<String> admGrpNumSet;
    private Set<Long> parentSet;
    /**
     * Levels are boxed Integer values, while the other id sets hold Long values.
     */
    private Set<Integer> levelSet;
    private Set<String> longNumSet;
    /**
     * This is a single String, unlike the set of exact long numbers above it.
     */
    private String longNumLike;
    private Set<Long> adminSchemeSet;
    private Set<Long> adminTypeSet;
    /**
     * This is a boxed Boolean, so it has three states: null, true and false.
     */
    private Boolean domainGroup;
    private Set<Long> domainSet;
    /**
     * The three switches are primitive booleans, so they are false when the no-argument
     * constructor is used.
     */
    private boolean includeRangeInfo;
    private boolean includeGrpUser;
    /**
     * This switch is stored independently of includeGrpUser, and nothing here makes one depend on
     * the other.
     */
    private boolean grpUserIncludeOrgAddUser;

    public GetAdmGrpReq() {
    }

    /**
     * Stores the id set by reference and leaves the number, parent, level, long-number, scheme,
     * type and domain filters null.
     */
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

    public Set<String> getAdmGrpNumSet() {
        return admGrpNumSet;
    }

    public Set<Long> getParentSet() {
        return parentSet;
    }

    public Set<Integer> getLevelSet() {
        return levelSet;
    }

    public Set<String> getLongNumSet() {
        return longNumSet;
    }

    public String getLongNumLike() {
        return longNumLike;
    }

    public Set<Long> getAdminSchemeSet() {
        return adminSchemeSet;
    }

    public Set<Long> getAdminTypeSet() {
        return adminTypeSet;
    }

    public Boolean getDomainGroup() {
        return domainGroup;
    }

    public Set<Long> getDomainSet() {
        return domainSet;
    }

    public boolean isIncludeRangeInfo() {
        return includeRangeInfo;
    }

    public boolean isIncludeGrpUser() {
        return includeGrpUser;
    }

    public boolean isGrpUserIncludeOrgAddUser() {
        return grpUserIncludeOrgAddUser;
    }
}
