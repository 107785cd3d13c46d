/*
 * Fills in estimated receivable bills (entity key ar_busbill) after a conversion has produced
 * them. afterConvert first calls buildNoRecalculateInfo, which fills noRecalculateSrcEntryIdMap
 * from the conversion option variables and ruleIsSettingMap from the rule. It then groups the
 * bills by org for InitConvertHelper and checks their contact types. For each bill it fixes the
 * receiving org and defaults the due date. Each entry's prices, amounts and tax are recomputed
 * through a calculator chosen by the tax-included and price-total flags, and the results are
 * summed onto the header. Entries listed as not to recalculate keep the fields the rule maps, gift
 * entries have their amounts zeroed by reSetPresentAmountField, and every bill is finally passed
 * to BookDateHelper.setBookDate.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;

/**
 * 转换生成暂估应收单（ar_busbill）的转换插件
 */
public class BillToBusArConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Keys of the entry price, amount, tax and discount fields that are checked against the
     * conversion rule. For an entry marked not to recalculate, any of these that the rule maps
     * keeps its converted value, and the rest are overwritten by the calculator.
     */
    private final Set<String> noRecalculateFieldKeys = Stream.of(new String[]{"e_unitprice", "e_taxunitprice", "e_actunitprice", "e_acttaxunitprice", "e_amount", "e_localamt", "e_tax", "e_taxlocalamt", "e_recamount", "e_reclocalamt", "e_discountamount", "e_discountlocalamt"}).collect(Collectors.toSet());
    //存储单据转换规则 不重新算的字段
    private Map<String, Boolean> ruleIsSettingMap = new HashMap<>(8);
    /**
     * Maps a source entry id to "true" when that entry must not be recalculated. Lookups in
     * afterConvert default to "false", so an entry whose e_srcentryid is absent is recalculated in
     * full.
     */
    private final Map<Long, String> noRecalculateSrcEntryIdMap = new HashMap<>(8);

    /**
     * 转单后事件：处理收款组织、到期日，重算分录金额并汇总到表头
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target entities with key ar_busbill are processed; each one is grouped by org and
        // later recomputed.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ar_busbill");
        // Collects every processed bill, including those without an org, so all of them reach
        // BookDateHelper at the end.
        Set<DynamicObject> arBusBills = new HashSet<>(entities.length);
        //目标单据，用于校验往来类型
        List<DynamicObject> busArBills = Stream.of(entities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 准备规则 不重新算的字段内容
        this.buildNoRecalculateInfo();
        // Keyed by orgId
        Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            if (ObjectUtils.isEmpty(orgId) || orgId == 0L) {
                // A bill without an org is left out of the grouping by org.
                continue;
            }
            List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId, key -> new ArrayList<>(64));
            bills.add(bill);
        }
        // The helper object is not kept, so whatever it does with the org grouping happens while
        // it is constructed. Bills left out of the grouping are still processed below.
        new InitConvertHelper("ar_init", getRule(), billByOrgId);
        //校验往来类型
        AsstactConvertHelper.checkAsstactType(busArBills);
        QueryUtil queryUtil = new QueryUtil();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject apBusBill = entity.getDataEntity();
            arBusBills.add(apBusBill);
            DynamicObject org = apBusBill.getDynamicObject("org");
            // recorg 不能为空
            DynamicObject recorg = apBusBill.getDynamicObject("recorg");
            // This check and the next one work together. recorg stays only if it is a fund org
            // (fisbankroll); otherwise it becomes org when org is a fund org, and it is cleared
            // when neither is. Example: a non-fund recorg with a fund org ends up as org.
            if (ObjectUtils.isEmpty(recorg) || !recorg.getBoolean("fisbankroll")) {
                apBusBill.set("recorg", org);
                recorg = org;
                //出纳组织为本组织
            }
            // 收款组织不是资金组织时置空
            if (!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")) {
                apBusBill.set("recorg", null);
            }
            // Bills without an org skip the due date, entry recalculation and header totals, but
            // they still get the book date.
            if (!ObjectUtils.isEmpty(org)) {
                DynamicObject bascur = apBusBill.getDynamicObject("basecurrency");
                // baseprecision rounds local-currency amounts in PriceLocalCalculator. precision,
                // taken from the bill currency, rounds transaction-currency amounts and the total
                // discount.
                int baseprecision = bascur.getInt("amtprecision");
                int precision = apBusBill.getInt("currency.amtprecision");
                // The due date defaults to the current date only when the conversion left it
                // empty.
                if (apBusBill.get("duedate") == null) {
                    apBusBill.set("duedate", new Date());
                }
                apBusBill.set("srcfinbillid", 0L);
                DynamicObjectCollection entries = apBusBill.getDynamicObjectCollection("entry");
                boolean includeTax = apBusBill.getBoolean("isincludetax");
                boolean ispricetotal = apBusBill.getBoolean("ispricetotal");
                BigDecimal exchangeRate = apBusBill.getBigDecimal("exchangerate");
                String quotation = apBusBill.getString("quotation");
                if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                    quotation = "0";
                    //汇率为0时，换算方式取0
                }
                // Header totals summed over the entries in this loop. Gift entries handled by the
                // price-total branch below are skipped, and zeroed gift entries add nothing.
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal localamt = BigDecimal.ZERO;
                BigDecimal tax = BigDecimal.ZERO;
                BigDecimal taxlocamt = BigDecimal.ZERO;
                BigDecimal pricetaxtotal = BigDecimal.ZERO;
                BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
                for (DynamicObject entry : entries) {
                    boolean isPresent = entry.getBoolean("e_ispresent");
                    BigDecimal price = entry.getBigDecimal("e_unitprice");
                    BigDecimal priceTax = entry.getBigDecimal("e_taxunitprice");
                    // 按总价计算的赠品，且单价或含税单价不为0
                    if (ispricetotal && isPresent && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                        BigDecimal quantity = entry.getBigDecimal("e_quantity");
                        // A missing quantity counts as zero, so the open quantities and the base
                        // quantity are still set.
                        if (quantity == null) {
                            quantity = BigDecimal.ZERO;
                        }
                        //计价单位转换率、计价单位、基本单位、物料
                        BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                        // The conversion rate counts as missing when it is null or zero. Only then
                        // is it looked up or defaulted and written back, so a rate carried over by
                        // the conversion is kept.
                        boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                        DynamicObject material = entry.getDynamicObject("e_material");
                        DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                        DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
                        if (!ObjectUtils.isEmpty(material)) {
                            // A missing base unit is taken from the material and stored. A missing
                            // measure unit falls back to the base unit, in which case the rate
                            // lookup compares the base unit with itself.
                            if (ObjectUtils.isEmpty(baseUnit)) {
                                baseUnit = material.getDynamicObject("baseunit");
                                entry.set("e_baseunit", baseUnit);
                            }
                            if (measureUnit == null) {
                                measureUnit = baseUnit;
                            }
                            if (covertRateIsEmpty) {
                                covertRate = queryUtil.getConvertRate(
                                        material.getLong("id"),
                                        measureUnit.getLong("id"),
                                        baseUnit.getLong("id"));
                            }
                        } else {
                            // Without a material no rate can be looked up, so a missing rate
                            // becomes 1.
                            if (covertRateIsEmpty) {
                                covertRate = BigDecimal.ONE;
                            }
                        }
                        if (covertRateIsEmpty) {
                            entry.set("e_unitcoefficient", covertRate);
                        }
                        BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                        // The base-unit quantity is derived from quantity, rate and base unit only
                        // when the entry has none or has zero.
                        if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                            entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate,baseUnit));
                        }
                        // Every open quantity starts at the full entry quantity.
                        entry.set("e_uninvoicedqty", quantity);
                        entry.set("e_unwoffqty", quantity);
                        entry.set("e_unconfirmqty", quantity);
                        //未关联数量
                        entry.set("e_unrelateinvqty", quantity);
                        reSetPresentAmountField(entry, isPresent);
                        continue;
                    }
                    Long e_sourcebillentryid = entry.getLong("e_srcentryid");
                    // 是否不重新计算
                    String noRecalculate = noRecalculateSrcEntryIdMap.getOrDefault(e_sourcebillentryid, "false");
                    PriceLocalCalculator localCalculator = null;
                    IPriceCalculate calculator = null;
                    BigDecimal qty = entry.getBigDecimal("e_quantity");
                    BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
                    String discountMode = entry.getString("e_discountmode");
                    BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
                    // With TOTAL discount mode and a nonzero rate, the discount amount is rate
                    // times quantity, grossed up by the tax rate when prices exclude tax, and
                    // rounded HALF_UP to the currency precision. Example: rate 2, quantity 5, tax
                    // rate 13 and precision 2 give 10.00 with tax included and 11.30 without.
                    if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                        if (includeTax) {
                            if ("true".equals(noRecalculate)) {
                                // 规则未携带该字段时才计算
                                if (!this.ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                    entry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                                }
                            } else {
                                entry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                            }
                        } else {
                            if ("true".equals(noRecalculate)) {
                                // 规则未携带该字段时才计算
                                if (!this.ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                    entry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));
                                }
                            } else {
                                entry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));
                            }
                        }
                    }
                    // Read after the step above, so the calculator sees either the freshly
                    // computed total discount or, in other modes, the converted value.
                    BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
                    // The two flags pick the calculator and its driving input: tax unit price,
                    // unit price, net amount e_amount, or price-tax total e_recamount. The four
                    // branches cover every flag combination, so calculator is always set.
                    if (includeTax && !ispricetotal) {
                        BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
                        calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                    } else if (!includeTax && !ispricetotal) {
                        BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
                        calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                    } else if (!includeTax && ispricetotal) {
                        BigDecimal entryAmount = entry.getBigDecimal("e_amount");
                        calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                    } else if (includeTax && ispricetotal) {
                        BigDecimal entryRecamount = entry.getBigDecimal("e_recamount");
                        calculator = new PriceTaxTotalCalculator(qty, entryRecamount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                    }
                    // PriceLocalCalculator wraps the chosen calculator with the exchange rate,
                    // base precision and quotation. One calculate() call then supplies both the
                    // transaction and the local values read by the getters below.
                    localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision, quotation);
                    localCalculator.calculate();
                    // 不重新计算的分录：只设置规则未携带的字段
                    if ("true".equals(noRecalculate)) {
                        if (!this.ruleIsSettingMap.getOrDefault("e_unitprice", false)) {
                            entry.set("e_unitprice", localCalculator.getUnitprice());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_taxunitprice", false)) {
                            entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_actunitprice", false)) {
                            entry.set("e_actunitprice", localCalculator.getActunitprice());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_acttaxunitprice", false)) {
                            entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_amount", false)) {
                            entry.set("e_amount", localCalculator.getAmount());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_localamt", false)) {
                            entry.set("e_localamt", localCalculator.getAmountlocal());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_tax", false)) {
                            entry.set("e_tax", localCalculator.getTax());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_taxlocalamt", false)) {
                            entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_recamount", false)) {
                            entry.set("e_recamount", localCalculator.getPricetaxtotal());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_reclocalamt", false)) {
                            entry.set("e_reclocalamt", localCalculator.getPricetaxtotallocal());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                            entry.set("e_discountamount", localCalculator.getDiscountamount());
                        }
                        if (!this.ruleIsSettingMap.getOrDefault("e_discountlocalamt", false)) {
                            entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
                        }
                    } else {
                        // Entries not marked take every calculated value, replacing what the
                        // conversion carried over.
                        entry.set("e_unitprice", localCalculator.getUnitprice());
                        entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                        entry.set("e_actunitprice", localCalculator.getActunitprice());
                        entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                        entry.set("e_amount", localCalculator.getAmount());
                        entry.set("e_localamt", localCalculator.getAmountlocal());
                        entry.set("e_tax", localCalculator.getTax());
                        entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
                        entry.set("e_recamount", localCalculator.getPricetaxtotal());
                        entry.set("e_reclocalamt", localCalculator.getPricetaxtotallocal());
                        entry.set("e_discountamount", localCalculator.getDiscountamount());
                        entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
                    }
                    // Gift entries are zeroed after calculation, so the open amounts and header
                    // totals below read zeros while the calculated unit prices remain.
                    this.reSetPresentAmountField(entry, isPresent);
                    BigDecimal e_recamount = entry.getBigDecimal("e_recamount");
                    BigDecimal e_amountbase = entry.getBigDecimal("e_localamt");
                    BigDecimal e_reclocalamt = entry.getBigDecimal("e_reclocalamt");
                    BigDecimal e_amount = entry.getBigDecimal("e_amount");
                    BigDecimal e_tax = entry.getBigDecimal("e_tax");
                    BigDecimal e_taxlocalamt = entry.getBigDecimal("e_taxlocalamt");
                    // The open tracking fields start equal to the final entry values. The
                    // e_recamount and e_reclocalamt pair feeds the uninvoiced, unwoff and
                    // unrelateinv amounts, e_amount and e_localamt feed the no-tax ones, and e_tax
                    // and e_taxlocalamt feed the unwoff tax ones.
                    entry.set("e_unconfirmamt", e_amount);
                    entry.set("e_unconfirmqty", qty);
                    entry.set("e_uninvoicedamt", e_recamount);
                    entry.set("e_uninvoicedlocamt", e_reclocalamt);
                    entry.set("e_unwoffamt", e_recamount);
                    entry.set("e_unwofflocamt", e_reclocalamt);
                    entry.set("e_unwoffnotaxamt", e_amount);
                    entry.set("e_unwoffnotaxlocamt", e_amountbase);
                    entry.set("e_unwofftax", e_tax);
                    entry.set("e_unwofftaxlocal", e_taxlocalamt);
                    entry.set("e_uninvnotaxamt", e_amount);
                    entry.set("e_uninvnotaxlocalamt", e_amountbase);
                    //未关联数量
                    entry.set("e_unrelateinvqty", qty);
                    entry.set("e_unrelateinvamt", e_recamount);
                    entry.set("e_unrelateinvlocamt", e_reclocalamt);
                    entry.set("e_uninvoicedqty", qty);
                    entry.set("e_unwoffqty", qty);
                    // Header sums use the stored entry values, so fields kept from the rule on
                    // no-recalculate entries are summed as they stand.
                    amount = amount.add(e_amount);
                    localamt = localamt.add(e_amountbase);
                    tax = tax.add(e_tax);
                    taxlocamt = taxlocamt.add(e_taxlocalamt);
                    pricetaxtotal = pricetaxtotal.add(e_recamount);
                    pricetaxtotallocal = pricetaxtotallocal.add(e_reclocalamt);
                    //计价单位转换率、计价单位、基本单位、物料
                    BigDecimal e_quantity = entry.getBigDecimal("e_quantity");
                    if (e_quantity == null) {
                        e_quantity = BigDecimal.ZERO;
                    }
                    BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                    boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;
                    DynamicObject material = entry.getDynamicObject("e_material");
                    DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                    DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
                    if (!ObjectUtils.isEmpty(material)) {
                        if (ObjectUtils.isEmpty(baseUnit)) {
                            baseUnit = material.getDynamicObject("baseunit");
                            entry.set("e_baseunit", baseUnit);
                        }
                        if (measureUnit == null) {
                            measureUnit = baseUnit;
                        }
                        if (covertRateIsEmpty) {
                            covertRate = queryUtil.getConvertRate(
                                    material.getLong("id"),
                                    measureUnit.getLong("id"),
                                    baseUnit.getLong("id"));
                        }
                    } else {
                        if (covertRateIsEmpty) {
                            covertRate = BigDecimal.ONE;
                        }
                    }
                    if (covertRateIsEmpty) {
                        entry.set("e_unitcoefficient", covertRate);
                    }
                    BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                    if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                        entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(e_quantity, covertRate, baseUnit));
                    }
                }
                // Header amounts come from the entry sums, and each open header amount starts at
                // its total. Example: entries with e_recamount 113 and 226 give a recamount,
                // uninvoicedamt, unwoffamt and unrelateinvamt of 339.
                apBusBill.set("amount", amount);
                apBusBill.set("localamt", localamt);
                apBusBill.set("tax", tax);
                apBusBill.set("taxlocamt", taxlocamt);
                apBusBill.set("recamount", pricetaxtotal);
                apBusBill.set("reclocalamt", pricetaxtotallocal);
                apBusBill.set("uninvoicedamt", pricetaxtotal);
                apBusBill.set("uninvoicedlocamt", pricetaxtotallocal);
                apBusBill.set("unwoffamt", pricetaxtotal);
                apBusBill.set("unwofflocamt", pricetaxtotallocal);
                apBusBill.set("unwoffnotaxamt", amount);
                apBusBill.set("unwoffnotaxlocamt", localamt);
                apBusBill.set("unwofftax", tax);
                apBusBill.set("unwofftaxlocal", taxlocamt);
                apBusBill.set("unrelateinvamt", pricetaxtotal);
                //未关联本位币金额
                apBusBill.set("unrelateinvlocamt", pricetaxtotallocal);
            }
        }
        // Runs once for all collected bills, after every entry and header amount has been set.
        BookDateHelper.setBookDate(arBusBills.toArray(new DynamicObject[0]), true);
    }
    /**
     * Does nothing unless isPresent is true. For a gift entry it zeroes the actual prices and
     * every amount and open-amount field, while unit prices, discount fields and quantities are
     * left as they are.
     */
    private void reSetPresentAmountField(DynamicObject entry, boolean isPresent) {
        if (isPresent) {
            // 赠品分录上与金额相关字段都置为0
            entry.set("e_actunitprice", BigDecimal.ZERO);
            entry.set("e_acttaxunitprice", BigDecimal.ZERO);
            entry.set("e_amount", BigDecimal.ZERO);
            entry.set("e_localamt", BigDecimal.ZERO);
            entry.set("e_tax", BigDecimal.ZERO);
            entry.set("e_taxlocalamt", BigDecimal.ZERO);
            entry.set("e_recamount", BigDecimal.ZERO);
            entry.set("e_reclocalamt", BigDecimal.ZERO);
            entry.set("e_unconfirmamt", BigDecimal.ZERO);
            entry.set("e_uninvoicedamt", BigDecimal.ZERO);
            entry.set("e_uninvoicedlocamt", BigDecimal.ZERO);
            entry.set("e_unwoffamt", BigDecimal.ZERO);
            entry.set("e_unwofflocamt", BigDecimal.ZERO);
            entry.set("e_unwoffnotaxamt", BigDecimal.ZERO);
            entry.set("e_unwoffnotaxlocamt", BigDecimal.ZERO);
            entry.set("e_unwofftax", BigDecimal.ZERO);
            entry.set("e_unwofftaxlocal", BigDecimal.ZERO);
            entry.set("e_uninvnotaxamt", BigDecimal.ZERO);
            entry.set("e_uninvnotaxlocalamt", BigDecimal.ZERO);
            entry.set("e_unrelateinvamt", BigDecimal.ZERO);
            entry.set("e_unrelateinvlocamt", BigDecimal.ZERO);
        }
    }
    /**
     * 准备规则 不重新算的字段内容
     */
    private void buildNoRecalculateInfo() {
        //不重新算的分录ID
        final Map<String, String> variables = getOption().getVariables();
        // A JSON list of source entry ids passed in through the conversion options. When it is
        // missing or empty, both maps stay empty and every entry is recalculated in full.
        String noRecalculateSrcEntryIds = variables.get("noRecalculateSrcEntryIds");
        if (!ObjectUtils.isEmpty(noRecalculateSrcEntryIds)) {
            // Each listed id is stored with "true", the value afterConvert compares against.
            List<Long> noRecalculateSrcEntryIdList = SerializationUtils.fromJsonString(noRecalculateSrcEntryIds, List.class);
            for(Long entryId : noRecalculateSrcEntryIdList){
                noRecalculateSrcEntryIdMap.put(entryId, "true");
            }
            // 判断转换规则是否设置了这些字段的取值
            this.ruleIsSettingMap = BOTPHelper.ruleIsSetting(getRule(), false, noRecalculateFieldKeys);
        }
    }
}
