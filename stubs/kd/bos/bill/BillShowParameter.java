// Stand-in for the host platform: the parameters a bill form is shown with (plain holder).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }
}
