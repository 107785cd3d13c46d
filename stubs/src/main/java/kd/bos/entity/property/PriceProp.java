// Stand-in for the host platform: a price field's property (a decimal).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class PriceProp extends FieldProp {
    public PriceProp() {
        super(null, BigDecimal.class, BigDecimal.ZERO);
    }
}
