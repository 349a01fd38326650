package kd.bos.permission.api;

import java.io.Serializable;

/** The permitted objects of the main and the assist dimension of an entity. */
public class DimensionPermOrgResult implements Serializable {
    private HasPermOrgResult mainDimension;
    private HasPermOrgResult assistDimension;

    public HasPermOrgResult getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(HasPermOrgResult mainDimension) {
        this.mainDimension = mainDimension;
    }

    public HasPermOrgResult getAssistDimension() {
        return assistDimension;
    }

    public void setAssistDimension(HasPermOrgResult assistDimension) {
        this.assistDimension = assistDimension;
    }
}
