// Stand-in for the host platform: the check of one telephone number by the i18n service.
package kd.bos.i18n.api.model;

import java.util.Map;

public class TelephoneVerifyResult {
    private boolean parseSuccess;
    private String parseErrorMsg;
    private boolean verifySuccess;
    private Map<String, String> verifyResult;

    public boolean isParseSuccess() {
        return parseSuccess;
    }

    public void setParseSuccess(boolean parseSuccess) {
        this.parseSuccess = parseSuccess;
    }

    public String getParseErrorMsg() {
        return parseErrorMsg;
    }

    public void setParseErrorMsg(String parseErrorMsg) {
        this.parseErrorMsg = parseErrorMsg;
    }

    public boolean isVerifySuccess() {
        return verifySuccess;
    }

    public void setVerifySuccess(boolean verifySuccess) {
        this.verifySuccess = verifySuccess;
    }

    /** The verification details: "region" and, when it fails, "message". */
    public Map<String, String> getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(Map<String, String> verifyResult) {
        this.verifyResult = verifyResult;
    }
}
