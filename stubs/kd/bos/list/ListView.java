// Stand-in for the host platform: a list form view held in memory.
package kd.bos.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(ListShowParameter parameter, IDataModel model) {
        super(parameter, model);
    }
}
