// Stand-in for the host platform: the form-side submit operation (the default form operation under another class).
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
