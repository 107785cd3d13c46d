// Stand-in for the host platform: designer metadata of a vector icon.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) { props.put("fontClass", fontClass); }
}
