/*
 * Holds an app's id, number and name. Equality uses id and number only, so the same app read with
 * two different names still compares equal.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/** An application (bos_devportal_bizapp). */
public class App implements Serializable {
    private String appId;
    private String appNumber;
    private String appName;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof App)) {
            return false;
        }
        App that = (App) o;
        return Objects.equals(appId, that.appId) && Objects.equals(appNumber, that.appNumber);
    }

    @Override
    public int hashCode() {
        // Leaves appName out to match equals, so equal apps always hash alike.
        return Objects.hash(appId, appNumber);
    }
}
