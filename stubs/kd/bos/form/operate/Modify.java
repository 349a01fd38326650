// Stand-in for the host platform: the form operation "Modify".
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
