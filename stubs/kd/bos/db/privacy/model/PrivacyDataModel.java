// Stand-in for the host platform: one value of a privacy field, encrypted or decrypted in place.
package kd.bos.db.privacy.model;

import java.io.Serializable;

public class PrivacyDataModel implements Serializable {
    private String value;

    public PrivacyDataModel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
