package kd.bos.permission.opplugin;

import java.util.LinkedHashSet;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Operation plug-in of a permission entity: before the operation it keeps the pre-image of the rows,
 * after a save or delete (in its transaction) it builds the hook request and calls the entity service's
 * IPermExt hook (afterMainEntitySave or afterDel).
 */
public abstract class PermOpPlugin extends AbstractOperationServicePlugIn {
    private Set<String> mainIdSet;
    private String preDataMapStr;

    protected abstract IPermExt service();

    /** The hook request of the service, for a delete or a save. */
    protected abstract PermOperationReq newReq(boolean delete);

    /** The pre-image the hook diffs against (compressed), read before the rows change. */
    protected abstract String preImage(Set<String> mainIdSet);

    /** Fills what only this entity's hook reads. */
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
    }

    @Override
    public void beforeExecuteOperation(BeforeOperationArgs e) {
        mainIdSet = ids(e.getDataEntities());
        preDataMapStr = mainIdSet.isEmpty() ? null : preImage(mainIdSet);
    }

    // new rows get their ids in the save, so they count only after it
    private static Set<String> ids(DynamicObject[] dataEntities) {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            Object pk = dataEntity.getPkValue();
            if (null != pk && !pk.toString().isBlank() && !"0".equals(pk.toString())) {
                ids.add(pk.toString());
            }
        }
        return ids;
    }

    /** The pre-image as the hooks read it: the JSON of the rows, compressed. */
    protected static String compressJson(Object rows) {
        try {
            return StrUtil.compress(new ObjectMapper().writeValueAsString(rows));
        } catch (JsonProcessingException ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void afterExecuteOperation(AfterOperationArgs e) {
        boolean delete = "delete".equals(e.getOperationKey());
        if (!delete && !"save".equals(e.getOperationKey())) {
            return;
        }
        PermOperationReq req = newReq(delete);
        req.setOperationKey(e.getOperationKey());
        req.setCurFormNum(getEntityNumber());
        req.setOperEntnum(getEntityNumber());
        req.setDataEntities(e.getDataEntities());
        req.setOption(getOption());
        req.setMainIdSet(delete ? mainIdSet : ids(e.getDataEntities()));
        req.setPreDataMapStr(preDataMapStr);
        OperateOption option = getOption();
        req.setNeedClearAllCache(option.getVariableValue("NEED_CLEARALLCACHE"));
        req.setAlreadyCheckBusiParam(option.getVariableValue("ALREADY_CHECKBUSIPARAM"));
        req.setDoDelExcessData(option.getVariableValue("DO_DELEXCESSDATA"));
        // ENTSAVE_PERMLOG "1" logs the operation (with permLogReq, else the permlog_* variables), "0" does not
        String entSavePermlog = option.getVariableValue("ENTSAVE_PERMLOG");
        String permLogReq = option.getVariableValue("permLogReq");
        if (null != permLogReq && !"0".equals(entSavePermlog)) {
            req.setPermLogReq(SerializationUtils.fromJsonString(permLogReq, PermLogReq.class));
        } else if ("1".equals(entSavePermlog)) {
            PermLogReq logReq = new PermLogReq();
            logReq.setBusiType(option.getVariableValue("permlog_busitype"));
            logReq.setOp(option.getVariableValue("permlog_op"));
            logReq.setOpbtn(option.getVariableValue("permlog_opbtn"));
            logReq.setInterfaceMethod(option.getVariableValue("permlog_interfacemethod"));
            logReq.setFormIdentity(option.getVariableValue("permlog_formnum"));
            // the app the caller names, else the app of the entity operated on
            logReq.setAppId(option.getVariableValue("currbizappid", BizAppServiceHelp.getAppIdByFormNum(getEntityNumber())));
            req.setPermLogReq(logReq);
        }
        fill(req, e.getDataEntities());
        if (delete) {
            service().afterDel(req);
        } else {
            service().afterMainEntitySave(req);
        }
    }
}
