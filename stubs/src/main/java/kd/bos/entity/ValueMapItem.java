// Stand-in for the host platform: an item of a combo field (value and its name).
package kd.bos.entity;

public class ValueMapItem {
    private String value;
    private String name;

    public ValueMapItem() {
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
