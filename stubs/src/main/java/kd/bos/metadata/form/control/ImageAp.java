// Stand-in for the host platform: designer metadata of an image.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    public void setImageKey(String imageKey) { props.put("imageKey", imageKey); }
}
