// Stand-in for the host platform: hands a form's events on to its plug-ins (here: the handlers added to it).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

public class FormViewPluginProxy {
    private final List<Consumer<BeforeDoCheckDataPermissionArgs>> beforeCheckDataPermission = new ArrayList<>();

    public void addBeforeCheckDataPermission(Consumer<BeforeDoCheckDataPermissionArgs> plugin) {
        beforeCheckDataPermission.add(plugin);
    }

    public void fireBeforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
        beforeCheckDataPermission.forEach(p -> p.accept(args));
    }
}
