// Stand-in for the host platform: what a view sends to the client beside its data (control methods, field properties, actions); journaled.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
    void setFieldProperty(String key, String property, Object value);
    void addAction(String action, Object args);
}
