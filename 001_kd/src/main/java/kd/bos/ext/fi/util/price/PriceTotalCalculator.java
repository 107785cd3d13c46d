/*
 * Starts from the amount without tax: calculate rounds it and adds tax at the rate plus the
 * adjustment to get the price-tax total. It divides by the quantity for the actual prices and
 * undoes the discount for the list unit price, from which the list tax price follows. E.g. amount
 * 1000 at 13% gives tax 130.00 and a total of 1130.00 plus the adjustment.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Computes a line starting from its amount without tax (isTax = false): the amount is kept, the tax is
 * added on and the unit prices are worked back from it and the discount.
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {

    public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode,
        BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt, BigDecimal discountamount) {
        super(quantity, taxrate, discountmode, discountrate, currencyPrecision, adjustamt, discountamount);
        isTax = false;
        this.amount = nvl(amount);
    }

    @Override
    public void calculate() {
        amount = round(amount);
        tax = round(amount.multiply(taxrate));
        pricetaxtotal = amount.add(tax).add(adjustamt);
        actunitprice = perUnit(amount);
        acttaxunitprice = perUnit(amount.add(tax));
        if ("PERCENT".equals(discountmode)) {
            BigDecimal left = ONE.subtract(discountrate.divide(ONE_HUNDRED));
            unitprice = left.signum() == 0 ? actunitprice : actunitprice.divide(left, 10, RoundingMode.HALF_UP);
            // The discount amount is tax-inclusive, so the list price is grossed up by the rate
            // before the percentage is applied.
            discountamount = round(unitprice.multiply(ONE.add(taxrate)).multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED)));
        } else if ("PERUNIT".equals(discountmode)) {
            unitprice = actunitprice.add(discountrate);
            discountamount = round(discountrate.multiply(quantity).multiply(ONE.add(taxrate)));
        } else if ("TOTAL".equals(discountmode)) {
            // The given discount amount includes tax, so it is divided by 1 + rate before it is
            // added back to the amount.
            unitprice = perUnit(amount.add(discountamount.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP)));
        } else {
            unitprice = actunitprice;
        }
        taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
    }
}
