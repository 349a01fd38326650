// Stand-in for the host platform: a form view held in memory, with a page cache and a plug-in proxy of its own.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.FormViewPluginProxy;

public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<String> errorNotifications = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
        services.put(IPageCache.class, new PageCache());
        services.put(FormViewPluginProxy.class, new FormViewPluginProxy());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    /**
     * This only appends the message to the list that getErrorNotifications returns, where the
     * platform shows it to the user.
     */
    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }
}
