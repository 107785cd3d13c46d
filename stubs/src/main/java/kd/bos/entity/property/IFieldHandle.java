// Stand-in for the host platform: a field's property as the runtime handles it (system field, features, group control, whether a row copy takes its value).
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isSysField();
    void setFeatures(int features);
    void setGroupControl(boolean groupControl);
    boolean isCopyable();
}
