/*
 * Carries an outcome flag, a description and the processed privacy data grouped under string keys
 * in a map of lists.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.db.privacy.model.PrivacyDataModel;

/** Result of encrypting or decrypting a batch of privacy data. */
public class SchemeDataProcessingResult implements Serializable {
    private boolean success;
    private String description;
    /**
     * The map and its lists are stored and returned as given; this class neither copies them nor
     * checks for null.
     */
    private Map<String, List<PrivacyDataModel>> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, List<PrivacyDataModel>> getData() {
        return data;
    }

    public void setData(Map<String, List<PrivacyDataModel>> data) {
        this.data = data;
    }
}
