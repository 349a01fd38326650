// Stand-in for the host platform: a list form view.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
}
