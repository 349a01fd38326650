// Stand-in for the host platform: the event a form's plug-ins get before an operation's data rules are checked.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoCheckDataPermissionArgs {
    private Object pkId;
    private ListSelectedRowCollection listSelectedData;
    private boolean cancel;
    private String cancelMessage;
    private boolean skipCheckDataPermission;

    public BeforeDoCheckDataPermissionArgs(FormOperate source) {
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public boolean isSkipCheckDataPermission() {
        return skipCheckDataPermission;
    }
}
