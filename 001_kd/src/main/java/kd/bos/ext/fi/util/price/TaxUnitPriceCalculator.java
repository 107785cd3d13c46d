/*
 * Starts from the list tax-inclusive unit price: calculate applies the discount to get the actual
 * tax price and the rounded line total, then extracts the tax from that total. The adjustment is
 * added only after tax. E.g. 113 × 10 at 13% with a 10% discount gives an actual price of 101.7, a
 * discount of 113.00, a total of 1017.00, tax of 117.00 and an amount of 900.00.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Computes a line starting from the tax-inclusive unit price (isTax = true): the tax is taken out of the
 * discounted price-tax total.
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxunitprice, BigDecimal taxrate, String discountmode,
        BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt, BigDecimal discountamount) {
        super(quantity, taxrate, discountmode, discountrate, currencyPrecision, adjustamt, discountamount);
        isTax = true;
        this.taxunitprice = nvl(taxunitprice).setScale(10, RoundingMode.HALF_UP);
    }

    @Override
    public void calculate() {
        unitprice = taxunitprice.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP);
        BigDecimal total;
        if ("PERCENT".equals(discountmode)) {
            acttaxunitprice = taxunitprice.multiply(ONE.subtract(discountrate.divide(ONE_HUNDRED))).setScale(10, RoundingMode.HALF_UP);
            discountamount = round(taxunitprice.multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED)));
            total = round(acttaxunitprice.multiply(quantity));
        } else if ("PERUNIT".equals(discountmode)) {
            acttaxunitprice = taxunitprice.subtract(discountrate);
            discountamount = round(discountrate.multiply(quantity));
            total = round(acttaxunitprice.multiply(quantity));
        } else if ("TOTAL".equals(discountmode)) {
            total = round(taxunitprice.multiply(quantity).subtract(discountamount));
            // With no quantity there is nothing to divide by, so the list price stands as the
            // actual price.
            acttaxunitprice = quantity.signum() == 0 ? taxunitprice : perUnit(total);
        } else {
            acttaxunitprice = taxunitprice;
            total = round(acttaxunitprice.multiply(quantity));
        }
        tax = round(total.multiply(taxrate).divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP));
        amount = total.subtract(tax);
        // With no quantity, perUnit would give zero, so the actual price is taken from the actual
        // tax price instead.
        actunitprice = quantity.signum() == 0 ? acttaxunitprice.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP) : perUnit(amount);
        // The adjustment is added after the tax, so it is never taxed.
        pricetaxtotal = total.add(adjustamt);
    }
}
