/*
 * Fills in the receivable bills that a conversion has just built, after the conversion step. It
 * recalculates each detail entry's prices, tax, local-currency amounts and open balances, sums the
 * entries into the header totals, builds plan entries from a matched split scheme, and sets the
 * due date and book date. prepareData must run first: it loads the organisation init data,
 * per-organisation tax flags, business-partner ids, candidate split schemes and the no-recalculate
 * settings that the per-bill steps read from fields. In push-and-save mode, detail entries are
 * collected per bill id in detailEntriesCache, so header totals and the plan split cover every
 * entry gathered for that id.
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
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.ext.fi.util.price.IPriceCalculate;
import kd.bos.ext.fi.util.price.PriceLocalCalculator;
import kd.bos.ext.fi.util.price.PriceTaxTotalCalculator;
import kd.bos.ext.fi.util.price.PriceTotalCalculator;
import kd.bos.ext.fi.util.price.TaxUnitPriceCalculator;
import kd.bos.ext.fi.util.price.UnitPriceCalculator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillToFinArConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(BillToFinArConvertPlugin.class);

    /**
     * 组织初始化信息
     **/
    private Map<Long, DynamicObject> orgInitMap;
    /**
     * 组织是否价税分离
     **/
    private final Map<Long, Boolean> orgIsTaxMap = new HashMap<>(1);
    /**
     * 业务伙伴ids
     **/
    private final List<Object> bizPartnerIds = new ArrayList<>(8);
    /**
     * 当前生效的计划拆分方案；相当于缓存匹配的拆分方案，避免后续重复加载
     **/
    private DynamicObject[] needMatchSplitSchemes;

    /**
     * Looks up the conversion rate between an entry's measure unit and base unit for its material
     * when the entry carries no rate.
     */
    private final QueryUtil queryUtil = new QueryUtil();

    /**
     * Key is the target bill id and the value holds the detail entries gathered in push-and-save
     * mode. setDetailEntryValue creates or appends to the list. setHeadAmtValue sums it, and
     * calculatePlanEntryByPushAndSave hands it to the split builder. The list holds the entry
     * objects themselves, so later changes to an entry show up here.
     */
    private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

    /**
     * The 14 price and amount fields that calculateDetailEntry skips for a listed source entry,
     * but only where the conversion rule already maps the field. These are the same keys that
     * calculateDetailEntry checks one by one in its no-recalculate branch.
     */
    private final Set<String> noRecalculateFieldKeys = Stream.of("e_unitprice", "e_taxunitprice", "e_actunitprice", "e_acttaxunitprice", "e_amount", "e_localamt", "e_tax", "e_taxlocalamt", "e_recamount",
            "e_reclocalamt", "e_discountamount", "e_discountlocalamt", "e_adjustamount", "e_adjustlocalamt").collect(Collectors.toSet());

    /**
     * Maps a field key to whether the conversion rule sets that field. It stays empty unless
     * no-recalculate entry ids were passed in, so every getOrDefault returns false and all
     * recalculated values are written.
     */
    private Map<String, Boolean> ruleIsSettingMap = new HashMap<>(8);

    /**
     * 不重算的源单分录Id
     */
    private final Map<Long, String> noRecalculateSrcEntryIdMap = new HashMap<>(8);

    /**
     * Nothing is set up here. All per-run state is built in prepareData when afterConvert runs.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("BillToFinArConvertPlugin.afterConvert start");
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Picks from the converted data set only the entities of the target bill type, by the
        // target main type's extended name.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(getTgtMainType().getExtendName());
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }

        // 初始化数据
        prepareData(entities);
        // Only bills with an organisation take part in the later steps, including the book date at
        // the end.
        List<DynamicObject> orgBills = new ArrayList<>(entities.size());
        for (DynamicObject finArBill : entities) {
            DynamicObject org = finArBill.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                // A bill with an empty org is skipped. The other bills are still converted.
                continue;
            }
            // 检查组织初始化信息
            InitServiceHelper.checkOrgInit(org, orgInitMap, true);

            // This runs before the entry calculation, so calculateDetailEntry reads header fields
            // such as exchangerate, quotation and the currencies after setHeadValue has handled
            // them.
            setHeadValue(finArBill);
            setDetailEntryValue(finArBill);
            orgBills.add(finArBill);
        }

        // The second pass runs only after every bill's entries are calculated. In push-and-save
        // mode, several target bills with the same id have then all added their entries to the
        // cache before any header total or plan split is built from it.
        for (DynamicObject finArBill : orgBills) {
            setHeadAmtValue(finArBill);
            setPlanEntryValue(finArBill);
        }

        // Book dates are set in one call for all bills that have an organisation.
        BookDateHelper.setBookDate(orgBills.toArray(new DynamicObject[0]), true);
        logger.info("BillToFinArConvertPlugin.afterConvert end");
    }

    /**
     * 准备数据
     *
     * @param entities 待生成的目标单据集合
     */
    private void prepareData(List<DynamicObject> entities) {
        logger.info("BillToFinArConvertPlugin.prepareData start");
        // Organisation ids are gathered in a set, so each organisation's init data and tax flag
        // are loaded once, however many bills share it.
        Set<Long> orgIds = new HashSet<>(1);
        // key：资料类型，value：资料id集合
        Map<String, List<Object>> asstactTypeToAsstactIdMap = new HashMap<>(8);
        // 检查表头往来类型
        AsstactConvertHelper.checkAsstactType(entities);
        for (DynamicObject entity : entities) {
            // Groups counterparty ids by counterparty type so that partner ids are fetched once
            // per type. Duplicate ids within a type are kept.
            List<Object> asstactIds = asstactTypeToAsstactIdMap.computeIfAbsent(entity.getString("asstacttype"), c -> new ArrayList<>(8));
            asstactIds.add(entity.getLong("asstact.id"));
            long orgId = entity.getLong("org.id");
            // An org id of 0 means the bill has no organisation. Such bills are skipped later in
            // afterConvert, so nothing is loaded for them.
            if (orgId != 0) {
                orgIds.add(orgId);
            }
        }
        // 加载组织初始化信息
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, true);
        // One tax-separation flag per distinct organisation. setDetailEntryValue unboxes this
        // value for the bill's organisation.
        for (Long orgId : orgIds) {
            orgIsTaxMap.put(orgId, TaxCodeConvertHelper.isNeedTax(orgId, true));
        }
        // Partner ids from all counterparty types are merged into one list. setHeadValue checks a
        // bill's counterparty id against this list.
        for (Map.Entry<String, List<Object>> mapEntry : asstactTypeToAsstactIdMap.entrySet()) {
            bizPartnerIds.addAll(ArApConvertHelper.getBizPartnerIds(mapEntry.getKey(), mapEntry.getValue()));
        }
        // Candidate split schemes are loaded once per conversion. setPlanEntryValue then matches
        // each bill against this array instead of querying again.
        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ar_finarbill");
        // Must run after the other steps here, because it reads conversion option variables into
        // the fields that calculateDetailEntry consults.
        buildNoRecalculateInfo();
        logger.info("BillToFinArConvertPlugin.prepareData end");
    }

    /**
     * 设置表头值
     *
     * @param finArBill 应收目标单
     */
    private void setHeadValue(DynamicObject finArBill) {
        logger.info("BillToFinArConvertPlugin.setHeadValue start");
        // org is non-empty here, because afterConvert skips bills without one before calling this.
        DynamicObject org = finArBill.getDynamicObject("org");
        // 设置业务日期
        InitServiceHelper.setBizDate(finArBill, orgInitMap.get(org.getLong("id")), getRule());

        // 设置汇率等相关字段值
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(getRule(), false, "exchangerate");
        InitServiceHelper.setInitValue(finArBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);

        // 设置收款组织，非资金组织时清空
        DynamicObject recorg = finArBill.getDynamicObject("recorg");
        // Net effect of the two checks: a receiving org flagged fisbankroll is kept. Otherwise the
        // bill's org replaces it when that org is flagged. If neither is flagged, the field is
        // cleared. For example, an empty recorg with an unflagged org ends up null.
        if (ObjectUtils.isEmpty(recorg) || !recorg.getBoolean("fisbankroll")) {
            finArBill.set("recorg", org);
            recorg = org;
        }

        if (!ObjectUtils.isEmpty(recorg) && !recorg.getBoolean("fisbankroll")) {
            finArBill.set("recorg", null);
        }

        // 设置关联业务标记
        finArBill.set("relationpay", bizPartnerIds.contains(finArBill.getLong("asstact.id")));
        logger.info("BillToFinArConvertPlugin.setHeadValue end");
    }

    /**
     * 设置分录值
     *
     * @param finArBill 应收目标单
     */
    private void setDetailEntryValue(DynamicObject finArBill) {
        logger.info("BillToFinArConvertPlugin.setDetailEntryValue start");
        // Unboxes the flag stored in prepareData for this organisation. afterConvert only calls
        // this for bills with an organisation.
        boolean needTax = orgIsTaxMap.get(finArBill.getLong("org.id"));
        // 按单价、价税合计计算组织本币、不含税金额、税额、税额本位币
        calculateDetailEntry(finArBill);
        // The second calculation runs after setDetailEntryTax has set tax codes, so the amounts
        // reflect the tax values that step wrote.
        if (needTax) {
            logger.info("BillToFinArConvertPlugin.setDetailEntryValue needTax");
            // 设置税码等，重新合计一次
            TaxCodeConvertHelper.setDetailEntryTax(finArBill);
            calculateDetailEntry(finArBill);
        }

        // On the first call for a bill id, a new list copies the entries. Later calls with the
        // same id append their entries, so the list holds the entries of every target bill that
        // shares the id.
        if (isPushAndSave(finArBill)) {
            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            if (detailEntries == null) {
                List<DynamicObject> finArDetailEntries = new ArrayList<>(8);
                finArDetailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
                detailEntriesCache.put(finArBill.getLong("id"), finArDetailEntries);
            } else {
                detailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
            }
        }
        logger.info("BillToFinArConvertPlugin.setDetailEntryValue end");
    }

    /**
     * 设置表头各金额字段值
     *
     * @param finArBill 应收目标单
     */
    private void setHeadAmtValue(DynamicObject finArBill) {
        logger.info("BillToFinArConvertPlugin.setHeadAmtValue start");
        // Each header total is the plain sum of one entry field, with no rounding applied here.
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;

        List<DynamicObject> detailEntries;
        // Must choose the same source as setDetailEntryValue used. In push-and-save mode the sums
        // cover all cached entries for the id, not only this bill's own entry collection.
        if (isPushAndSave(finArBill)) {
            // 下推并保存时取缓存的分录
            detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
        } else {
            detailEntries = finArBill.getDynamicObjectCollection("entry");
        }

        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_recamount"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }
        finArBill.set("recamount", priceTaxTotal);
        finArBill.set("reclocalamt", priceTaxTotalBase);
        finArBill.set("amount", amount);
        finArBill.set("localamt", amountBase);
        finArBill.set("tax", tax);
        finArBill.set("taxlocamt", taxLocAmt);
        // The unverified amount starts from the tax-excluded total, while the unsettled and
        // uninvoiced amounts start from the tax-inclusive total. For example, entries with
        // recamount 113 and 56.5 and amount 100 and 50 give unverifyamount 150 and unsettleamount
        // 169.5.
        finArBill.set("unverifyamount", amount);// 未核销金额
        finArBill.set("unsettleamount", priceTaxTotal);// 未结算金额
        finArBill.set("unsettlelocalamt", priceTaxTotalBase);// 未结算本位币金额
        finArBill.set("adjustamount", adjustamt);// 调整金额
        finArBill.set("adjustlocalamt", adjustamtlocal);// 调整本位币金额
        finArBill.set("uninvoicedamt", priceTaxTotal);
        finArBill.set("uninvoicedlocalamt", priceTaxTotalBase);
        logger.info("BillToFinArConvertPlugin.setHeadAmtValue end");
    }

    /**
     * 设置计划分录值
     *
     * @param finArBill 应收目标单
     */
    private void setPlanEntryValue(DynamicObject finArBill) {
        logger.info("BillToFinArConvertPlugin.setPlanEntryValue start");
        // 获取当前应收单匹配的拆分方案
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
        // The matched scheme is stored on the bill whether or not a match was found, and the split
        // below receives the same value.
        finArBill.set("splitscheme", matchSplitScheme);
        // Push-and-save bills are split against their saved state, and other bills are split from
        // their current entries only.
        if (isPushAndSave(finArBill)) {
            calculatePlanEntryByPushAndSave(finArBill, matchSplitScheme);
        } else {
            // 执行拆分逻辑
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        }
        // Runs after the plan entries are built, so the header due date can take the latest plan
        // due date.
        setHeadDueDate(finArBill);
        logger.info("BillToFinArConvertPlugin.setPlanEntryValue end");
    }

    private void calculatePlanEntryByPushAndSave(DynamicObject finArBill, DynamicObject matchSplitScheme) {
        // Loads the saved bill with this id, reading only the split dimension ids and plan entry
        // ids.
        DynamicObject[] dbFinArBills = BusinessDataServiceHelper.load("ar_finarbill",
                "e_splitdimensionid,planentity.id",
                new QFilter[]{new QFilter("id", "=", finArBill.getLong("id"))});
        // No saved bill means the bill is new, so it gets the normal split and the saved-state
        // handling below is skipped.
        if (dbFinArBills == null || dbFinArBills.length == 0) {
            //新增单据
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
            return;
        }
        DynamicObject dbFinArBill = dbFinArBills[0];
        List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
        // The returned map is keyed by a combined entry index: saved entries come first at 0 to
        // n−1, then current entries from n on. For example, with 3 saved entries and 2 current
        // ones, the current entries read keys 3 and 4.
        Map<Integer, Integer> detailEntryIndexToSplitDimensionId = ArPlanSplitAndBuilder.splitAndBuildByPushAndSave(finArBill, detailEntries, matchSplitScheme);
        DynamicObjectCollection dbDetailEntries = dbFinArBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection curDetailEntries = finArBill.getDynamicObjectCollection("entry");
        int dbDetailEntrySize = dbDetailEntries.size();
        //已保存的分录
        for (int i = 0; i < dbDetailEntrySize; i++) {
            DynamicObject dbDetailEntry = dbDetailEntries.get(i);
            // Saved entries take the split dimension id at their own index.
            dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
        }
        int curDetailEntrySize = curDetailEntries.size();
        //没有保存的分录
        for (int i = 0; i < curDetailEntrySize; i++) {
            DynamicObject curDetailEntry = curDetailEntries.get(i);
            // Current entries are offset by the number of saved entries, matching the combined
            // index built above.
            curDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
        }

        DynamicObjectCollection dbPlanEntries = dbFinArBill.getDynamicObjectCollection("planentity");
        // The saved bill's plan entries are cleared and the bill is saved with the split dimension
        // ids just assigned.
        dbPlanEntries.clear();
        SaveServiceHelper.save(new DynamicObject[]{dbFinArBill});
    }

    private void setHeadDueDate(DynamicObject finArBill) {
        // Starts from the header due date and keeps the latest non-null plan due date. For
        // example, header date D with plan dates D−5 and D+10 gives D+10. If the header is null,
        // the first plan date is taken, even a null one.
        Date planMaxDuedate = finArBill.getDate("duedate");
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
            } else if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finArBill.set("duedate", planMaxDuedate);
    }

    private boolean isPushAndSave(DynamicObject finArBill) {
        // The conversion rule and the bill decide together whether this is a push-and-save
        // conversion.
        return BOTPHelper.isPushAndSave(getRule(), finArBill);
    }

    /**
     * 按单价、价税合计计算组织本币、不含税金额、税额、税额本位币
     *
     * @param finArBill 应收目标单
     */
    private void calculateDetailEntry(DynamicObject finArBill) {
        // 款项性质是否基于金额
        boolean isbasedonamt = finArBill.getBoolean("payproperty.isbasedonamt");
        // 单据货币的本位币
        final DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
        // baseprecision rounds local-currency amounts and precision rounds amounts in the bill
        // currency.
        final int baseprecision = bascur.getInt("amtprecision");
        final int precision = finArBill.getInt("currency.amtprecision");
        // 单据是否含税
        boolean includeTax = finArBill.getBoolean("isincludetax");
        // 应收单是否价税合计
        boolean ispricetotal = finArBill.getBoolean("ispricetotal");
        // 汇率
        String quotation = finArBill.getString("quotation");// 报价方式
        // 获取汇率值
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
        // 汇率为0时按直接乘汇率的报价方式计算
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // getLocalAmt divides by the rate only when quotation is "1", so forcing "0" makes a
            // zero rate multiply, giving zero, instead of dividing by zero. The same quotation is
            // passed to PriceLocalCalculator.
            quotation = "0";
        }

        String srcMainTypeName = getSrcMainType().getExtendName();
        // The special amount-based branch below applies only when the source bill type is
        // ar_busbill.
        boolean srcBillIsBusAr = "ar_busbill".equals(srcMainTypeName);
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntries) {
            boolean isPresent = detailEntry.getBoolean("e_ispresent");
            BigDecimal price = detailEntry.getBigDecimal("e_unitprice");
            BigDecimal priceTax = detailEntry.getBigDecimal("e_taxunitprice");
            // 赠品行（基于金额，或价税合计且单价不为零）不进行价格计算
            if (isbasedonamt && isPresent || ispricetotal && isPresent && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");// 数量
                // A missing quantity counts as zero, so the open quantities below become zero
                // instead of null.
                if (quantity == null) {
                    quantity = BigDecimal.ZERO;
                }

                BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
                // A rate counts as missing when it is null or zero, and only then is a default
                // worked out.
                boolean covertRateIsEmpty = (covertRate == null) || BigDecimal.ZERO.compareTo(covertRate) == 0;
                DynamicObject material = detailEntry.getDynamicObject("e_material");
                DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
                // 若物料信息为空，则换算率默认为1；若物料信息有值，则默认取计量单位、基本单位
                if (!ObjectUtils.isEmpty(material)) {
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        detailEntry.set("e_baseunit", baseUnit);
                    }
                    if (measureUnit == null) {
                        measureUnit = baseUnit;
                    }

                    // 若换算率为空，设置默认换算率
                    if (covertRateIsEmpty) {
                        covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    }
                } else {
                    if (covertRateIsEmpty) {
                        covertRate = BigDecimal.ONE;
                    }
                }
                // A nonzero rate already on the entry is never overwritten.
                if (covertRateIsEmpty) {
                    detailEntry.set("e_unitcoefficient", covertRate);
                }

                BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");// 基本单位数量
                // The base-unit quantity is derived only when it is missing or zero. A value from
                // the conversion is kept.
                if (e_baseunitqty == null || BigDecimal.ZERO.compareTo(e_baseunitqty) == 0) {
                    e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                    detailEntry.set("e_baseunitqty", e_baseunitqty);
                }

                // 初始化数量可分配字段（未确认数量；未核销数量），基本单位数量计算，作为后续计划拆分的基础
                detailEntry.set("e_unconfirmqty", quantity);// 未确认数量
                detailEntry.set("e_unconfirmbaseqty", e_baseunitqty);// 基本单位未确认数量
                detailEntry.set("e_unverifyqty", quantity);// 未核销数量
                detailEntry.set("e_uninvoicedqty", quantity);// 未开票数量
                BigDecimal e_unverifybaseqty = detailEntry.getBigDecimal("e_unverifybaseqty");
                // Derived from e_unverifyqty, which was just set to the quantity, and only when no
                // nonzero value is present.
                if (e_unverifybaseqty == null || BigDecimal.ZERO.compareTo(e_unverifybaseqty) == 0) {
                    detailEntry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("e_unverifyqty"), covertRate, baseUnit));// 基本单位未核销数量
                }

                BigDecimal e_discountamount = detailEntry.getBigDecimal("e_discountamount");// 折扣金额
                // Gift rows get their local discount from getLocalAmt at base precision.
                // Calculated rows take theirs from PriceLocalCalculator instead.
                BigDecimal e_discountlocalamt = getLocalAmt(e_discountamount, quotation, exchangeRate, baseprecision);// 折扣本位币金额
                detailEntry.set("e_discountlocalamt", e_discountlocalamt);// 折扣金额

                // 赠品行金额字段清零
                reSetPresentAmountField(detailEntry, isPresent);

                // Gift rows skip the no-recalculate lookup and the price calculator entirely.
                continue;
            }

            // 源单分录在不重算列表中时，转换规则已设置的字段保留源单值
            Long e_sourcebillentryid = detailEntry.getLong("e_srcentryid");
            // "true" only when the source entry id was in the no-recalculate list. Every other
            // entry is fully recalculated.
            String noRecalculate = noRecalculateSrcEntryIdMap.getOrDefault(e_sourcebillentryid, "false");

            // 计算价税合计
            BigDecimal qty = detailEntry.getBigDecimal("e_quantity");// 数量
            BigDecimal taxRate = detailEntry.getBigDecimal("e_taxrate");// 税率
            // 折扣方式
            String discountMode = detailEntry.getString("e_discountmode");
            // 折扣率
            BigDecimal discountRate = detailEntry.getBigDecimal("e_discountrate");

            // 处理调整金额
            BigDecimal eAdjustamount = detailEntry.getBigDecimal("e_adjustamount");

            // The calculator is chosen by the value that drives the row. For an amount-based bill
            // from ar_busbill, it is the tax-inclusive total when tax is included and the
            // tax-excluded amount otherwise. Otherwise, when tax is included, it is the total if
            // ispricetotal is set and the tax-inclusive unit price if not. Without tax, it is the
            // amount if ispricetotal is set and the unit price if not.
            IPriceCalculate calculator;

            // 基于金额且源单为业务应收单
            if (isbasedonamt && srcBillIsBusAr) {
                // 折扣方式为单位折扣额时，若含税单价不为0，折扣方式调整为按比例，并换算折扣率
                if ("PERUNIT".equals(discountMode)) {
                    // A per-unit discount becomes a percentage only when the tax-inclusive price
                    // is nonzero, which also keeps the division below from dividing by zero.
                    if (BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("e_taxunitprice")) != 0) {
                        discountMode = "PERCENT";
                        detailEntry.set("e_discountmode", discountMode);
                        if (includeTax) {// 含税情况
                            // With tax included, the per-unit discount is turned into a percentage
                            // of the tax-inclusive price, rounded to 4 places half-up. For
                            // example, a rate of 5 on a price of 50 gives 10.0000.
                            discountRate = discountRate.multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("e_taxunitprice"), 4, RoundingMode.HALF_UP);
                        } else {// 不含税情况
                            discountRate = detailEntry.getBigDecimal("e_discountamount").multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("e_taxunitprice"), 4, RoundingMode.HALF_UP);
                        }
                        // 折扣率取正值
                        if (BigDecimal.ZERO.compareTo(discountRate) > 0) {
                            discountRate = discountRate.negate();
                        }
                        detailEntry.set("e_discountrate", discountRate);
                    }
                }

                BigDecimal discountAmt;
                if (includeTax) {
                    // For a TOTAL discount with a nonzero rate, the amount is rate × quantity
                    // rounded to the bill precision. For example, 2.5 × 3 at precision 2 gives
                    // 7.50. For a listed source entry, the source value is kept when the rule maps
                    // e_discountamount.
                    if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                        if ("true".equals(noRecalculate)) {
                            if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                detailEntry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                            }
                        } else {
                            detailEntry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                        }
                    }
                    discountAmt = detailEntry.getBigDecimal("e_discountamount");// 折扣金额
                    BigDecimal e_pricetaxtotal = detailEntry.getBigDecimal("e_recamount");// 价税合计
                    // This calculator also receives includeTax, which the other calculators are
                    // not given.
                    calculator = new PriceTaxTotalCalculator(qty, e_pricetaxtotal, taxRate, discountMode, discountRate, precision, eAdjustamount, includeTax, discountAmt);
                } else {
                    if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                        if ("true".equals(noRecalculate)) {
                            if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                // Without tax, the total discount is grossed up by the tax rate.
                                // For example, rate 2, quantity 10 and tax rate 13 give 2 × 10 ×
                                // 1.13 = 22.60. Dividing by 100 always has an exact result, so no
                                // rounding mode is needed there.
                                detailEntry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                            }
                        } else {
                            detailEntry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                        }
                    }
                    discountAmt = detailEntry.getBigDecimal("e_discountamount");// 折扣金额
                    BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");// 不含税金额
                    calculator = new PriceTotalCalculator(qty, e_amount, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                }
            } else {
                // 其他场景
                if (includeTax) {// 含税
                    if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                        if ("true".equals(noRecalculate)) {
                            if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                detailEntry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                            }
                        } else {
                            detailEntry.set("e_discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                        }
                    }
                    BigDecimal discountAmt = detailEntry.getBigDecimal("e_discountamount");// 折扣金额
                    // With tax included, ispricetotal decides whether the tax-inclusive total or
                    // the tax-inclusive unit price drives the row.
                    if (ispricetotal) {
                        BigDecimal entryRecamount = detailEntry.getBigDecimal("e_recamount");
                        calculator = new PriceTaxTotalCalculator(qty, entryRecamount, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                    } else {
                        BigDecimal taxUnitPrice = detailEntry.getBigDecimal("e_taxunitprice");
                        calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                    }
                } else {
                    if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                        if ("true".equals(noRecalculate)) {
                            if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                                detailEntry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                            }
                        } else {
                            detailEntry.set("e_discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L)))).setScale(precision, RoundingMode.HALF_UP));// 折扣金额
                        }
                    }
                    BigDecimal discountAmt = detailEntry.getBigDecimal("e_discountamount");// 折扣金额
                    // Without tax, ispricetotal decides whether the tax-excluded amount or the
                    // unit price drives the row.
                    if (ispricetotal) {
                        BigDecimal entryAmount = detailEntry.getBigDecimal("e_amount");
                        calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                    } else {
                        BigDecimal unitPrice = detailEntry.getBigDecimal("e_unitprice");
                        calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, eAdjustamount, discountAmt);
                    }
                }
            }

            // Wraps the chosen calculator with the exchange rate, base precision and quotation.
            // calculate() must run before any of the getters below are read.
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, baseprecision, quotation);
            localCalculator.calculate();

            BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");// 数量
            // A missing quantity again counts as zero for the open quantities.
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }

            // Same rate and unit defaulting as for gift rows: a nonzero rate on the entry is kept,
            // a missing one is looked up through the material or defaults to 1 without one.
            BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
            boolean covertRateIsEmpty = (covertRate == null) || BigDecimal.ZERO.compareTo(covertRate) == 0;
            DynamicObject material = detailEntry.getDynamicObject("e_material");
            DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
            // 若物料信息为空，则换算率默认为1；若物料信息有值，则默认取计量单位、基本单位
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    detailEntry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }

                // 若换算率为空，设置默认换算率
                if (covertRateIsEmpty) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }
            } else {
                if (covertRateIsEmpty) {
                    covertRate = BigDecimal.ONE;
                }
            }
            if (covertRateIsEmpty) {
                detailEntry.set("e_unitcoefficient", covertRate);
            }

            BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");// 基本单位数量
            // The base-unit quantity is derived only when missing or zero, as for gift rows.
            if (e_baseunitqty == null || BigDecimal.ZERO.compareTo(e_baseunitqty) == 0) {
                e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                detailEntry.set("e_baseunitqty", e_baseunitqty);
            }

            // For a listed source entry, each of the 14 fields is written only when the rule does
            // not map it, so mapped fields keep the value from the source bill.
            if ("true".equals(noRecalculate) ) {
                // 转换规则已设置的字段保留源单值
                if (!ruleIsSettingMap.getOrDefault("e_unitprice", false)) {
                    detailEntry.set("e_unitprice", localCalculator.getUnitprice());// 不含税单价
                }
                if (!ruleIsSettingMap.getOrDefault("e_taxunitprice", false)) {
                    detailEntry.set("e_taxunitprice", localCalculator.getTaxunitprice());// 含税单价
                }
                if (!ruleIsSettingMap.getOrDefault("e_actunitprice", false)) {
                    detailEntry.set("e_actunitprice", localCalculator.getActunitprice());// 实际不含税单价
                }
                if (!ruleIsSettingMap.getOrDefault("e_acttaxunitprice", false)) {
                    detailEntry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());// 实际含税单价
                }
                if (!ruleIsSettingMap.getOrDefault("e_amount", false)) {
                    detailEntry.set("e_amount", localCalculator.getAmount());// 不含税金额
                }
                if (!ruleIsSettingMap.getOrDefault("e_localamt", false)) {
                    detailEntry.set("e_localamt", localCalculator.getAmountlocal());// 不含税金额本位币
                }
                if (!ruleIsSettingMap.getOrDefault("e_tax", false)) {
                    detailEntry.set("e_tax", localCalculator.getTax()); // 税额
                }
                if (!ruleIsSettingMap.getOrDefault("e_taxlocalamt", false)) {
                    detailEntry.set("e_taxlocalamt", localCalculator.getTaxlocal());// 税额本位币
                }
                if (!ruleIsSettingMap.getOrDefault("e_recamount", false)) {
                    detailEntry.set("e_recamount", localCalculator.getPricetaxtotal());// 价税合计
                }
                if (!ruleIsSettingMap.getOrDefault("e_reclocalamt", false)) {
                    detailEntry.set("e_reclocalamt", localCalculator.getPricetaxtotallocal());// 价税合计本位币
                }
                if (!ruleIsSettingMap.getOrDefault("e_discountamount", false)) {
                    detailEntry.set("e_discountamount", localCalculator.getDiscountamount());// 折扣金额
                }
                if (!ruleIsSettingMap.getOrDefault("e_discountlocalamt", false)) {
                    detailEntry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());// 折扣金额本位币
                }
                if (!ruleIsSettingMap.getOrDefault("e_adjustamount", false)) {
                    detailEntry.set("e_adjustamount", localCalculator.getAdjustamt());// 调整金额
                }
                if (!ruleIsSettingMap.getOrDefault("e_adjustlocalamt", false)) {
                    detailEntry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());// 调整本位币金额
                }
            } else {
                detailEntry.set("e_unitprice", localCalculator.getUnitprice());// 不含税单价
                detailEntry.set("e_taxunitprice", localCalculator.getTaxunitprice());// 含税单价
                detailEntry.set("e_actunitprice", localCalculator.getActunitprice());// 实际不含税单价
                detailEntry.set("e_acttaxunitprice", localCalculator.getActtaxunitprice());// 实际含税单价
                detailEntry.set("e_amount", localCalculator.getAmount());// 不含税金额
                detailEntry.set("e_localamt", localCalculator.getAmountlocal());// 不含税金额本位币
                detailEntry.set("e_tax", localCalculator.getTax()); // 税额
                detailEntry.set("e_taxlocalamt", localCalculator.getTaxlocal());// 税额本位币
                detailEntry.set("e_recamount", localCalculator.getPricetaxtotal());// 价税合计
                detailEntry.set("e_reclocalamt", localCalculator.getPricetaxtotallocal());// 价税合计本位币
                detailEntry.set("e_discountamount", localCalculator.getDiscountamount());// 折扣金额
                detailEntry.set("e_discountlocalamt", localCalculator.getDiscountamountlocal());// 折扣金额本位币
                detailEntry.set("e_adjustamount", localCalculator.getAdjustamt());// 调整金额
                detailEntry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());
            }

            // 赠品行金额字段清零
            reSetPresentAmountField(detailEntry, isPresent);

            // Read back after gift rows have been zeroed, so a gift row starts with zero open
            // amounts. The unverified and unconfirmed amounts come from the tax-excluded amount,
            // and the unlock, unsettled and uninvoiced amounts from the tax-inclusive total.
            BigDecimal e_recAmount = detailEntry.getBigDecimal("e_recamount");// 价税合计
            BigDecimal e_reclocalamt = detailEntry.getBigDecimal("e_reclocalamt");// 价税合计本位币
            BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");// 不含税金额

            // 初始化金额可分配字段，未开票金额、未确认金额，基本单位金额计算，作为后续计划拆分的基础
            detailEntry.set("e_unverifyamt", e_amount);// 未核销金额
            detailEntry.set("e_unlockamt", e_recAmount);// 未锁定金额
            detailEntry.set("e_unsettleamt", e_recAmount);// 未结算金额
            detailEntry.set("e_unsettlelocalamt", e_reclocalamt);// 未结算本位币金额
            detailEntry.set("e_unconfirmamt", e_amount);// 未确认金额
            detailEntry.set("e_uninvoicedamt", e_recAmount);// 未开票金额
            detailEntry.set("e_uninvoicedlocalamt", e_reclocalamt);// 未开票本位币金额
            detailEntry.set("e_unconfirmqty", quantity);// 未确认数量
            detailEntry.set("e_unconfirmbaseqty", e_baseunitqty);// 基本单位未确认数量
            detailEntry.set("e_unverifyqty", quantity);// 未核销数量
            detailEntry.set("e_uninvoicedqty", quantity);// 未开票数量
            BigDecimal e_unverifybaseqty = detailEntry.getBigDecimal("e_unverifybaseqty");
            // Set only when missing or zero, from the unverified quantity just written and the
            // rate resolved above.
            if (e_unverifybaseqty == null || BigDecimal.ZERO.compareTo(e_unverifybaseqty) == 0) {
                detailEntry.set("e_unverifybaseqty", InitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("e_unverifyqty"), covertRate, baseUnit));// 基本单位未核销数量
            }
        }
    }

    /**
     * Zeros 17 amount fields on gift rows, including every open balance. Unit prices, discount
     * amounts and quantities are left as they are.
     */
    private void reSetPresentAmountField(DynamicObject detailEntry, boolean isPresent) {
        if (isPresent) {
            detailEntry.set("e_actunitprice", BigDecimal.ZERO);
            detailEntry.set("e_acttaxunitprice", BigDecimal.ZERO);
            detailEntry.set("e_amount", BigDecimal.ZERO);
            detailEntry.set("e_localamt", BigDecimal.ZERO);
            detailEntry.set("e_tax", BigDecimal.ZERO);
            detailEntry.set("e_taxlocalamt", BigDecimal.ZERO);
            detailEntry.set("e_recamount", BigDecimal.ZERO);
            detailEntry.set("e_reclocalamt", BigDecimal.ZERO);
            detailEntry.set("e_adjustamount", BigDecimal.ZERO);
            detailEntry.set("e_adjustlocalamt", BigDecimal.ZERO);
            detailEntry.set("e_unverifyamt", BigDecimal.ZERO);
            detailEntry.set("e_unlockamt", BigDecimal.ZERO);
            detailEntry.set("e_unsettleamt", BigDecimal.ZERO);
            detailEntry.set("e_unsettlelocalamt", BigDecimal.ZERO);
            detailEntry.set("e_unconfirmamt", BigDecimal.ZERO);
            detailEntry.set("e_uninvoicedamt", BigDecimal.ZERO);
            detailEntry.set("e_uninvoicedlocalamt", BigDecimal.ZERO);
        }
    }

    /**
     * 获取本位币金额
     *
     * @param amount   金额
     * @param quotation 报价方式
     * @param exchange 汇率
     * @param precision  金额精度
     * @return 本位币金额
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Quotation "1" divides by the rate, and any other value multiplies. Either way the result
        // is rounded half-up to the given precision. For example, 100 at rate 0.5 with precision 2
        // gives 200.00 when dividing and 50.00 when multiplying.
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    // 读取不重算的源单分录及转换规则已设置的字段
    private void buildNoRecalculateInfo() {
        // Reads the conversion option variables, where the source entry ids not to recalculate
        // arrive as a JSON list.
        Map<String, String> variables = getOption().getVariables();
        String noRecalculateSrcEntryIds = variables.get("noRecalculateSrcEntryIds");
        // With no ids, both maps stay empty and every entry is fully recalculated.
        if(!ObjectUtils.isEmpty(noRecalculateSrcEntryIds)) {
            List<Long> noRecalculateSrcEntryIdList = SerializationUtils.fromJsonString(noRecalculateSrcEntryIds , List.class);
            for (Long entryId : noRecalculateSrcEntryIdList) {
                noRecalculateSrcEntryIdMap.put(entryId, "true");
            }
            // The rule's mapped-field flags are computed only when some entries are listed. This
            // replaces the empty map set at field initialisation.
            ruleIsSettingMap = BOTPHelper.ruleIsSetting(getRule(), false, noRecalculateFieldKeys);
            logger.info("ruleIsSettingMap：" + ruleIsSettingMap.toString());
        }
    }
}
