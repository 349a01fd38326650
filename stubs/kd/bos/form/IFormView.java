// Stand-in for the host platform: a shown form: its show parameter, data model, services and notifications.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** A service of the view: IPageCache, FormViewPluginProxy. */
    <T> T getService(Class<T> type);

    void showErrorNotification(String message);
}
