// Stand-in for the host platform: runs an entity operation (save, delete, enable, disable, property-set operations
// from the metadata) on the shared database, with the operation plug-ins the entity's metadata registers: a row that
// fails (an id without a row, or a validation error on the row) is left out and reported, the others are written; a
// validation error that names no row to write refuses the whole operation; the write and the plug-ins' after-events
// are one transaction, which a failing after-event rolls back.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /** The operation on the objects with these ids; an id without an object is an error of the result and is left out. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds, type);
        Set<Object> found = new HashSet<>();
        for (DynamicObject obj : objs) {
            found.add(obj.getPkValue());
        }
        OperationResult result = new OperationResult();
        for (int i = 0; i < pkIds.length; i++) {
            if (!found.contains(type.getPrimaryKey().read(pkIds[i]))) {
                result.addErrorInfo(new ValidationErrorInfo("", pkIds[i], i, 0, "dataNotExist", operationKey,
                        "Data " + pkIds[i] + " of " + entityNumber + " does not exist.", ErrorLevel.Error));
            }
        }
        return execute(operationKey, type, objs, option, result);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return execute(operationKey, EntityMetadataCache.getDataEntityType(entityNumber), dataEntities, option, new OperationResult());
    }

    private static OperationResult execute(String key, MainEntityType type, DynamicObject[] objs, OperateOption option, OperationResult result) {
        Map<String, Object> sets = type.getPropertySetOperation(key);
        if (sets == null && ("enable".equals(key) || "disable".equals(key))) {
            sets = Map.of("enable", "enable".equals(key) ? "1" : "0");
        }
        if (sets == null && !"save".equals(key) && !"delete".equals(key)) {
            result.setSuccess(false);
            result.setMessage("The entity " + type.getName() + " has no operation " + key + ".");
            return result;
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : type.getOperationPlugins()) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.initialize(type.getName(), opt);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the operation plug-in " + cls, e);
            }
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, objs, result.getValidateResult());
        plugins.forEach(p -> p.beforeExecuteOperation(before));
        Set<Object> failed = new HashSet<>();
        for (ValidationErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
            failed.add(info.getPkValue());
        }
        List<DynamicObject> done = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            Object pk = obj.getPkValue();
            // a new row has no pk yet: an error on it names no row and stays in failed
            if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) || !failed.remove(pk)) {
                done.add(obj);
            }
        }
        if (!failed.isEmpty()) {
            return failed(result);
        }
        objs = done.toArray(new DynamicObject[0]);
        try (TXHandle tx = TX.required()) {
            try {
                if ("delete".equals(key)) {
                    Object[] pks = new Object[objs.length];
                    for (int i = 0; i < objs.length; i++) {
                        pks[i] = objs[i].getPkValue();
                    }
                    DeleteServiceHelper.delete(type, pks);
                } else {
                    for (DynamicObject obj : objs) {
                        (sets == null ? Map.<String, Object>of() : sets).forEach(obj::set);
                    }
                    SaveServiceHelper.save(objs);
                }
                AfterOperationArgs after = new AfterOperationArgs(key, objs);
                plugins.forEach(p -> p.afterExecuteOperation(after));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject obj : objs) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result.getAllErrorOrValidateInfo().isEmpty() ? result : failed(result);
    }

    private static OperationResult failed(OperationResult result) {
        result.setSuccess(false);
        result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        return result;
    }
}
