// Stand-in for the host platform: the form operation "New".
package kd.bos.form.operate;

public class New extends FormOperate {
}
