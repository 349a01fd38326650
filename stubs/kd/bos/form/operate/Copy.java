// Stand-in for the host platform: the form operation "Copy".
package kd.bos.form.operate;

public class Copy extends FormOperate {
}
