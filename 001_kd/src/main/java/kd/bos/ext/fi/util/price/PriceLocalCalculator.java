/*
 * Runs a bill-currency calculator and converts its tax, discount, amount, price-tax total and
 * adjustment to the base currency at basePrecision. calculate must be called before the local
 * getters, which return null until then. The other getters read straight through to the wrapped
 * calculator, so they show its state at the moment they are called.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Wraps a calculator of the bill's currency: runs it and converts its amounts to the base currency.
 * Quotation "1" divides by the exchange rate; any other quotation multiplies. No rate gives zero local amounts.
 */
public class PriceLocalCalculator {

    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int basePrecision;
    private final String quotation;

    private BigDecimal taxlocal;
    private BigDecimal discountamountlocal;
    private BigDecimal amountlocal;
    private BigDecimal pricetaxtotallocal;
    private BigDecimal adjustamtlocal;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int basePrecision, String quotation) {
        this.calculator = calculator;
        // A missing rate is held as zero, so conversion still returns a value: zero under
        // quotation "1", and a zero product otherwise.
        this.exchangeRate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        this.basePrecision = basePrecision;
        this.quotation = quotation;
    }

    public void calculate() {
        // The wrapped calculator runs first, so the amounts read below are its results.
        calculator.calculate();
        taxlocal = toLocal(calculator.getTax());
        discountamountlocal = toLocal(calculator.getDiscountamount());
        amountlocal = toLocal(calculator.getAmount());
        pricetaxtotallocal = toLocal(calculator.getPricetaxtotal());
        adjustamtlocal = toLocal(calculator.getAdjustamt());
    }

    private BigDecimal toLocal(BigDecimal amount) {
        if (amount == null) {
            // A null amount converts to zero at the base precision instead of failing.
            return BigDecimal.ZERO.setScale(basePrecision);
        }
        if ("1".equals(quotation)) {
            // The zero check avoids dividing by zero. Otherwise 113.00 at rate 7 gives 113.00 / 7
            // = 16.142857…, which rounds half up to 16.14 at two places.
            return exchangeRate.signum() == 0 ? BigDecimal.ZERO.setScale(basePrecision)
                : amount.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
        }
        // Multiplies, e.g. 113.00 × 7 = 791.00, then rounds half up to the base precision.
        return amount.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
