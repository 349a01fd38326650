package kd.bos.permission.model.perm.req.bat;

import java.util.Map;

/** Common part of the import checks: failFast stops at the first failing row; checkNeedParamMap holds preloaded lookups. */
public class PermCheckReq {
    private boolean failFast;
    private Map<String, Object> checkNeedParamMap;

    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public Map<String, Object> getCheckNeedParamMap() {
        return checkNeedParamMap;
    }

    public void setCheckNeedParamMap(Map<String, Object> checkNeedParamMap) {
        this.checkNeedParamMap = checkNeedParamMap;
    }
}
