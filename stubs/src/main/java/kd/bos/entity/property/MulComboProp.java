// Stand-in for the host platform: a multi-select combo field's property.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
