/*
 * Bundles the context of one entity operation (app and form numbers, the operated entity,
 * operation key, the DynamicObject rows and OperateOption) with data gathered around it: main ids,
 * a pre-data string, a diff map and a base-data response. It also carries several String and
 * Boolean switches and the permission-log settings. It is a plain holder: each setter stores its
 * argument by reference and each getter returns that same reference, with no validation and no
 * defaults, so every field is null until set. Nothing in this class derives one field from
 * another.
 */
package kd.bos.permission.model.perm.req;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;

/** An entity operation run through the permission service and the data its hooks read afterwards. */
public class PermOperationReq {
    private String curAppNum;
    private String curFormNum;
    private String operEntnum;
    private String operationKey;
    /**
     * The array is kept, not copied, so changes to its slots or elements made after setting are
     * visible through getDataEntities.
     */
    private DynamicObject[] dataEntities;
    private OperateOption option;
    private Set<String> mainIdSet;
    private String preDataMapStr;
    /**
     * Nested String-keyed maps, with the inner maps also held by reference. No link to mainIdSet
     * or preDataMapStr is enforced.
     */
    private Map<String, Map<String, Object>> diffContentMap;
    private GetBaseDataDynMapResp baseDataDynMapResp;
    /**
     * These three switches are typed String, not boolean. This class applies no value set, so any
     * text or null can be stored.
     */
    private String needClearAllCache;
    private String alreadyCheckBusiParam;
    private String doDelExcessData;
    /**
     * A Boolean wrapper; null is a third state, and unboxing it without a check throws
     * NullPointerException.
     */
    private Boolean entSavePermlog;
    /**
     * These four Strings are separate from the matching fields inside permLogReq. Nothing here
     * copies between them, so filling one side leaves the other unchanged.
     */
    private String permLogBusiType;
    private String permLogOp;
    private String permLogOpbtn;
    private String permLogInterfaceMethod;
    /**
     * May be null; holding a PermLogReq does not run its check() or its validation.
     */
    private PermLogReq permLogReq;

    public String getCurAppNum() {
        return curAppNum;
    }

    public void setCurAppNum(String curAppNum) {
        this.curAppNum = curAppNum;
    }

    public String getCurFormNum() {
        return curFormNum;
    }

    public void setCurFormNum(String curFormNum) {
        this.curFormNum = curFormNum;
    }

    public String getOperEntnum() {
        return operEntnum;
    }

    public void setOperEntnum(String operEntnum) {
        this.operEntnum = operEntnum;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public String getPreDataMapStr() {
        return preDataMapStr;
    }

    public void setPreDataMapStr(String preDataMapStr) {
        this.preDataMapStr = preDataMapStr;
    }

    public Map<String, Map<String, Object>> getDiffContentMap() {
        return diffContentMap;
    }

    public void setDiffContentMap(Map<String, Map<String, Object>> diffContentMap) {
        this.diffContentMap = diffContentMap;
    }

    public GetBaseDataDynMapResp getBaseDataDynMapResp() {
        return baseDataDynMapResp;
    }

    public void setBaseDataDynMapResp(GetBaseDataDynMapResp baseDataDynMapResp) {
        this.baseDataDynMapResp = baseDataDynMapResp;
    }

    public String getNeedClearAllCache() {
        return needClearAllCache;
    }

    public void setNeedClearAllCache(String needClearAllCache) {
        this.needClearAllCache = needClearAllCache;
    }

    public String getAlreadyCheckBusiParam() {
        return alreadyCheckBusiParam;
    }

    public void setAlreadyCheckBusiParam(String alreadyCheckBusiParam) {
        this.alreadyCheckBusiParam = alreadyCheckBusiParam;
    }

    public String getDoDelExcessData() {
        return doDelExcessData;
    }

    public void setDoDelExcessData(String doDelExcessData) {
        this.doDelExcessData = doDelExcessData;
    }

    public Boolean getEntSavePermlog() {
        return entSavePermlog;
    }

    public void setEntSavePermlog(Boolean entSavePermlog) {
        this.entSavePermlog = entSavePermlog;
    }

    public String getPermLogBusiType() {
        return permLogBusiType;
    }

    public void setPermLogBusiType(String permLogBusiType) {
        this.permLogBusiType = permLogBusiType;
    }

    public String getPermLogOp() {
        return permLogOp;
    }

    public void setPermLogOp(String permLogOp) {
        this.permLogOp = permLogOp;
    }

    public String getPermLogOpbtn() {
        return permLogOpbtn;
    }

    public void setPermLogOpbtn(String permLogOpbtn) {
        this.permLogOpbtn = permLogOpbtn;
    }

    public String getPermLogInterfaceMethod() {
        return permLogInterfaceMethod;
    }

    public void setPermLogInterfaceMethod(String permLogInterfaceMethod) {
        this.permLogInterfaceMethod = permLogInterfaceMethod;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
