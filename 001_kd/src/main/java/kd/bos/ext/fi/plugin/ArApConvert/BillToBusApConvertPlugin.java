/*
 * Post-processes the payable business bills (ap_busbill) produced by a conversion, then
 * recalculates their amounts and reference data. afterConvert first reads the
 * noRecalculateSrcEntryIds option and the rule's mapped fields into the two instance maps, groups
 * bills by org for InitConvertHelper, and fills auxiliary accounting data. It then walks each
 * bill's entries, pricing them through a calculator chosen by the tax-included and price-total
 * flags, and seeds the uninvoiced and unwritten-off balances from the results. Header totals are
 * summed from the entries, and the invoice business type and book date are set last. Entries whose
 * source entry is flagged keep any field the conversion rule already maps.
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
import kd.bos.ext.fi.plugin.ArApConvert.enums.InvoiceBizTypeEnum;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillToBusApConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Filter value matched against mulbiz in both invoice business type queries in setAsstact.
     */
    private static final String bizId = "83bfebc8000002ac";
    // 不重算分录中可由转换规则保留原值的字段
    private final Set<String> noRecalculateFieldKeys = Stream.of("e_unitprice", "e_taxunitprice"
            , "e_actunitprice", "e_acttaxunitprice"
            , "e_tax", "e_taxlocalamt"
            , "e_discountamount", "e_discountlocalamt"
            , "e_amount", "e_localamt"
            , "e_pricetaxtotal", "e_pricetaxtotalbase"
    ).collect(Collectors.toSet());
    /**
     * Maps a field key to whether the conversion rule already maps it. It stays empty unless the
     * noRecalculateSrcEntryIds option is present, so getOrDefault(..., false) then means every
     * field is recomputed.
     */
    private Map<String, Boolean> ruleIsSettingMap = new HashMap<>(8);
    /**
     * Maps a source entry id to the string "true" when that entry must not be recalculated;
     * lookups default to "false".
     */
    private final Map<Long, String> noRecalculateSrcEntryIdMap = new HashMap<>(8);

    /**
     * Runs after the conversion and rewrites every generated ap_busbill in place; the bill list
     * and entry objects are edited directly, so nothing is returned.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only targets of entity key ap_busbill are handled; other target entities in the set are
        // left untouched.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ap_busbill");


        ArApConvertHelper arApConvertHelper = new ArApConvertHelper();
        // Material id to rate map, fetched once for the whole batch and consulted per bill by
        // farmDeductibleRate.
        Map<Long, BigDecimal> farmRate = arApConvertHelper.getBatchFarmMaterial(entities);

        List<DynamicObject> busApBills = Stream.of(entities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());

        // 读取不需要重算的源分录及转换规则已设置的字段
        buildNoRecalculateInfo();
        // Bills are grouped per org id for InitConvertHelper; bills whose org id is empty or 0 are
        // left out of the grouping, though they still pass through the loop below.
        Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            Long orgId = bill.getLong("org.id");
            if (ObjectUtils.isEmpty(orgId) || orgId == 0L) {
                continue;
            }
            List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId, a -> new ArrayList<>(64));
            bills.add(bill);
        }
        // The helper is built only for its constructor's work on the grouped bills with the
        // "ap_init" key and the current rule; the instance is not kept.
        new InitConvertHelper("ap_init", getRule(), billByOrgId);

        // One QueryUtil serves every conversion-rate lookup across all bills and entries.
        QueryUtil queryUtil = new QueryUtil();
        // 设置辅助核算数据
        AsstactConvertHelper.checkAsstactType(busApBills);

        // The instance maps filled by buildNoRecalculateInfo above must already be populated here,
        // because the entry loop reads both of them.
        for (DynamicObject apBusBill : busApBills) {
            DynamicObject org = apBusBill.getDynamicObject("org");
            DynamicObject payorg = apBusBill.getDynamicObject("payorg");
            // A pay org that is empty or lacks fisbankroll is replaced by the bill's org. If that
            // org also lacks fisbankroll, the pay org is cleared. Example: payorg null with org
            // fisbankroll=true gives payorg=org; with org fisbankroll=false it gives payorg=null.
            if (ObjectUtils.isEmpty(payorg) || !payorg.getBoolean("fisbankroll")) {
                apBusBill.set("payorg", org);
                payorg = org;
            }
            if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
                apBusBill.set("payorg", null);
            }
            // Bills without an org get no amount recalculation, but the pay org change above has
            // already been applied to them.
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }

            // Fills the deductible rate before pricing so that each entry has one, whatever path
            // it takes below.
            farmDeductibleRate(apBusBill, farmRate);

            // A missing due date defaults to the current moment.
            if (apBusBill.get("duedate") == null)
                apBusBill.set("duedate", new Date());

            // The finance source bill reference is reset to 0 on every converted bill that reaches
            // this point.
            apBusBill.set("srcfinbillid", 0L);
            DynamicObjectCollection entries = apBusBill.getDynamicObjectCollection("entry");

            boolean includeTax = apBusBill.getBoolean("isincludetax");
            boolean ispricetotal = apBusBill.getBoolean("ispricetotal");
            DynamicObject currency = apBusBill.getDynamicObject("currency");
            DynamicObject basecurrency = apBusBill.getDynamicObject("basecurrency");
            // Both currency and base currency must be set, since getInt is called on them
            // directly; their amount precisions drive the original and local rounding.
            int precision = currency.getInt("amtprecision");
            int baseprecision = basecurrency.getInt("amtprecision");
            BigDecimal exchangeRate = apBusBill.getBigDecimal("exchangerate");
            String quotation = apBusBill.getString("quotation");
            // A zero exchange rate forces quotation "0" before it is handed to
            // PriceLocalCalculator.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0)
                quotation = "0";

            // Header accumulators are summed only from entries that reach the calculation path.
            // Present lines in price-total mode that carry a price leave through continue and add
            // nothing.
            BigDecimal payAmount = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal taxlocal = BigDecimal.ZERO;
            BigDecimal localamt = BigDecimal.ZERO;
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
            //tax、local、payamount、amount本币单据也要算
            for (DynamicObject entry : entries) {
                // The unit price and the tax unit price are compared with zero, so both are
                // expected to be non-null on every entry.
                boolean isPresent = entry.getBoolean("e_ispresent");
                BigDecimal price = entry.getBigDecimal("e_unitprice");
                BigDecimal priceTax = entry.getBigDecimal("e_taxunitprice");
                //价税合计模式下有单价的赠品行：只处理数量，金额清零
                if (ispricetotal && isPresent
                        && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                    // Quantity-only path: a missing quantity counts as zero, and only units,
                    // coefficient and quantity balances are filled.
                    BigDecimal quantity = entry.getBigDecimal("e_quantity");
                    if (quantity == null) quantity = BigDecimal.ZERO;
                    BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
                    // A coefficient counts as empty when it is null or zero, and only then is it
                    // looked up and written back.
                    boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;


                    DynamicObject material = entry.getDynamicObject("e_material");
                    DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
                    DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
                    if (!ObjectUtils.isEmpty(material)) {
                        // A missing base unit is taken from the material and stored on the entry.
                        // A missing measure unit falls back to that base unit so that the rate
                        // lookup has both ids.
                        if (ObjectUtils.isEmpty(baseUnit)) {
                            baseUnit = material.getDynamicObject("baseunit");
                            entry.set("e_baseunit", baseUnit);
                        }
                        if (measureUnit == null) {
                            measureUnit = baseUnit;
                        }

                        if (covertRateIsEmpty) {
                            covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                        }
                    } else {
                        // Without a material, an empty coefficient becomes 1, so the base quantity
                        // is derived from the quantity as is.
                        if (covertRateIsEmpty) {
                            // 费用物料如果没有填基本单位默认基本单位数量为数量
                            covertRate = BigDecimal.ONE;
                        }
                    }

                    if (covertRateIsEmpty)
                        entry.set("e_unitcoefficient", covertRate);
                    BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                    // Base quantity is derived from quantity, coefficient and base unit only when
                    // it is null or zero; a value already carried over by conversion is kept.
                    if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0)
                        entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
                    // Both the uninvoiced and the unwritten-off quantity start at the full
                    // quantity.
                    entry.set("e_uninvoicedqty", quantity);
                    entry.set("e_unwoffqty", quantity);
                    // isPresent is always true on this path, so the amount and balance fields are
                    // zeroed while e_unitprice and e_taxunitprice keep their values.
                    reSetPresentAmountField(entry, isPresent);
                    continue;
                }
                Long e_sourcebillentryid = entry.getLong("e_srcentryid");
                // Entries without a flagged source entry get "false" and take the full-overwrite
                // branches below.
                String noRecalculate = noRecalculateSrcEntryIdMap.getOrDefault(e_sourcebillentryid, "false");

                IPriceCalculate calculator = null;
                BigDecimal qty = entry.getBigDecimal("e_quantity");
                BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
                String discountMode = entry.getString("e_discountmode");
                BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
                //折扣方式为总额时的折扣计算公式都相同，单独计算折扣总额
                if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                    if (includeTax) {
                        if ("true".equals(noRecalculate)) {
                            if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                entry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                            }
                        } else {
                            entry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                        }
                    } else {
                        if ("true".equals(noRecalculate)) {
                            if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                entry.set("e_discountamount", discountRate.multiply(qty)
                                        .multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))))
                                        .setScale(precision, RoundingMode.HALF_UP));
                            }
                        } else {
                            entry.set("e_discountamount", discountRate.multiply(qty)
                                    .multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))))
                                    .setScale(precision, RoundingMode.HALF_UP));
                        }
                    }
                }
                // The discount amount is read after the TOTAL override, so the calculator receives
                // that value in TOTAL mode.
                BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
                // The two flags pick the base calculator. Tax-included only starts from
                // e_taxunitprice, neither flag from e_unitprice, price-total only from e_amount,
                // and both from e_pricetaxtotal. All four combinations are covered, so calculator
                // is never null.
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
                    BigDecimal entryPriceTaxTotal = entry.getBigDecimal("e_pricetaxtotal");
                    calculator = new PriceTaxTotalCalculator(qty, entryPriceTaxTotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
                }

                // The wrapper adds local-currency figures using the exchange rate, base precision
                // and quotation; calculate() must run before any getter is read.
                PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision, quotation);
                localCalculator.calculate();
                // The quantity balances start at the full quantity, as on the present-line path.
                entry.set("e_uninvoicedqty", qty);
                entry.set("e_unwoffqty", qty);
                // For a flagged source entry, each of the twelve priced fields is written only if
                // the conversion rule does not map it, so rule-supplied values survive the
                // recalculation.
                if ("true".equals(noRecalculate)) {
                    if (!ruleIsSettingMap.getOrDefault("e_unitprice", false)) {
                        entry.set("e_unitprice", localCalculator.getUnitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_taxunitprice", false)) {
                        entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_actunitprice", false)) {
                        entry.set("e_actunitprice", localCalculator.getActunitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_acttaxunitprice", false)) {
                        entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_tax", false)) {
                        entry.set("e_tax", localCalculator.getTax());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_taxlocalamt", false)) {
                        entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                        entry.set("e_discountamount", localCalculator.getDiscountamount());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_discountlocalamt", false)) {
                        entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_amount", false)) {
                        entry.set("e_amount", localCalculator.getAmount());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_localamt", false)) {
                        entry.set("e_localamt", localCalculator.getAmountlocal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_pricetaxtotal", false)) {
                        entry.set("e_pricetaxtotal", localCalculator.getPricetaxtotal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_pricetaxtotalbase", false)) {
                        entry.set("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());
                    }
                } else {
                    // Unflagged entries take every calculated value, overwriting whatever the
                    // conversion carried over.
                    entry.set("e_unitprice", localCalculator.getUnitprice());
                    entry.set("e_taxunitprice", localCalculator.getTaxunitprice());
                    entry.set("e_actunitprice", localCalculator.getActunitprice());
                    entry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());
                    entry.set("e_tax", localCalculator.getTax());
                    entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
                    entry.set("e_discountamount", localCalculator.getDiscountamount());
                    entry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());
                    entry.set("e_amount", localCalculator.getAmount());
                    entry.set("e_localamt", localCalculator.getAmountlocal());
                    entry.set("e_pricetaxtotal", localCalculator.getPricetaxtotal());
                    entry.set("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());
                }
                // Present lines reaching this point are zeroed after pricing, so the balances and
                // header sums below pick up zeros for them.
                reSetPresentAmountField(entry, isPresent);
                // Values are read back from the entry rather than from the calculator, so they
                // reflect both the rule-preserved fields and the present-line zeroing.
                BigDecimal e_payAmount = entry.getBigDecimal("e_pricetaxtotal");
                BigDecimal e_amount = entry.getBigDecimal("e_amount");
                BigDecimal e_tax = entry.getBigDecimal("e_tax");
                BigDecimal e_taxlocal = entry.getBigDecimal("e_taxlocalamt");
                BigDecimal e_localamt = entry.getBigDecimal("e_localamt");
                BigDecimal e_pricetaxtotalbase = entry.getBigDecimal("e_pricetaxtotalbase");
                // The open balances start equal to the finished totals. Uninvoiced and
                // unwritten-off amounts take the price-tax total in original and local currency,
                // and the no-tax and tax balances take amount and tax.
                entry.set("e_uninvoicedamt", e_payAmount);
                entry.set("e_uninvoicedlocamt", e_pricetaxtotalbase);
                entry.set("e_unwoffamt", e_payAmount);
                entry.set("e_unwofflocamt", e_pricetaxtotalbase);
                entry.set("e_unwoffnotaxamt", e_amount);
                entry.set("e_unwoffnotaxlocamt", e_localamt);
                entry.set("e_unwofftax", e_tax);
                entry.set("e_unwofftaxlocal", e_taxlocal);
                entry.set("e_uninvnotaxamt", e_amount);
                entry.set("e_uninvnotaxlocalamt", e_localamt);
                // Header sums add the entry values just read; a null in any of these fields would
                // throw here.
                payAmount = payAmount.add(e_payAmount);
                amount = amount.add(e_amount);
                tax = tax.add(e_tax);
                taxlocal = taxlocal.add(e_taxlocal);
                localamt = localamt.add(e_localamt);
                pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);

                // Same unit, coefficient and base-quantity filling as on the present-line path,
                // run after pricing for calculated entries.
                BigDecimal e_quantity = entry.getBigDecimal("e_quantity");
                if (e_quantity == null) e_quantity = BigDecimal.ZERO;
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
                        covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    }
                } else {
                    if (covertRateIsEmpty) {
                        // 费用物料如果没有填基本单位默认基本单位数量为数量
                        covertRate = BigDecimal.ONE;
                    }
                }
                if (covertRateIsEmpty)
                    entry.set("e_unitcoefficient", covertRate);
                BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                //基本数量为空或为0时按换算率重新计算
                if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0)
                    entry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(e_quantity, covertRate, baseUnit));
            }
            // The header totals are the entry sums, and the header uninvoiced and unwritten-off
            // balances start equal to them.
            apBusBill.set("pricetaxtotal", payAmount);
            apBusBill.set("amount", amount);
            apBusBill.set("tax", tax);
            apBusBill.set("taxlocamt", taxlocal);
            apBusBill.set("uninvoicedamt", payAmount);
            apBusBill.set("localamt", localamt);
            apBusBill.set("pricetaxtotalbase", pricetaxtotalbase);
            apBusBill.set("uninvoicedlocamt", pricetaxtotalbase);
            apBusBill.set("unwoffamt", payAmount);
            apBusBill.set("unwofflocamt", pricetaxtotalbase);
            apBusBill.set("unwoffnotaxamt", amount);
            apBusBill.set("unwoffnotaxlocamt", localamt);
            apBusBill.set("unwofftax", tax);
            apBusBill.set("unwofftaxlocal", taxlocal);
        }
        // 设置发票业务类型
        setAsstact(busApBills);

        // Book dates are set for the whole batch at once, again including the bills without an
        // org.
        BookDateHelper.setBookDate(busApBills.toArray(new DynamicObject[0]), false);
    }

    /**
     * For present lines, zeroes the eighteen amount and balance fields. Unit prices and discount
     * fields are not touched, so a present line keeps its list price while counting for zero.
     */
    private void reSetPresentAmountField(DynamicObject entry, boolean isPresent) {
        if (isPresent) {
            entry.set("e_actunitprice", BigDecimal.ZERO);
            entry.set("e_acttaxunitprice", BigDecimal.ZERO);
            entry.set("e_tax", BigDecimal.ZERO);
            entry.set("e_taxlocalamt", BigDecimal.ZERO);
            entry.set("e_amount", BigDecimal.ZERO);
            entry.set("e_localamt", BigDecimal.ZERO);
            entry.set("e_pricetaxtotal", BigDecimal.ZERO);
            entry.set("e_pricetaxtotalbase", BigDecimal.ZERO);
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
        }
    }

    /**
     * Reads the noRecalculateSrcEntryIds option as a JSON list and marks each id "true" in
     * noRecalculateSrcEntryIdMap. The rule's mapped-field flags are fetched only when that option
     * is non-empty, so without it ruleIsSettingMap stays as it was.
     */
    private void buildNoRecalculateInfo() {
        Map<String, String> variables = getOption().getVariables();
        String noRecalculateSrcEntryIds = variables.get("noRecalculateSrcEntryIds");
        if (!ObjectUtils.isEmpty(noRecalculateSrcEntryIds)) {
            @SuppressWarnings("unchecked")
            List<Long> noRecalculateSrcEntryIdList = SerializationUtils.fromJsonString(noRecalculateSrcEntryIds, List.class);
            for (Long entryId : noRecalculateSrcEntryIdList) {
                noRecalculateSrcEntryIdMap.put(entryId, "true");
            }

            ruleIsSettingMap = BOTPHelper.ruleIsSetting(getRule(), false, noRecalculateFieldKeys);
        }
    }

    /**
     * Fills deductiblerate only on rows where it is null or zero, preferring the material's rate
     * from farmRate. Example: a material mapped to 9 gives 9. A null rate on a row whose material
     * is absent from the map gives e_taxrate, e.g. 13. A row with rate 0 and no material keeps 0.
     */
    public void farmDeductibleRate(DynamicObject targetBill, Map<Long, BigDecimal> farmRate) {
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            BigDecimal deductibleRate = row.getBigDecimal("deductiblerate");
            if (!(deductibleRate == null || deductibleRate.compareTo(BigDecimal.ZERO) == 0))
                continue;
            Long materialId = row.getLong("e_material.id");
            if (materialId != null && materialId != 0L) {
                deductibleRate = farmRate.get(materialId);
            }

            if (deductibleRate != null) {
                row.set("deductiblerate", deductibleRate);
            } else {
                row.set("deductiblerate", row.getBigDecimal("e_taxrate"));
            }

        }

    }

    /**
     * 根据供应商的发票类别设置发票业务类型
     *
     * @param busApBills 应付单据列表
     */
    public static void setAsstact(List<DynamicObject> busApBills) {
        // 1.获取往来户id
        Set<Long> asstactIdSet = new HashSet<>(2);
        // Collects the distinct counterparty ids, skipping null and 0, before the supplier query.
        for (DynamicObject busBill : busApBills) {
            Long asstactId = busBill.getLong("asstact.id");
            if (asstactId == null || asstactId == 0L) continue;
            asstactIdSet.add(asstactId);
        }

        // 2.查询供应商及其发票类别
        Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache("bd_supplier", "paymentcurrency"
                        + ", entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank,invoicecategory",
                new QFilter[]{new QFilter("id", "in", asstactIdSet)});

        // Collects the invoice category ids of the loaded suppliers; these drive the business type
        // query below.
        Set<Long> invoiceCategoryIdSet = asstacts.values().stream()
                .map(t -> t.getLong("invoicecategory.id")).collect(Collectors.toSet());

        // Loads the business types that list any of those categories and whose mulbiz includes
        // bizId.
        Map<Object, DynamicObject> invoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype"
                , "number,id,mulinvoicetype"
                , new QFilter[]{
                        new QFilter("mulinvoicetype.fbasedataid", "in", invoiceCategoryIdSet)
                                .and("mulbiz.fbasedataid", "=", bizId)
                });
        // Maps a supplier id to its matched business type object; when several types list the same
        // category, the last one iterated wins.
        Map<Object, DynamicObject> invoiceTypeMap = new HashMap<>(8);

        // 2.1 兜底方案。 若以上通过发票类型无法查询到发票业务类型。则取SP00002_S
        Map<Object, DynamicObject> specInvoiceTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype"
                , "number,id,mulinvoicetype"
                , new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(InvoiceBizTypeEnum.SP00002_S.getValue()))
                                .and("mulbiz.fbasedataid", "=", bizId)
                });

        for (Map.Entry<Object, DynamicObject> asstactEntry : asstacts.entrySet()
        ) {
            // 2.2 找出供应商的发票大类
            DynamicObject asst = asstactEntry.getValue();
            Long invoiceTypeId = asst.getLong("invoicecategory.id");
            // Suppliers with no invoice category get no entry and fall back to the default type
            // below.
            if (invoiceTypeId == null || invoiceTypeId == 0L) continue;

            for (Map.Entry<Object, DynamicObject> bizTypeIdEntry : invoiceBizTypeMap.entrySet()
            ) {
                // 2.3 找出发票大类对应的发票业务类型
                DynamicObject invoiceBizType = bizTypeIdEntry.getValue();
                DynamicObjectCollection mulInvoiceTypes = invoiceBizType.getDynamicObjectCollection("mulinvoicetype");
                // Gathers the category ids listed on this business type so that the supplier's
                // category can be tested for membership.
                Set<Object> invoiceTypeIds = mulInvoiceTypes.stream()
                        .map(t -> t.get("FBasedataId.id")).collect(Collectors.toSet());
                if (invoiceTypeIds.contains(invoiceTypeId)) {
                    invoiceTypeMap.put(asst.get("id"), invoiceBizType);
                }
            }
        }

        // 3. 设置发票业务类型
        for (DynamicObject busApBill : busApBills) {
            // Only bills with no invoice business type yet and a bd_supplier counterparty are
            // filled; any existing value is kept.
            DynamicObject invoiceBizType = busApBill.getDynamicObject("invoicebiztype");
            if (invoiceBizType != null) continue;
            String asstactType = busApBill.getString("asstacttype");
            if (!"bd_supplier".equals(asstactType))
                continue;

            Object asstactPk = busApBill.get("asstact.id");
            Object invoiceBizTypeId = invoiceTypeMap.get(asstactPk);

            // Without a category match, the bill takes the SP00002_S type from the fallback query;
            // otherwise it takes the matched business type object.
            if (invoiceBizTypeId == null) {
                busApBill.set("invoicebiztype", specInvoiceTypeMap.get(InvoiceBizTypeEnum.SP00002_S.getValue()));
            } else {
                busApBill.set("invoicebiztype", invoiceBizTypeId);
            }
        }
    }
}
