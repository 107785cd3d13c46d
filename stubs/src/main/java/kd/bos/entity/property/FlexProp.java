// Stand-in for the host platform: a flex field's property (the field whose value drives it).
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    public String getBasePropertyKey() { return basePropertyKey; }
    public void setBasePropertyKey(String basePropertyKey) { this.basePropertyKey = basePropertyKey; }
}
