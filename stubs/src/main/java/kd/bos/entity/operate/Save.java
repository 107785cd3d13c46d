// Stand-in for the host platform: the form-side save operation (the default form operation under another class).
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
