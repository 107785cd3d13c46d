/*
 * Holds the state shared by the price calculators and the rounding helpers they use. A subclass
 * constructor passes its inputs through the common constructor, which turns nulls into zero and
 * brings quantity, tax rate and discount rate to 10 places. The subclass then sets its own driving
 * value, and calculate fills the remaining fields that the getters read. Amounts are rounded to
 * currencyPrecision, while unit prices stay at 10 places.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The fields every price calculator fills. The tax rate is stored as a fraction (0.13 for 13%).
 * The discount amount, the adjustment and the actual unit price start at zero, since some modes never
 * set them.
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {

    protected static final BigDecimal ONE = BigDecimal.ONE;

    protected static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    protected BigDecimal quantity = BigDecimal.ZERO;
    protected BigDecimal unitprice = BigDecimal.ZERO;
    protected BigDecimal taxunitprice = BigDecimal.ZERO;
    protected BigDecimal actunitprice = BigDecimal.ZERO;
    protected BigDecimal acttaxunitprice = BigDecimal.ZERO;
    protected BigDecimal taxrate = BigDecimal.ZERO;
    protected String discountmode;
    protected BigDecimal discountrate = BigDecimal.ZERO;
    protected BigDecimal discountamount = BigDecimal.ZERO;
    protected BigDecimal amount = BigDecimal.ZERO;
    protected BigDecimal tax = BigDecimal.ZERO;
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;
    protected BigDecimal adjustamt = BigDecimal.ZERO;
    protected int currencyPrecision;
    protected boolean isTax;

    protected AbstractPriceCalculator() {
    }

    /** The common constructor of the calculators driven by a price or a total. */
    protected AbstractPriceCalculator(BigDecimal quantity, BigDecimal taxrate, String discountmode, BigDecimal discountrate,
        int currencyPrecision, BigDecimal adjustamt, BigDecimal discountamount) {
        this.quantity = nvl(quantity).setScale(10, RoundingMode.HALF_UP);
        // The percentage becomes a fraction: 13 gives 0.13, then 0.1300000000. Dividing by 100
        // always terminates, so this divide without a scale cannot throw.
        this.taxrate = nvl(taxrate).divide(ONE_HUNDRED).setScale(10, RoundingMode.HALF_UP);
        this.discountmode = discountmode;
        // Kept as given: the subclasses read it as a percentage in PERCENT mode and as an amount
        // per unit in PERUNIT mode.
        this.discountrate = nvl(discountrate).setScale(10, RoundingMode.HALF_UP);
        this.currencyPrecision = currencyPrecision;
        this.adjustamt = nvl(adjustamt);
        // Only TOTAL mode takes the discount amount as input; PERCENT and PERUNIT compute it, and
        // with no mode it stays zero.
        if ("TOTAL".equals(discountmode)) {
            this.discountamount = nvl(discountamount);
        }
    }

    protected static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** value / quantity at 10 places, or zero when there is no quantity. */
    protected BigDecimal perUnit(BigDecimal value) {
        // A zero quantity gives zero rather than an ArithmeticException from dividing by zero.
        return quantity.signum() == 0 ? BigDecimal.ZERO : value.divide(quantity, 10, RoundingMode.HALF_UP);
    }

    protected BigDecimal round(BigDecimal value) {
        // Rounds half up to the currency's places, e.g. 339.005 at precision 2 becomes 339.01.
        return value.setScale(currencyPrecision, RoundingMode.HALF_UP);
    }

    @Override
    public abstract void calculate();

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    @Override
    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    @Override
    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

}
