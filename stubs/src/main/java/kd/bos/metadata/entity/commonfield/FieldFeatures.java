// Stand-in for the host platform: the feature flags of a field (copy, import, export...), as one number.
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {
    private int value;

    public int getValue() { return value; }
    public void setValue(int value) { this.value = value; }
}
