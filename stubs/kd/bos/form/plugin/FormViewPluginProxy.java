// Stand-in for the host platform: hands a form's events on to its plug-ins (the forms here have none).
package kd.bos.form.plugin;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

public class FormViewPluginProxy {
    public void fireBeforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
    }
}
