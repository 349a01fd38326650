// Stand-in for the host platform: the entity operation "Save" as a form operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
