/*
 * Derives the tax-inclusive price, actual prices, amount, tax, discount and price-tax total from a
 * tax-exclusive unit price, for a discount given as a percentage, a per-unit sum, a whole-order
 * total or none. Each constructor rescales its inputs to ten decimals and turns the percentage tax
 * rate into a fraction. calculate then fills the inherited result fields in a fixed order:
 * tax-inclusive price, actual price and discount, amount, tax, total, and finally the actual
 * tax-inclusive price. Intermediate prices keep ten decimals, while money values round half up to
 * currencyPrecision.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class UnitPriceCalculator extends AbstractPriceCalculator {

    /****
     * 构造方法
     * 初始化参与计算的字段
     * 
     * @param quantity          数量
     * @param unitprice         单价
     * @param taxrate           税率
     * @param discountmode      折扣方式
     * @param discountrate      折扣率
     * @param currencyPrecision 计算精度
     */
    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode,
        BigDecimal discountrate, int currencyPrecision) {
        super();
        isTax = false;
        this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
        this.unitprice = unitprice.setScale(10, RoundingMode.HALF_UP);
        // The rate arrives as a percentage, so 13 becomes 0.13 before it is stored. calculate
        // relies on this fraction form when it multiplies by ONE plus the rate.
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
        this.discountmode = discountmode;
        this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
        this.currencyPrecision = currencyPrecision;
    }
    
    /*
     * 构造方法，在上面的基础上增加调整金额。
     */
    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode,
        BigDecimal discountrate, int currencyPrecision,BigDecimal adjustamt) {
        super();
        isTax = false;
        this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
        this.unitprice = unitprice.setScale(10, RoundingMode.HALF_UP);
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
        this.discountmode = discountmode;
        this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
        this.currencyPrecision = currencyPrecision;
        // adjustamt is stored without rescaling and is added as is to the price-tax total.
        this.adjustamt = adjustamt;
    }
    
    /*
     * 构造方法，在上面基础上增加折扣额。
     */
    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode,
        BigDecimal discountrate, int currencyPrecision,BigDecimal adjustamt,BigDecimal discountamount) {
        super();
        isTax = false;
        this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
        this.unitprice = unitprice.setScale(10, RoundingMode.HALF_UP);
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
        this.discountmode = discountmode;
        this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
        this.currencyPrecision = currencyPrecision;
        this.adjustamt = adjustamt;
        // A supplied discount amount is kept only in TOTAL mode, because the other modes derive
        // discountamount inside calculate.
        if ("TOTAL".equals(discountmode)) {
            this.discountamount = discountamount;
        }
    }

    @Override
    public void calculate() {
        // Example: a unit price of 100 at rate 0.13 gives 113.
        taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);

        if ("PERCENT".equals(discountmode)) {
            // PERCENT example: with a discount rate of 10 and a quantity of 2, the actual price is
            // 90. The discount is 113 x 2 x 0.10 = 22.60, so it is counted on the tax-inclusive
            // value.
            actunitprice =
                unitprice.multiply(ONE.subtract(discountrate.divide(ONE_HUNDRED))).setScale(10, RoundingMode.HALF_UP);
            discountamount =
                taxunitprice.multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED))
                    .setScale(currencyPrecision, RoundingMode.HALF_UP);
        } else if ("PERUNIT".equals(discountmode)) {
            // PERUNIT treats discountrate as a sum taken off each unit, so 5 off 100 gives 95. The
            // discount amount is 5 x 2 x 1.13 = 11.30, which is again tax-inclusive.
            actunitprice = unitprice.subtract(discountrate).setScale(10, RoundingMode.HALF_UP);
            discountamount = discountrate.multiply(quantity).multiply(ONE.add(taxrate))
                .setScale(currencyPrecision, RoundingMode.HALF_UP);
        } else if ("NULL".equals(discountmode)) {
            actunitprice = unitprice;
        }
        // 整单折扣时，金额为不含税总额减去换算为不含税的折扣额，实际单价由金额除以数量得出。
        if ("TOTAL".equals(discountmode)) {
            // The tax-inclusive discount is converted to tax-exclusive before subtracting. For
            // example, 100 x 2 - 22.60 / 1.13 gives 180, so actunitprice is 90. When quantity is
            // zero, the amount itself is taken as the actual unit price.
            amount = unitprice.multiply(quantity)
                .subtract(discountamount.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP))
                .setScale(currencyPrecision, RoundingMode.HALF_UP);
            actunitprice = BigDecimal.ZERO.compareTo(quantity) == 0 ? amount
                : amount.divide(quantity, 10, RoundingMode.HALF_UP);
        } else {
            // The amount follows the actual price, for example 90 x 2 = 180.00.
            amount = actunitprice.multiply(quantity).setScale(currencyPrecision, RoundingMode.HALF_UP);
        }
        // Tax is rounded on the already rounded amount, and the total then adds the adjustment.
        // For example, 180.00 gives 23.40, so the total is 203.40 plus adjustamt.
        tax = amount.multiply(taxrate).setScale(currencyPrecision, RoundingMode.HALF_UP);
        pricetaxtotal = amount.add(tax).add(adjustamt);
        if (BigDecimal.ZERO.compareTo(quantity) == 0) {//分母为0，数量为0，无法算出实际含税单价
            acttaxunitprice = pricetaxtotal;
        } else if (discountamount.compareTo(BigDecimal.ZERO) == 0) { //无折扣，取含税单价
            acttaxunitprice = taxunitprice;// 标准含税单价
        } else {
            // 有折扣的情况，实际含税单价和实际单价没办法实现准确的算出折扣额，只能取折扣后的金额/数量，也就是上一步舍位后的金额，否则折扣金额对不上
            acttaxunitprice = pricetaxtotal.divide(quantity, 10, RoundingMode.HALF_UP);
        }
    }
}
