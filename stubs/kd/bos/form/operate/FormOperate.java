// Stand-in for the host platform: a form or list operation as the form lifecycle facade sees it (plain holder).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private IFormView view;
    private String operateKey;
    private LocaleString operateName;
    private OperateOption option = OperateOption.create();
    private String entityId;
    private boolean needSelectData;
    private ListSelectedRowCollection listSelectedData;
    private ListSelectedRow listFocusRow;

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

    public void setOption(OperateOption option) {
        this.option = option;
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
