/*
 * Mutable bean for one function permission in an admin group's range. It holds the group's id,
 * number and name, the app, the entity (entNum, entName) and the permission item, each by id,
 * number and name where present. Equality and hash use appId, entNum and permItemId, so a Set
 * keeps one row per permission item of an entity in an app, whichever group or row id it came
 * from. Jackson can build it through the no-argument constructor and setters and skips unknown
 * properties.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A function permission in the range of an admin group; identified by app, entity and permission item. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdmGrpFunperm implements Serializable {
    private Long id;
    private Long adminGroupId;
    private String adminGroupNumber;
    private String adminGroupName;
    private String appId;
    private String appNumber;
    private String appName;
    /**
     * Part of the equality key; entNum is compared, but entName is not.
     */
    private String entNum;
    private String entName;
    /**
     * Compared by id, so rows with the same permItemNumber but different permItemId stay distinct.
     */
    private String permItemId;
    private String permItemNumber;
    private String permItemName;
    private Long adminScheme;

    public AdmGrpFunperm() {
    }

    /**
     * Sets every field except adminScheme, which stays null until setAdminScheme runs.
     */
    public AdmGrpFunperm(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, String appId, String appNumber, String appName, String entNum, String entName, String permItemId, String permItemNumber, String permItemName) {
        this.id = id;
        this.adminGroupId = adminGroupId;
        this.adminGroupNumber = adminGroupNumber;
        this.adminGroupName = adminGroupName;
        this.appId = appId;
        this.appNumber = appNumber;
        this.appName = appName;
        this.entNum = entNum;
        this.entName = entName;
        this.permItemId = permItemId;
        this.permItemNumber = permItemNumber;
        this.permItemName = permItemName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public String getAdminGroupName() {
        return adminGroupName;
    }

    public void setAdminGroupName(String adminGroupName) {
        this.adminGroupName = adminGroupName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    public Long getAdminScheme() {
        return adminScheme;
    }

    public void setAdminScheme(Long adminScheme) {
        this.adminScheme = adminScheme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdmGrpFunperm)) {
            return false;
        }
        AdmGrpFunperm that = (AdmGrpFunperm) o;
        // Example: rows for (app A, entity E, item P) from group 1 and from group 2 are equal and
        // hash alike, so a HashSet keeps only the first one added. Changing entNum to F makes them
        // distinct. Any of the three fields may be null, and null matches null.
        return Objects.equals(appId, that.appId) && Objects.equals(entNum, that.entNum) &&
                Objects.equals(permItemId, that.permItemId);
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares, or equal rows could land in different
        // HashSet buckets.
        return Objects.hash(appId, entNum, permItemId);
    }
}
