// Stand-in for the host platform: the web API of a form operation: fills the form's data entity from a data pack
// ({"data": {property: value, entry: [rows]}, "option": {variable: value}}) and runs the operation on it; the save of a
// user (bos_user) is the registered user service's add or update.
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AbstractOperateWebApi {
    private final String operationKey;
    private String formId;
    private Map<String, Object> dataPack;

    public AbstractOperateWebApi(String operationKey) {
        this.operationKey = operationKey;
    }

    public void initialize(String formId, Map<String, Object> dataPack) {
        this.formId = formId;
        this.dataPack = dataPack;
    }

    /** The data's "id" names the object to change (loaded from the database); without one a new object is made. */
    @SuppressWarnings("unchecked")
    public ApiResult execute() {
        Map<String, Object> data = (Map<String, Object>) dataPack.get("data");
        if ("bos_user".equals(formId) && "save".equals(operationKey)) {
            return saveUser(data);
        }
        Object id = data.get("id");
        boolean isNew = id == null || id.toString().isBlank() || "0".equals(id.toString());
        DynamicObject obj = isNew ? BusinessDataServiceHelper.newDynamicObject(formId) : BusinessDataServiceHelper.loadSingle(id, formId);
        if (obj == null) {
            return new ApiResult(false, "Data " + id + " of " + formId + " does not exist.", null);
        }
        fill(obj, data);
        OperateOption option = OperateOption.create();
        Map<String, Object> vars = (Map<String, Object>) dataPack.get("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, formId, new DynamicObject[]{obj}, option);
        return new ApiResult(result.isSuccess(), result.isSuccess() ? null : result.getMessage(), result);
    }

    /** The user's save checks the departments of his positions and links them to the org structure, as his add or update does. */
    private static ApiResult saveUser(Map<String, Object> data) {
        UserParam param = new UserParam();
        param.setDataMap(data);
        ServiceFactory.getService(IUserService.class).addOrUpdate(List.of(param));
        OperationResult result = new OperationResult();
        result.setSuccess(param.isSuccess());
        if (param.isSuccess()) {
            result.getSuccessPkIds().add(param.getId());
        } else {
            result.setMessage(param.getMsg());
        }
        return new ApiResult(param.isSuccess(), result.getMessage(), result);
    }

    /** Sets the values on the object; an entry's rows become the given ones (a row with the "id" of a present row changes it). */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> data) {
        data.forEach((key, value) -> {
            DynamicProperty p = obj.getDataEntityType().findProperty(key);
            if ("id".equals(key) && obj.getDataEntityState().getFromDatabase()) {
                return;
            }
            if (p != null && p.isKind("entry") && value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                List<DynamicObject> old = new ArrayList<>(rows);
                rows.clear();
                for (Map<String, Object> m : (List<Map<String, Object>>) value) {
                    DynamicObject row = old.stream().filter(r -> m.get("id") != null && String.valueOf(r.getPkValue())
                            .equals(String.valueOf(m.get("id")))).findFirst().orElseGet(() -> new DynamicObject(p.getItemType()));
                    fill(row, m);
                    rows.add(row);
                }
            } else {
                obj.set(key, value instanceof Map ? ((Map<String, Object>) value).get("id") : value);
            }
        });
    }
}
