package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** A field permission scheme assigned directly to a user on a dimension object. */
public class UserFieldPermScheme implements Serializable {
    private Long userId;
    private String dimType;
    private Long dimId;
    private Boolean includeSub;
    private Long id;
    private String appId;
    private String entityNumber;

    public UserFieldPermScheme() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserFieldPermScheme)) {
            return false;
        }
        UserFieldPermScheme that = (UserFieldPermScheme) o;
        return Objects.equals(userId, that.userId) && Objects.equals(dimType, that.dimType) &&
                Objects.equals(dimId, that.dimId) && Objects.equals(id, that.id) &&
                Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, dimType, dimId, id, appId, entityNumber);
    }
}
