// Stand-in for the host platform: a field's handling rules (whether a row copy takes its value).
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isCopyable();
}
