package kd.bos.permission.model.perm.resp.bat;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Result of checking import rows: the rows that passed by line number and the errors by line number and by business number. */
public class PermCheckResp implements Serializable {
    private boolean pass;
    private Map<Integer, ?> passedMap;
    private Map<Integer, List<String>> failedErrorMap;
    private Map<String, List<String>> numFailedErrorMap;

    public PermCheckResp(boolean pass, Map<Integer, ?> passedMap, Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        this.pass = pass;
        this.passedMap = passedMap;
        this.failedErrorMap = failedErrorMap;
        this.numFailedErrorMap = numFailedErrorMap;
    }

    public boolean isPass() {
        return pass;
    }

    public Map<Integer, ?> getPassedMap() {
        return passedMap;
    }

    public Map<Integer, List<String>> getFailedErrorMap() {
        return failedErrorMap;
    }

    public Map<String, List<String>> getNumFailedErrorMap() {
        return numFailedErrorMap;
    }
}
