/*
 * Carries the fields of one permission log entry and offers check() to reject it when required
 * text fields are blank. Required fields are enforced in two ways. The @NotBlank annotations
 * belong to the PermLog group and run only when a validator is given that group. check() reads the
 * fields directly and throws KDBizException. The two sets differ: the annotations cover
 * formIdentity and check() does not, while only check(true) covers the three opItem fields.
 * operTime and permNumberSelfGen start with values, and all other fields start null.
 */
package kd.bos.permission.model.perm.req;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import javax.validation.constraints.NotBlank;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.group.PermLog;

/** What a permission log row records about the operation; operTime defaults to the time the request is made. */
public class PermLogReq {
    private String permNumber;
    /**
     * Defaults to Boolean.FALSE, but setPermNumberSelfGen(null) can still make it null.
     */
    private Boolean permNumberSelfGen = Boolean.FALSE;
    private String busiFrom;
    @NotBlank(groups = PermLog.class, message = "busiType is required")
    private String busiType;
    private String cloudId;
    private String appId;
    /**
     * Covered only by this annotation; check() never tests formIdentity.
     */
    @NotBlank(groups = PermLog.class, message = "formIdentity is required")
    private String formIdentity;
    @NotBlank(groups = PermLog.class, message = "op is required")
    private String op;
    @NotBlank(groups = PermLog.class, message = "opbtn is required")
    private String opbtn;
    @NotBlank(groups = PermLog.class, message = "interfaceMethod is required")
    private String interfaceMethod;
    private String opItemId;
    private String opItemNumber;
    private String opItemName;
    private String preData;
    private String afterData;
    /**
     * Set to the current time when the object is constructed, not when the log is written;
     * setOperTime(null) clears it.
     */
    private Date operTime = new Date();
    private String clientType;
    private String clientIp;

    public String getPermNumber() {
        return permNumber;
    }

    public void setPermNumber(String permNumber) {
        this.permNumber = permNumber;
    }

    public Boolean getPermNumberSelfGen() {
        return permNumberSelfGen;
    }

    public void setPermNumberSelfGen(Boolean permNumberSelfGen) {
        this.permNumberSelfGen = permNumberSelfGen;
    }

    public String getBusiFrom() {
        return busiFrom;
    }

    public void setBusiFrom(String busiFrom) {
        this.busiFrom = busiFrom;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormIdentity() {
        return formIdentity;
    }

    public void setFormIdentity(String formIdentity) {
        this.formIdentity = formIdentity;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getOpbtn() {
        return opbtn;
    }

    public void setOpbtn(String opbtn) {
        this.opbtn = opbtn;
    }

    public String getInterfaceMethod() {
        return interfaceMethod;
    }

    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }

    public String getOpItemId() {
        return opItemId;
    }

    public void setOpItemId(String opItemId) {
        this.opItemId = opItemId;
    }

    public String getOpItemNumber() {
        return opItemNumber;
    }

    public void setOpItemNumber(String opItemNumber) {
        this.opItemNumber = opItemNumber;
    }

    public String getOpItemName() {
        return opItemName;
    }

    public void setOpItemName(String opItemName) {
        this.opItemName = opItemName;
    }

    public String getPreData() {
        return preData;
    }

    public void setPreData(String preData) {
        this.preData = preData;
    }

    public String getAfterData() {
        return afterData;
    }

    public void setAfterData(String afterData) {
        this.afterData = afterData;
    }

    public Date getOperTime() {
        return operTime;
    }

    public void setOperTime(Date operTime) {
        this.operTime = operTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /** Throws when a field the log needs is empty; checkOpItem also requires the operated item. */
    public void check(boolean checkOpItem) {
        // LinkedHashMap keeps insertion order. Any blank names therefore always appear in the
        // message in the order busiType, op, opbtn, interfaceMethod, then the opItem fields.
        Map<String, String> required = new LinkedHashMap<>(8);
        required.put("busiType", busiType);
        required.put("op", op);
        required.put("opbtn", opbtn);
        required.put("interfaceMethod", interfaceMethod);
        // The three opItem fields are added only when checkOpItem is true; with false they may be
        // null without complaint.
        if (checkOpItem) {
            required.put("opItemId", opItemId);
            required.put("opItemNumber", opItemNumber);
            required.put("opItemName", opItemName);
        }
        // A value counts as empty when it is null or blank after trim(). For example, busiType "
        // " and opbtn null, with the rest filled, give "busiType,opbtn", while all fields filled
        // give "".
        String empty = required.entrySet().stream().filter(x -> null == x.getValue() || x.getValue().trim().isEmpty())
                .map(Map.Entry::getKey).collect(Collectors.joining(","));
        // An empty join means every required field has text, so the method returns normally.
        // Otherwise the joined names are passed as the argument for the message's %s.
        if (!empty.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("权限日志必填项“%s”为空。", "PermLogReq_0", "bos-mservice-permission", empty));
        }
    }
}
