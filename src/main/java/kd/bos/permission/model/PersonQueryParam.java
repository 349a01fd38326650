/*
 * Holds a participant query as a mutable bean. Primitives default to 0 and false, while the type,
 * both lists and errorMsg start null.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.List;

/** Query for workflow participants; breakOrgIds/breakUserIds are left out of the search and the result, errorMsg carries why a query gave nothing. */
public class PersonQueryParam implements Serializable {
    /**
     * Primitive long, so an unset org id reads as 0 rather than null.
     */
    private long orgId;
    private long userId;
    /**
     * Null until set; nothing here supplies a default PersonQueryType.
     */
    private PersonQueryType queryType;
    private boolean querySuperior;
    /**
     * Both flags read false until set.
     */
    private boolean includeMultipleUserTypes;
    /**
     * Both break lists are stored by reference without a copy, so later edits to a passed list
     * show here.
     */
    private List<Long> breakOrgIds;
    private List<Long> breakUserIds;
    private String errorMsg;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public PersonQueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(PersonQueryType queryType) {
        this.queryType = queryType;
    }

    public boolean isQuerySuperior() {
        return querySuperior;
    }

    public void setQuerySuperior(boolean querySuperior) {
        this.querySuperior = querySuperior;
    }

    public boolean isIncludeMultipleUserTypes() {
        return includeMultipleUserTypes;
    }

    public void setIncludeMultipleUserTypes(boolean includeMultipleUserTypes) {
        this.includeMultipleUserTypes = includeMultipleUserTypes;
    }

    public List<Long> getBreakOrgIds() {
        return breakOrgIds;
    }

    public void setBreakOrgIds(List<Long> breakOrgIds) {
        this.breakOrgIds = breakOrgIds;
    }

    public List<Long> getBreakUserIds() {
        return breakUserIds;
    }

    public void setBreakUserIds(List<Long> breakUserIds) {
        this.breakUserIds = breakUserIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
