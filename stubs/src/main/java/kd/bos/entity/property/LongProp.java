// Stand-in for the host platform: a whole-number (long) field's property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
