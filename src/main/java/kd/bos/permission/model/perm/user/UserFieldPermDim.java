/*
 * Serializable, read-only record of one user's field permission on a dimension object, compared by
 * user, app, entity, field and dimension.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Objects;

/** A field permission of a user on a dimension object. */
public class UserFieldPermDim implements Serializable {
    private Long userId;
    private String appId;
    private String entityNumber;
    private String fieldName;
    private String controlMode;
    private String dimType;
    private Long dimId;
    private Boolean includeSub;

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserFieldPermDim)) {
            return false;
        }
        UserFieldPermDim that = (UserFieldPermDim) o;
        // controlMode and includeSub take no part, so records that differ only in control mode or
        // sub-object flag are equal and collapse to one entry in a hash set; hashCode below hashes
        // the same six fields.
        return Objects.equals(userId, that.userId) && Objects.equals(appId, that.appId) &&
                Objects.equals(entityNumber, that.entityNumber) &&
                Objects.equals(fieldName, that.fieldName) && Objects.equals(dimType, that.dimType) &&
                Objects.equals(dimId, that.dimId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, appId, entityNumber, fieldName, dimType, dimId);
    }
}
