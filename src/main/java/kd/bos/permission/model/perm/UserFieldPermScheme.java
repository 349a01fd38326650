/*
 * Exposes one user's field permission scheme on one dimension object through getters only, and
 * defines value equality so such records can be deduplicated in hash sets and maps.
 */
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

    public Long getUserId() {
        return userId;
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

    public Long getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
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
        // Equality uses userId, dimType, dimId, id, appId and entityNumber but leaves out
        // includeSub, so two records that differ only in includeSub count as one entry in a
        // HashSet; two null values in the same field also match.
        return Objects.equals(userId, that.userId) && Objects.equals(dimType, that.dimType) &&
                Objects.equals(dimId, that.dimId) && Objects.equals(id, that.id) &&
                Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares; changing one list without the other would let
        // equal records fall into different HashSet buckets.
        return Objects.hash(userId, dimType, dimId, id, appId, entityNumber);
    }
}
