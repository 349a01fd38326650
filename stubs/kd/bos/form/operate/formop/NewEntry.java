// Stand-in for the host platform: the form operation "NewEntry".
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
