/*
 * Starts from the price-tax total: calculate rounds it and takes the adjustment out, then extracts
 * the tax. It divides the rest by the quantity for the actual prices, then undoes the discount to
 * get the list prices. E.g. total 1130, quantity 10, rate 13% and no adjustment or discount give
 * tax 130.00, amount 1000.00, actual and list tax prices of 113 and unit prices of 100.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Computes a line starting from its price-tax total: the total is kept, the tax is taken out of it (less the
 * adjustment, which is never taxed) and the unit prices are worked back from it and the discount.
 */
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

    public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate, String discountmode,
        BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt, BigDecimal discountamount) {
        this(quantity, pricetaxtotal, taxrate, discountmode, discountrate, currencyPrecision, adjustamt, true, discountamount);
    }

    public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate, String discountmode,
        BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt, boolean includeTax, BigDecimal discountamount) {
        super(quantity, taxrate, discountmode, discountrate, currencyPrecision, adjustamt, discountamount);
        isTax = includeTax;
        this.pricetaxtotal = nvl(pricetaxtotal);
    }

    @Override
    public void calculate() {
        pricetaxtotal = round(pricetaxtotal);
        // The adjustment is not part of the taxed base, so it is subtracted before the tax is
        // worked out; pricetaxtotal keeps it.
        BigDecimal total = pricetaxtotal.subtract(adjustamt);
        tax = round(total.multiply(taxrate).divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP));
        amount = total.subtract(tax);
        acttaxunitprice = perUnit(total);
        actunitprice = perUnit(amount);
        if ("PERCENT".equals(discountmode)) {
            BigDecimal left = ONE.subtract(discountrate.divide(ONE_HUNDRED));
            // With a 10% discount the list tax price is 113 / 0.9 = 125.5555555556. A 100%
            // discount leaves nothing to divide by, so the actual price is used instead.
            taxunitprice = left.signum() == 0 ? acttaxunitprice : acttaxunitprice.divide(left, 10, RoundingMode.HALF_UP);
            discountamount = round(taxunitprice.multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED)));
        } else if ("PERUNIT".equals(discountmode)) {
            taxunitprice = acttaxunitprice.add(discountrate);
            discountamount = round(discountrate.multiply(quantity));
        } else if ("TOTAL".equals(discountmode)) {
            taxunitprice = perUnit(total.add(discountamount));
        } else {
            taxunitprice = acttaxunitprice;
        }
        unitprice = taxunitprice.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP);
    }
}
