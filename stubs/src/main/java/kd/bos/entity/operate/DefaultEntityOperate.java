// Stand-in for the host platform: the form-side operation of an entity, a plain FormOperate here.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
}
