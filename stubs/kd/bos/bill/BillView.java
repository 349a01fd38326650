// Stand-in for the host platform: a bill form view held in memory.
package kd.bos.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(BillShowParameter parameter, IDataModel model) {
        super(parameter, model);
    }
}
