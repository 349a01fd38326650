/*
 * Mutable, serializable record of one user's function permission on a dimension object, filled row
 * by row from the permission rows and grouped by user for the operation hooks. Its equality is the
 * grant itself (user, app, entity, permission item, dimension type and object), not the row that
 * holds it.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Objects;

/** A function permission of a user on a dimension object (perm_userpermdetail / perm_direct_disperm row). */
public class UserFuncDim implements Serializable {
    /**
     * The source row's primary key as text; it is excluded from equality.
     */
    private String id;
    private Long userId;
    private String appId;
    private String entityNumber;
    private String permItemId;
    private String dimType;
    private Long dimId;
    private Boolean includeSub;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserFuncDim)) {
            return false;
        }
        UserFuncDim that = (UserFuncDim) o;
        // id and includeSub are not compared, so two rows granting the same item on the same
        // dimension object are equal even with different row ids or sub-object flags; added to the
        // same hash set, only the first is kept and the second row's id is lost. hashCode below
        // hashes the same six fields.
        return Objects.equals(userId, that.userId) && Objects.equals(appId, that.appId) &&
                Objects.equals(entityNumber, that.entityNumber) &&
                Objects.equals(permItemId, that.permItemId) && Objects.equals(dimType, that.dimType) &&
                Objects.equals(dimId, that.dimId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, appId, entityNumber, permItemId, dimType, dimId);
    }
}
