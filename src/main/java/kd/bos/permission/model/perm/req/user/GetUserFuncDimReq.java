/*
 * Holds the filter of a user function row query. Users, apps, entities, permission items and
 * dimensions can each be given by ids or by numbers, and returnType picks how results are keyed.
 * It can be built with all twelve values at once, passing null for unused filters, or built empty
 * and filled by setters. GetUserDisFuncDimReq extends it and keeps the same fields.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.Map;
import java.util.Set;

/** Filter of user function rows by dimension; returnType 1 keys the result by the row's composite key, 2 by row id. */
public class GetUserFuncDimReq {
    /**
     * Boxed Integer, so null is possible besides the documented 1 and 2.
     */
    private Integer returnType;
    /**
     * Strings, unlike the Long user and dimension ids.
     */
    private Set<String> mainIdSet;
    /**
     * User filter by numeric id; userNumberSet gives the same filter by user number.
     */
    private Set<Long> userIdSet;
    private Set<String> userNumberSet;
    /**
     * App filter by id; appNumSet filters by app number.
     */
    private Set<String> appIdSet;
    private Set<String> appNumSet;
    private Set<String> entNumSet;
    /**
     * Permission item filter by id; permItemNumSet filters by item number.
     */
    private Set<String> permItemIdSet;
    private Set<String> permItemNumSet;
    /**
     * Dimension types as strings, with no link to particular dimension objects.
     */
    private Set<String> dimTypeSet;
    /**
     * Numeric ids of dimension objects, not tied to a type; dimTypeDimNumSetMap gives the typed
     * form.
     */
    private Set<Long> dimIdSet;
    /**
     * Maps a dimension type to the numbers of its dimension objects, so one type key with a set of
     * two numbers names two objects of that type.
     */
    private Map<String, Set<String>> dimTypeDimNumSetMap;

    public GetUserFuncDimReq() {
    }

    /**
     * Takes every field in declaration order. Many parameters share the type Set<String>, so a
     * swapped argument still compiles; match positions with care.
     */
    public GetUserFuncDimReq(Integer returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumberSet,
            Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet,
            Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet,
            Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumberSet = userNumberSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.entNumSet = entNumSet;
        this.permItemIdSet = permItemIdSet;
        this.permItemNumSet = permItemNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }

    public Integer getReturnType() {
        return returnType;
    }

    public void setReturnType(Integer returnType) {
        this.returnType = returnType;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getUserNumberSet() {
        return userNumberSet;
    }

    public void setUserNumberSet(Set<String> userNumberSet) {
        this.userNumberSet = userNumberSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getAppNumSet() {
        return appNumSet;
    }

    public void setAppNumSet(Set<String> appNumSet) {
        this.appNumSet = appNumSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }

    public Set<String> getPermItemNumSet() {
        return permItemNumSet;
    }

    public void setPermItemNumSet(Set<String> permItemNumSet) {
        this.permItemNumSet = permItemNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public Map<String, Set<String>> getDimTypeDimNumSetMap() {
        return dimTypeDimNumSetMap;
    }

    public void setDimTypeDimNumSetMap(Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }
}
