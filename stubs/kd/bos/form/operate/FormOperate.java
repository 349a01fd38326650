// Stand-in for the host platform: a form or list operation as the form lifecycle facade sees it (plain holder); run
// by invokeOperation, which asks the registered form lifecycle facade (services.properties: IFormLifecycleFacade) first.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.service.ServiceFactory;

public class FormOperate {
    private IFormView view;
    private String operateKey;
    private LocaleString operateName;
    private OperateOption option = OperateOption.create();
    private String entityId;
    private boolean needSelectData;
    private ListSelectedRowCollection listSelectedData;
    private ListSelectedRow listFocusRow;
    private String permissionItemId;

    /**
     * Runs the operation: the facade gets the operation, the entity behind the form, the permission item
     * bound to the operation, the result to fill and the main org of the form's data; when it answers 1
     * the operation does its work.
     */
    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        String realEntityId = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
        String mainOrg = EntityMetadataCache.getDataEntityType(realEntityId).getMainOrg();
        IDataModel model = view.getModel();
        Object org = model == null || mainOrg == null ? null : model.getValue(mainOrg);
        Map<String, Object> map = new HashMap<>();
        map.put("formOperate", this);
        map.put("realEntityId", realEntityId);
        map.put("permissionItemId", permissionItemId);
        map.put("operationResult", result);
        map.put("mainOrgId", org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : null);
        if (ServiceFactory.getService(IFormLifecycleFacade.class).hasRight(map).getCode() == 1) {
            execute(result);
        }
        return result;
    }

    /** The operation's own work once it is allowed; none for a plain form operation. */
    protected void execute(OperationResult result) {
    }

    /** The permission item the form's metadata binds to the operation (none: blank). */
    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean needSelectData() {
        return needSelectData;
    }

    public void setNeedSelectData(boolean needSelectData) {
        this.needSelectData = needSelectData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
