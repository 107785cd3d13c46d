package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;

/**
 * A price calculator: computes the unit prices, discount, amount, tax and price-tax total of one line
 * from the value that drives it.
 */
public interface IPriceCalculate {

    void calculate();

    BigDecimal getUnitprice();

    BigDecimal getTaxunitprice();

    BigDecimal getActunitprice();

    BigDecimal getActtaxunitprice();

    BigDecimal getDiscountamount();

    BigDecimal getAmount();

    BigDecimal getTax();

    BigDecimal getPricetaxtotal();

    BigDecimal getAdjustamt();

}
