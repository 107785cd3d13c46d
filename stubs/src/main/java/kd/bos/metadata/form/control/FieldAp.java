// Stand-in for the host platform: a field's control in a form's design (its input mask).
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {
    private String mask;

    public String getMask() { return mask; }
    public void setMask(String mask) { this.mask = mask; }
}
