// Stand-in for the host platform: a bill (single data entity) form view.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
