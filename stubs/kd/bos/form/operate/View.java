// Stand-in for the host platform: the form operation "View".
package kd.bos.form.operate;

public class View extends FormOperate {
}
