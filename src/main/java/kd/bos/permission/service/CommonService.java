package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base of the permission entity services: the caller's function check, request validation, the
 * import-check messages, entity operations with the permission variables their plug-ins read, and
 * the extension points after the services' own save, delete and checks.
 */
public class CommonService {

    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    /** Refuses (KDBizException) a current user without the permission item on the entity in any of its apps. */
    protected void checkPerm(String entityNum, String permItemId, Object req) {
        long userId = RequestContext.get().getCurrUserId();
        if (!ServiceFactory.getService(PermissionService.class).checkPermission(userId, "", entityNum, permItemId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "CommonService_0", SYSTEM_TYPE),
                    FormMetadataCache.getFormConfig(entityNum).getCaption().toString(), PermItemHelper.getPermItemNameById(permItemId)));
        }
    }

    /** Validates the bean with the javax.validation groups (Default when none); violations are refused (KDBizException) with their messages. */
    protected void commonValidate(Object obj, Class<?>... groups) {
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(obj, groups);
        if (!violations.isEmpty()) {
            Set<String> msgs = new TreeSet<>();
            // nested beans' messages name the bean's place, e.g. "comRoleList[0].number: number is required"
            violations.forEach(v -> msgs.add(v.getPropertyPath().toString().contains(".") ? v.getPropertyPath() + ": " + v.getMessage() : v.getMessage()));
            throw new KDBizException(String.join("; ", msgs));
        }
    }

    /** Records an import-check failure under the row's line number and under its business key. */
    protected static void wrapFaildMsg(int lineNum, String busiKey, Map<Integer, List<String>> failedErrorMap,
            Map<String, List<String>> numFailedErrorMap, String msg) {
        failedErrorMap.computeIfAbsent(lineNum, k -> new ArrayList<>(2)).add(msg);
        numFailedErrorMap.computeIfAbsent(busiKey, k -> new ArrayList<>(2)).add(msg);
    }

    /**
     * Runs the request's operation on its entity (operEntnum) with its data entities. The option (the
     * request's, else a new one) carries the variables the entity's operation plug-ins read: the
     * request's flags, the permission-log fields (those of permLogReq first), the form and app. Fails
     * with the operation's messages joined by CRLF, else its own message.
     */
    public static PermResult genOperateOptionAndExec(PermOperationReq req) {
        OperateOption option = null == req.getOption() ? OperateOption.create() : req.getOption();
        PermLogReq logReq = req.getPermLogReq();
        option.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
        setVar(option, "ENTSAVE_PERMLOG", null == req.getEntSavePermlog() ? null : req.getEntSavePermlog() ? "1" : "0");
        setVar(option, "NEED_CLEARALLCACHE", req.getNeedClearAllCache());
        setVar(option, "ALREADY_CHECKBUSIPARAM", req.getAlreadyCheckBusiParam());
        setVar(option, "DO_DELEXCESSDATA", req.getDoDelExcessData());
        setVar(option, "permlog_busitype", null == logReq || StringUtils.isEmpty(logReq.getBusiType()) ? req.getPermLogBusiType() : logReq.getBusiType());
        setVar(option, "permlog_op", null == logReq || StringUtils.isEmpty(logReq.getOp()) ? req.getPermLogOp() : logReq.getOp());
        setVar(option, "permlog_opbtn", null == logReq || StringUtils.isEmpty(logReq.getOpbtn()) ? req.getPermLogOpbtn() : logReq.getOpbtn());
        setVar(option, "permlog_interfacemethod", null == logReq || StringUtils.isEmpty(logReq.getInterfaceMethod())
                ? req.getPermLogInterfaceMethod() : logReq.getInterfaceMethod());
        setVar(option, "permlog_formnum", req.getCurFormNum());
        setVar(option, "currbizappid", req.getCurAppNum());
        setVar(option, "permLogReq", null == logReq ? null : SerializationUtils.toJsonString(logReq));

        OperationResult result = OperationServiceHelper.executeOperate(req.getOperationKey(), req.getOperEntnum(), req.getDataEntities(), option);
        if (result.isSuccess()) {
            return PermResult.ok(result.getSuccessPkIds());
        }
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        return PermResult.fail(infos.isEmpty() ? result.getMessage()
                : infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\r\n")));
    }

    private static void setVar(OperateOption option, String name, String value) {
        if (StringUtils.isNotEmpty(value)) {
            option.setVariableValue(name, value);
        }
    }

    // Extension points after the services' own checks, save and delete: a subclass overrides them.
    protected void beforeSaveCheckExt(PermBeforeSaveCheckReq<?> req) {
    }

    protected void saveExt(PermOperationReq req) {
    }

    protected void afterMainEntitySaveExt(PermOperationReq req) {
    }

    protected void beforeDelCheckExt(PermCheckReq req) {
    }

    protected void delExt(PermOperationReq req) {
    }

    protected void afterDelExt(PermOperationReq req) {
    }
}
