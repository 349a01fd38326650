/*
 * Mutable bean for one app in an admin group's range, carrying the group's id, number and name
 * next to the app's id, number and name. Equality and hash rest on appId alone, so a Set keeps one
 * row per app whatever the other fields hold. Jackson can fill it through the no-argument
 * constructor and setters and skips unknown JSON properties.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An app in the range of an admin group; identified within the group by the app. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdmGrpApp implements Serializable {
    private Long id;
    private Long adminGroupId;
    private String adminGroupNumber;
    private String adminGroupName;
    private String appId;
    private String appNumber;
    private String appName;
    private Long adminScheme;

    public AdmGrpApp() {
    }

    /**
     * Leaves adminScheme null; only setAdminScheme fills it.
     */
    public AdmGrpApp(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, String appId, String appNumber, String appName) {
        this.id = id;
        this.adminGroupId = adminGroupId;
        this.adminGroupNumber = adminGroupNumber;
        this.adminGroupName = adminGroupName;
        this.appId = appId;
        this.appNumber = appNumber;
        this.appName = appName;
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
        if (!(o instanceof AdmGrpApp)) {
            return false;
        }
        AdmGrpApp that = (AdmGrpApp) o;
        // Only appId counts, so rows for the same app in different admin groups are equal. Two
        // rows with a null appId are also equal, because Objects.equals treats two nulls as equal.
        return Objects.equals(appId, that.appId);
    }

    @Override
    public int hashCode() {
        // Hashes the single field that equals compares, which keeps the HashSet contract.
        return Objects.hash(appId);
    }
}
