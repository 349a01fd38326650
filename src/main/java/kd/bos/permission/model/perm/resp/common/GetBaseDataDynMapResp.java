/*
 * Returns loaded base data as six maps from id to DynamicObject, one for each kind named in
 * GetBaseDataDynMapReq: admin groups, apps, entities, permission items, orgs and users. Keys are
 * typed Object, so a lookup must use the key type the map was filled with; a Long 1L and an
 * Integer 1 are not equal keys.
 */
package kd.bos.permission.model.perm.resp.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Base data objects by id, to fill references of rows to save. */
public class GetBaseDataDynMapResp {
    private Map<Object, DynamicObject> admGrpDynMap;
    /**
     * Keyed by Object, although the request gives app ids as strings.
     */
    private Map<Object, DynamicObject> appDynMap;
    /**
     * Entities, which the request names by entity number.
     */
    private Map<Object, DynamicObject> entDynMap;
    private Map<Object, DynamicObject> permItemDynMap;
    private Map<Object, DynamicObject> orgDynMap;
    /**
     * Users, which the request names by Long id.
     */
    private Map<Object, DynamicObject> userDynMap;

    public Map<Object, DynamicObject> getAdmGrpDynMap() {
        return admGrpDynMap;
    }

    public void setAdmGrpDynMap(Map<Object, DynamicObject> admGrpDynMap) {
        this.admGrpDynMap = admGrpDynMap;
    }

    public Map<Object, DynamicObject> getAppDynMap() {
        return appDynMap;
    }

    public void setAppDynMap(Map<Object, DynamicObject> appDynMap) {
        this.appDynMap = appDynMap;
    }

    public Map<Object, DynamicObject> getEntDynMap() {
        return entDynMap;
    }

    public void setEntDynMap(Map<Object, DynamicObject> entDynMap) {
        this.entDynMap = entDynMap;
    }

    public Map<Object, DynamicObject> getPermItemDynMap() {
        return permItemDynMap;
    }

    public void setPermItemDynMap(Map<Object, DynamicObject> permItemDynMap) {
        this.permItemDynMap = permItemDynMap;
    }

    public Map<Object, DynamicObject> getOrgDynMap() {
        return orgDynMap;
    }

    public void setOrgDynMap(Map<Object, DynamicObject> orgDynMap) {
        this.orgDynMap = orgDynMap;
    }

    public Map<Object, DynamicObject> getUserDynMap() {
        return userDynMap;
    }

    public void setUserDynMap(Map<Object, DynamicObject> userDynMap) {
        this.userDynMap = userDynMap;
    }
}
