/*
 * Pairs the entity numbers to resolve with a map from extension app id to original app id.
 */
package kd.bos.permission.model.perm.req.form;

import java.util.Map;
import java.util.Set;

/** Forms whose owning app is read; extAppOrgnlAppMap maps extension apps to original apps. */
public class GetAppIdByFormNumReq {
    /**
     * A Set, so each entity number is resolved once.
     */
    private Set<String> entityNumSet;
    /**
     * Keys are extension app ids; values are the original app ids.
     */
    private Map<String, String> extAppOrgnlAppMap;

    public Set<String> getEntityNumSet() {
        return entityNumSet;
    }

    public void setEntityNumSet(Set<String> entityNumSet) {
        this.entityNumSet = entityNumSet;
    }

    public Map<String, String> getExtAppOrgnlAppMap() {
        return extAppOrgnlAppMap;
    }

    public void setExtAppOrgnlAppMap(Map<String, String> extAppOrgnlAppMap) {
        this.extAppOrgnlAppMap = extAppOrgnlAppMap;
    }
}
