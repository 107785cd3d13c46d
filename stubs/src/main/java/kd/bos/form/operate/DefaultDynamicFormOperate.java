// Stand-in for the host platform: the default form-side operation of a dynamic form.
package kd.bos.form.operate;

public class DefaultDynamicFormOperate extends FormOperate {
}
