/*
 * Fills in and recalculates the payable bills that a conversion has just produced from source
 * bills. prepareData runs first and loads the reference data into instance maps that the later
 * methods read: suppliers, customers, payees, farm-product materials, org init info, per-org tax
 * flags, invoice business types and split schemes. A first pass over the bills sets header
 * defaults and recomputes each detail entry through a price calculator and its local-currency
 * wrapper. A second pass then sums the entries into header totals, builds payment plans and sets
 * the header due date. Booking dates are set last, for all bills. For push-and-save bills,
 * detailEntriesCache joins the entries of every target object that shares a bill id; the two
 * passes are kept apart so totals and plan splits see the whole cached list.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ConditionServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.enums.InvoiceBizTypeEnum;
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

/**
 * 单据 --> 财务应付单 转换插件
 */
public class BillToFinApConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(BillToFinApConvertPlugin.class);
    private static final String FI_BIZ_ID = "83bfebc8000002ac";

    /**
     * 供应商数据
     */
    private Map<Object, DynamicObject> supplierMap = new HashMap<>(8);
    /**
     * 客户数据
     */
    private Map<Object, DynamicObject> customerMap = new HashMap<>(8);

    /**
     * Maps a user primary key to one er_payeer record for that user. Only the first record met for
     * each user is kept.
     */
    private Map<Object, DynamicObject> userMap = new HashMap<>(8);

    /**
     * Holds the invoice business type whose id equals SP00002_S, if the query finds it.
     * setHeadValue uses it as the fallback when a supplier has no mapped type.
     */
    private Map<Object, DynamicObject> specInvoiceTypeMap = new HashMap<>(2);
    /**
     * 供应商对应的发票业务类型
     */
    private final Map<Object, DynamicObject> supplierIdToInvoiceTypeMap = new HashMap<>(8);
    /**
     * 关联往来单位的往来id
     */
    private final List<Object> bizPartnerIds = new ArrayList<>(8);
    /**
     * 农副产品的物料，可抵扣税率
     */
    private final Map<Long, BigDecimal> farmRateMap = new HashMap<>(8);

    /**
     * Per org id, whether TaxCodeConvertHelper reports that tax is needed. It is filled for each
     * non-zero org id in prepareData and read in setDetailEntryValue to decide on the tax-code
     * step and the second recalculation.
     */
    private final Map<Long, Boolean> orgIsTaxMap = new HashMap<>(1);

    /**
     * Used only to look up the unit conversion rate between an entry's measure unit and its base
     * unit when the entry carries none.
     */
    private final QueryUtil queryUtil = new QueryUtil();

    /**
     * Init info keyed by org id, loaded once in prepareData. It is handed to checkOrgInit,
     * setBizDate and setInitValue for each bill.
     */
    private Map<Long, DynamicObject> orgInitMap;

    /**
     * Bill id mapped to the detail entries collected across all target objects carrying that id,
     * filled only for push-and-save bills. setHeadAmtValue reads it for totals, and
     * calculatePlanEntryByPushAndSave uses it for the plan split.
     */
    private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

    /**
     * Split schemes for ap_finapbill, loaded once in prepareData. setPlanEntryValue matches each
     * bill against them.
     */
    private DynamicObject[] needMatchSplitSchemes;

    /**
     * The fourteen entry price and amount fields that calculateDetailEntry writes conditionally
     * for entries marked as not recalculated. buildNoRecalculateInfo asks the rule which of these
     * keys it maps.
     */
    private final Set<String> noRecalculateFieldKeys = Stream.of("price", "pricetax", "actprice", "actpricetax",
                    "discountamount", "discountlocalamt", "e_amount", "e_amountbase", "e_tax", "e_taxlocalamt", "e_pricetaxtotal",
                    "e_pricetaxtotalbase", "e_adjustamount", "e_adjustlocalamt")
            .collect(Collectors.toSet());

    /**
     * Field key mapped to whether the conversion rule sets that field. It stays empty unless the
     * noRecalculateSrcEntryIds variable is present, so getOrDefault then returns false for every
     * key.
     */
    private Map<String, Boolean> ruleIsSettingMap = new HashMap<>(8);

    /**
     * Source entry id mapped to the string "true". Lookups default to "false", so only the listed
     * source entries skip full recalculation.
     */
    private final Map<Long, String> noRecalculateSrcEntryIdMap = new HashMap<>(8);

    /**
     * Left empty, so nothing is prepared at variable-init time; all setup happens in afterConvert
     * through prepareData.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("BillToFinApConvertPlugin.afterConvert start");

        // 获取转单生成的目标单
        final ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // 获取应付单ExtendedDataEntity
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.getTgtMainType().getExtendName());
        // 获取应付单DataObject
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        // Keeps the data entities in the same order as the extended entities, which the
        // account-bank helper and the two passes below both rely on.
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }

        // Must run before any per-bill step, because every later method reads the maps, orgInitMap
        // and split schemes it fills.
        prepareData(entities);
        // 设置往来户银行信息
        AsstactConvertHelper.setAccountBankField(extendEntites, "",
                "asstacttype", "asstact", "payeebanknum", "bebank");

        // First pass. Bills with no org are skipped entirely. The header is set before the entries
        // because calculateDetailEntry reads header fields such as exchangerate, quotation,
        // currency and basecurrency.
        for (DynamicObject finApBill : entities) {
            DynamicObject org = finApBill.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            // Checks the org's init state against the preloaded map, passing false as the flag.
            InitServiceHelper.checkOrgInit(org, orgInitMap, false);
            setHeadValue(finApBill);
            setDetailEntryValue(finApBill);
        }
        // Second pass, kept separate so that for push-and-save bills the cache already holds the
        // entries of every object with the same id before totals and plan entries are computed.
        for (DynamicObject finApBill : entities) {
            if (ObjectUtils.isEmpty(finApBill.getDynamicObject("org"))) {
                continue;
            }
            setHeadAmtValue(finApBill);
            setPlanEntryValue(finApBill);
        }

        // Runs over every bill, including those skipped above for lacking an org.
        BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]), false);
        logger.info("BillToFinApConvertPlugin.afterConvert end");
    }

    /**
     * Collects the asstact ids by asstact type, the org ids and the material ids from every bill.
     * It then loads each kind of reference data with one cached query per kind, instead of one
     * query per bill.
     */
    private void prepareData(List<DynamicObject> entities) {
        logger.info("BillToFinApConvertPlugin.prepareData start");
        Set<Long> orgIds = new HashSet<>(1);
        Set<Long> materialIds = new HashSet<>(8);
        // 按往来类型收集往来户id
        Map<String, List<Object>> asstactTypeToAsstactIdMap = new HashMap<>(8);
        // 校验往来类型
        AsstactConvertHelper.checkAsstactType(entities);
        for (DynamicObject entity : entities) {
            // Groups asstact ids under their asstacttype string. For a supplier bill with a
            // receiving supplier, that supplier's id is added too so its data gets loaded as well.
            List<Object> asstactIds = asstactTypeToAsstactIdMap.computeIfAbsent(entity.getString("asstacttype"),
                    c -> new ArrayList<>(8));
            asstactIds.add(entity.getLong("asstact.id"));
            if ("bd_supplier".equals(entity.getString("asstacttype")) && !ObjectUtils.isEmpty(entity.getDynamicObject("receivingsupplierid"))) {
                asstactIds.add(entity.getLong("receivingsupplierid.id"));
            }

            long orgId = entity.getLong("org.id");
            // A zero id means no org, so it is not queried and gets no tax flag or init info.
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
            DynamicObjectCollection detailEntries = entity.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                long materialId = detailEntry.getLong("material.id");
                if (materialId != 0L) {
                    materialIds.add(materialId);
                }
            }
        }
        // Loaded before the tax-flag loop, so both maps cover the same set of org ids.
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, false);
        for (Long orgId : orgIds) {
            // 组织是否需要计税
            orgIsTaxMap.put(orgId, TaxCodeConvertHelper.isNeedTax(orgId, false));
        }
        // 加载供应商数据
        List<Object> supplierIds = asstactTypeToAsstactIdMap.get("bd_supplier");
        // Supplier data and invoice types are loaded only when at least one bill's asstact type is
        // bd_supplier.
        if (supplierIds != null && supplierIds.size() > 0) {
            // 供应商数据
            supplierMap = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                    "internal_company, paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank,invoicecategory",
                    new QFilter[]{new QFilter("id", "in", supplierIds)});
            // 发票业务类型
            Set<Long> invoiceCategoryIdSet = supplierMap.values().stream()
                    .map(t -> t.getLong("invoicecategory.id"))
                    .collect(Collectors.toSet());
            // Loads the invoice business types whose mulinvoicetype includes any supplier's
            // invoice category and whose mulbiz includes the given id.
            Map<Object, DynamicObject> invoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype", "number,id,mulinvoicetype", new QFilter[]{
                            new QFilter("mulinvoicetype.fbasedataid", "in", invoiceCategoryIdSet)
                                    .and("mulbiz.fbasedataid", "=", "83bfebc8000002ac")});
            for (Map.Entry<Object, DynamicObject> supplierEntrySet : supplierMap.entrySet()) {
                DynamicObject supplier = supplierEntrySet.getValue();
                DynamicObject intercompany = supplier.getDynamicObject("internal_company");
                // Suppliers with an internal company go into bizPartnerIds, which later drives the
                // relationpay flag.
                if (intercompany != null) {
                    bizPartnerIds.add(supplier.getPkValue());
                }

                // 取得发票业务类型集合
                Long invoiceTypeId = supplier.getLong("invoicecategory.id");
                // A supplier with no invoice category gets no mapping, so setHeadValue falls back
                // to the SP00002_S type for it.
                if (invoiceTypeId == 0L) {
                    continue;
                }
                // Scans every loaded business type. If several contain the supplier's category,
                // the one iterated last overwrites the others.
                for (Map.Entry<Object, DynamicObject> bizTypeIdEntry : invoiceBizTypeMap.entrySet()) {
                    DynamicObject invoiceBizType = bizTypeIdEntry.getValue();
                    // 判断当前发票业务类型是否在发票业务类型集合中
                    DynamicObjectCollection mulInvoiceTypes = invoiceBizType.getDynamicObjectCollection("mulinvoicetype");
                    Set<Long> invoiceTypeIds = mulInvoiceTypes
                            .stream()
                            .map(t -> t.getLong("FBasedataId.id"))
                            .collect(Collectors.toSet());
                    if (invoiceTypeIds.contains(invoiceTypeId)) {
                        // 取得业务类型
                        supplierIdToInvoiceTypeMap.put(supplier.getLong("id"), invoiceBizType);
                    }
                }
            }
        }

        // Customers are loaded only when some bill's asstact type is bd_customer, and only their
        // bank data and internal company flag are read.
        List<Object> customerPks = asstactTypeToAsstactIdMap.get("bd_customer");
        // 客户数据
        if (!ObjectUtils.isEmpty(customerPks)) {
            customerMap = BusinessDataServiceHelper.loadFromCache("bd_customer",
                    "internal_company,entry_bank.bankaccount,entry_bank.bank,entry_bank.isdefault_bank",
                    new QFilter[]{new QFilter("id", "in", customerPks)});
            for (Map.Entry<Object, DynamicObject> customerEntrySet : customerMap.entrySet()) {
                DynamicObject customer = customerEntrySet.getValue();
                DynamicObject intercompany = customer.getDynamicObject("internal_company");
                // Customers with an internal company are added to the same partner list as
                // suppliers.
                if (intercompany != null) {
                    bizPartnerIds.add(customer.getPkValue());
                }
            }
        }

        List<Object> userPks = asstactTypeToAsstactIdMap.get("bos_user");
        if (!ObjectUtils.isEmpty(userPks)) {
            // Only approved payees (status 'C') that are enabled are loaded for the users, ordered
            // with isdefault descending.
            Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache("er_payeer",
                    "id,payer,payerbank,payeraccount",
                    new QFilter[]{new QFilter("payer", "in", userPks),
                            new QFilter("status", "=", 'C'),
                            new QFilter("enable", "=", Boolean.TRUE)}, "isdefault desc");
            for (Map.Entry<Object, DynamicObject> map : payeerMap.entrySet()) {
                DynamicObject payeer = map.getValue();
                DynamicObject payer = payeer.getDynamicObject("payer");
                // Keeps the first payee met for each user and ignores the later ones.
                if (!userMap.containsKey(payer.getPkValue())) {
                    userMap.put(payer.getPkValue(), payeer);
                }
            }
        }

        // Only materials flagged as farm products get an entry in farmRateMap. Other materials
        // fall back to the entry tax rate in farmDeductibleRate.
        if (materialIds.size() > 0) {
            // 物料的农副产品信息
            Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id,farmproducts,deductiblerate", new QFilter[]{
                    new QFilter("id", "in", materialIds)
            });
            for (Map.Entry<Object, DynamicObject> entrySet : materialMap.entrySet()) {
                DynamicObject material = entrySet.getValue();
                boolean isFarmProducts = material.getBoolean("farmproducts");
                if (isFarmProducts) {
                    farmRateMap.put(material.getLong("id"), material.getBigDecimal("deductiblerate"));
                }
            }
        }

        // 默认发票业务类型
        specInvoiceTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
                "number,id,mulinvoicetype", new QFilter[]{
                        new QFilter("id", "=", InvoiceBizTypeEnum.SP00002_S.getValue()).and("mulbiz.fbasedataid", "=",
                                "83bfebc8000002ac")});

        // 查询匹配的拆单方案
        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill");

        // 构建不重算的应付单分录信息
        buildNoRecalculateInfo();

        // By this point every instance map that the later steps read has been filled.
        logger.info("BillToFinApConvertPlugin.prepareData end");
    }

    /**
     * Reads the option variable noRecalculateSrcEntryIds, a JSON list of source entry ids. It
     * marks each id as not recalculated and records which of the fourteen price and amount fields
     * the rule maps.
     */
    private void buildNoRecalculateInfo() {
        final Map<String, String> variables = getOption().getVariables();
        // 不重算的来源单分录id
        String noRecalculateSrcEntryIds = variables.get("noRecalculateSrcEntryIds");
        // An absent or empty variable leaves both maps empty, so every entry is fully
        // recalculated.
        if (!ObjectUtils.isEmpty(noRecalculateSrcEntryIds)) {
            List<Long> noRecalculateSrcEntryIdList = SerializationUtils.fromJsonString(noRecalculateSrcEntryIds, List.class);
            for (Long entryId : noRecalculateSrcEntryIdList) {
                noRecalculateSrcEntryIdMap.put(entryId, "true");
            }
            // Computed only when the list exists, since the map is only consulted for the entries
            // in that list.
            ruleIsSettingMap = BOTPHelper.ruleIsSetting(getRule(), false, noRecalculateFieldKeys);
            logger.info("ruleIsSettingMap：" + ruleIsSettingMap.toString());
        }
    }

    /**
     * Sets the header defaults: business date and init values, pay org, related-party flag, terms
     * date, payment currency, invoice business type and the tax-deduction flag.
     */
    private void setHeadValue(final DynamicObject finApBill) {
        logger.info("BillToFinApConvertPlugin.setHeadValue start");
        final DynamicObject org = finApBill.getDynamicObject("org");
        // The business date comes from the org's init info together with the conversion rule.
        InitServiceHelper.setBizDate(finApBill, orgInitMap.get(org.getLong("id")), getRule());
        // Tells setInitValue whether the rule maps exchangerate itself, so the init step can
        // respect the rule's value.
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(getRule(), false, "exchangerate");
        InitServiceHelper.setInitValue(finApBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);
        DynamicObject payorg = finApBill.getDynamicObject("payorg");
        // An empty pay org, or one that is not a fund org, is replaced by the bill's org.
        if (ObjectUtils.isEmpty(payorg) || !payorg.getBoolean("fisbankroll")) {
            finApBill.set("payorg", org);
            payorg = org;
        }
        // 付款组织不是资金组织时清空
        if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
            finApBill.set("payorg", null);
        }

        // True only when the asstact id belongs to a supplier or customer that has an internal
        // company.
        finApBill.set("relationpay", bizPartnerIds.contains(finApBill.getLong("asstact.id")));

        Date termsDate = finApBill.getDate("termsdate");
        // A terms date already mapped by the rule is kept; otherwise the basic date computed from
        // the bill is used.
        if (termsDate == null) {
            Date basicDate = ConditionServiceHelper.getBasicDate(finApBill);
            finApBill.set("termsdate", basicDate);
        }
        // 往来户
        DynamicObject asstact = finApBill.getDynamicObject("asstact");
        // Without an asstact, the payment currency, invoice type and tax-deduction steps below are
        // all skipped.
        if (asstact == null) {
            return;
        }

        // The type is taken from the asstact object's entity type, not from the asstacttype string
        // field.
        String asstactType = asstact.getDataEntityType().getName();
        Object asstactPk = asstact.getPkValue();
        DynamicObject asstactValue = null;
        if ("bd_supplier".equals(asstactType)) {
            asstactValue = supplierMap.get(asstactPk);
        } else if ("bd_customer".equals(asstactType)) {
            asstactValue = customerMap.get(asstactPk);
        } else if ("bos_user".equals(asstactType)) {
            asstactValue = userMap.get(asstactPk);
        }

        //非供应商时付款币别取结算币别
        if (!"bd_supplier".equals(asstactType)) {
            // Non-supplier bills always use the settlement currency, so the fallback below only
            // applies if that currency is empty.
            finApBill.set("paymentcurrency", finApBill.getDynamicObject("currency"));
        }
        // 付款币别为空时取往来户的付款币别
        if (asstactValue != null && ObjectUtils.isEmpty(finApBill.get("paymentcurrency"))) {
            // Only reached when the payment currency is still empty; the asstact's payment
            // currency is then used if it has one.
            DynamicObject paymentCurrency = asstactValue.getDynamicObject("paymentcurrency");
            if (!ObjectUtils.isEmpty(paymentCurrency)) {
                finApBill.set("paymentcurrency", paymentCurrency);
            }
        }
        // The invoice business type is filled only when empty: first the supplier's mapped type,
        // otherwise the SP00002_S entry.
        if ("bd_supplier".equals(asstactType)) {
            // 发票业务类型
            DynamicObject invoiceBizType = finApBill.getDynamicObject("invoicebiztype");
            if (invoiceBizType == null) {
                Object invoiceBizTypeId = supplierIdToInvoiceTypeMap.get(asstactPk);
                if (invoiceBizTypeId == null) {
                    finApBill.set("invoicebiztype", specInvoiceTypeMap.get(InvoiceBizTypeEnum.SP00002_S.getValue()));
                } else {
                    finApBill.set("invoicebiztype", invoiceBizTypeId);
                }
            }
        }

        // '默认抵扣'根据纳税人性质和发票业务类型决定:
        // 纳税人性质为'1'并且发票业务类型为SP00004_S或SP00002_S时勾选, 否则不勾选
        String taxPayerType = finApBill.getString("org.taxpayertype");
        // Zero means no invoice type has been set. For example, taxpayertype "1" with SP00004_S
        // sets the flag true, while taxpayertype "2" with the same type sets it false.
        long invoiceBizType = finApBill.getLong("invoicebiztype.id");
        if (StringUtils.isNotEmpty(taxPayerType)) {
            if (invoiceBizType != 0L) {
                if ("1".equals(taxPayerType) && (InvoiceBizTypeEnum.SP00004_S.getValue() == invoiceBizType
                        || InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType)) {
                    finApBill.set("istaxdeduction", true);
                } else {
                    finApBill.set("istaxdeduction", false);
                }
            }
        } else if (invoiceBizType != 0L && InvoiceBizTypeEnum.SP00002_S.getValue() != invoiceBizType) {
            // With no taxpayer type, the flag is cleared only for a set type other than SP00002_S;
            // otherwise it is left as it is.
            finApBill.set("istaxdeduction", false);
        }
        logger.info("BillToFinApConvertPlugin.setHeadValue end");
    }

    /**
     * Recalculates the entry amounts. For tax-needing orgs it assigns tax codes and recalculates
     * again, then fills deductible rates and caches the entries for push-and-save bills.
     */
    private void setDetailEntryValue(final DynamicObject finApBill) {
        logger.info("BillToFinApConvertPlugin.setDetailEntryValue start");
        final long orgId = finApBill.getLong("org.id");
        // The org id comes from a bill whose org passed the emptiness check, so prepareData has
        // normally put it in the map.
        boolean needTax = orgIsTaxMap.get(orgId);

        // 处理金额信息
        calculateDetailEntry(finApBill);

        // 获取税码
        if (needTax) {
            logger.info("BillToFinApConvertPlugin.setDetailEntryValue needTax");
            // Tax codes are set after the first calculation. The second run at the next step makes
            // the amounts reflect any tax rate they changed.
            TaxCodeConvertHelper.setDetailEntryTax(finApBill);
            calculateDetailEntry(finApBill);
        }
        // 农副产品抵扣率
        farmDeductibleRate(finApBill);
        // 下推并保存时缓存分录，用于后面合并分录
        if (isPushAndSave(finApBill)) {
            // Several target objects can carry the same bill id. Their entries are appended under
            // that id so the later totals and split cover all of them.
            List<DynamicObject> detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
            if (detailEntries == null) {
                List<DynamicObject> finApDetailEntries = new ArrayList<>(8);
                finApDetailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
                detailEntriesCache.put(finApBill.getLong("id"), finApDetailEntries);
            } else {
                detailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
            }
        }

        logger.info("BillToFinApConvertPlugin.setDetailEntryValue end");
    }

    /**
     * 部分字段值需要所有的分录完成设置后再合计计算
     *
     * @param finApBill 应付单
     */
    private void setHeadAmtValue(final DynamicObject finApBill) {
        // Totals the eight entry amount fields into the header and seeds the open amounts from
        // those totals.
        logger.info("BillToFinApConvertPlugin.setHeadAmtValue start");
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;
        List<DynamicObject> detailEntries;
        // For push-and-save bills the totals span every cached entry for the id, not just this
        // object's collection.
        if (isPushAndSave(finApBill)) {
            detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
        } else {
            detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        }

        for (final DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_pricetaxtotal"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_amountbase"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }

        finApBill.set("pricetaxtotal", priceTaxTotal);
        finApBill.set("pricetaxtotalbase", priceTaxTotalBase);
        finApBill.set("amount", amount);
        finApBill.set("amountbase", amountBase);
        finApBill.set("tax", tax);
        finApBill.set("taxlocamt", taxLocAmt);
        // Open amounts start equal to the totals. For example, entries with price-tax totals 113
        // and 226 give pricetaxtotal, uninvoicedamt and unsettleamount of 339 each, while
        // unverifyamount takes the tax-exclusive amount total.
        finApBill.set("uninvoicedamt", priceTaxTotal);
        finApBill.set("unverifyamount", amount);
        finApBill.set("unsettleamount", priceTaxTotal);
        finApBill.set("unsettleamountbase", priceTaxTotalBase);
        finApBill.set("adjustamount", adjustamt);
        finApBill.set("adjustlocalamt", adjustamtlocal);
        logger.info("BillToFinApConvertPlugin.setHeadAmtValue end");
    }

    /**
     * Matches one split scheme and stores it on the bill, builds the plan entries, then derives
     * the header due date from them.
     */
    private void setPlanEntryValue(final DynamicObject finApBill) {
        logger.info("BillToFinApConvertPlugin.setPlanEntryValue start");
        // 匹配拆分方案
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finApBill, needMatchSplitSchemes);
        finApBill.set("splitscheme", matchSplitScheme);
        // Push-and-save bills also have to update the already saved bill, so they take the
        // dedicated path.
        if (isPushAndSave(finApBill)) {
            calculatePlanEntryByPushAndSave(finApBill, matchSplitScheme);
        } else {
            ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
        }

        // Must run after the plan entries are built, since the due date is taken from their
        // planned dates.
        setHeadDueDate(finApBill);
        logger.info("BillToFinApConvertPlugin.setPlanEntryValue end");
    }

    /**
     * 下推并保存的应付单：合并分录、匹配拆分维度ID
     *
     * @param finApBill        应付单
     * @param matchSplitScheme 命中拆分方案
     */
    private void calculatePlanEntryByPushAndSave(DynamicObject finApBill, DynamicObject matchSplitScheme) {
        // 查询出已保存的应付单及分录
        final DynamicObject[] dbFinApBills = BusinessDataServiceHelper.load("ap_finapbill",
                "e_splitdimensionid,planentity.id",
                new QFilter[]{new QFilter("id", "=", finApBill.getLong("id"))});
        // If no saved bill is found for the id, the bill is split the same way as a normal one.
        if (dbFinApBills == null || dbFinApBills.length == 0) {
            // 未查到已保存的应付单，按常规拆分
            ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
            return;
        }
        // 按分录顺序回填拆分维度ID，已保存分录在前，当前分录在后
        final DynamicObject dbFinApBill = dbFinApBills[0];
        // The cached list is ordered with the saved entries first and the current ones after,
        // which the index mapping below relies on.
        List<DynamicObject> detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
        // Returns a map from each entry's index in the cached list to its split dimension id.
        Map<Integer, Integer> detailEntryIndexToSplitDimensionId = ApPlanSplitAndBuilder.splitAndBuildByPushAndSave(
                finApBill, detailEntries, matchSplitScheme);
        DynamicObjectCollection dbDetailEntries = dbFinApBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection curDetailEntries = finApBill.getDynamicObjectCollection("detailentry");
        final int dbDetailEntrySize = dbDetailEntries.size();
        // 处理已保存的分录
        for (int i = 0; i < dbDetailEntrySize; i++) {
            DynamicObject dbDetailEntry = dbDetailEntries.get(i);
            // Saved entries take indexes 0 to dbDetailEntrySize - 1.
            dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
        }
        // 处理当前分录
        final int curDetailEntrySize = curDetailEntries.size();
        // Current entries are offset by the saved count. For example, with 2 saved entries,
        // current entry 0 reads index 2.
        for (int i = 0; i < curDetailEntrySize; i++) {
            DynamicObject curDetailEntry = curDetailEntries.get(i);
            curDetailEntry.set("e_splitdimensionid",
                    detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
        }
        DynamicObjectCollection dbPlanEntries = dbFinApBill.getDynamicObjectCollection("planentity");
        // The saved bill's plan rows are cleared and saved along with the updated dimension ids.
        dbPlanEntries.clear();
        SaveServiceHelper.save(new DynamicObject[]{dbFinApBill});
    }

    /**
     * Sets the header due date to the latest of the header's own date and every plan entry date.
     * For example, a header date of day 10 with plan dates of day 5 and day 20 gives day 20.
     */
    private void setHeadDueDate(DynamicObject finApBill) {
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // With no header date, the first plan entry's date is taken, even if it is null.
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            // Null plan dates are skipped once a date has been found.
            if (planEntryDueDate == null) {
                continue;
            }
            planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
        }
        finApBill.set("duedate", planMaxDuedate);
    }

    /**
     * Recomputes each detail entry's prices, discounts, amounts and local amounts with a
     * calculator chosen by the payment property, the source type, the tax-included flag and the
     * price-total mode. It then fills the open amounts, the unit conversion rate and the base
     * quantities.
     */
    private void calculateDetailEntry(DynamicObject finApBill) {
        // 付款性质是否按金额
        boolean isbasedonamt = finApBill.getBoolean("payproperty.isbasedonamt");
        DynamicObject baseCurreny = finApBill.getDynamicObject("basecurrency");
        // Base-currency precision, used for local amounts; the next line gives the
        // transaction-currency precision, used for the original amounts.
        int basePrecision = baseCurreny.getInt("amtprecision");
        int precision = finApBill.getInt("currency.amtprecision");
        boolean includeTax = finApBill.getBoolean("isincludetax");
        boolean isPriceTotal = finApBill.getBoolean("ispricetotal");
        // 汇率为0时报价方式置为0
        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        String quotation = finApBill.getString("quotation");
        // With a zero rate the quotation becomes "0", so getLocalAmt multiplies instead of
        // dividing by zero.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        final String srcMainTypeName = getSrcMainType().getExtendName();
        for (DynamicObject detailEntry : detailEntries) {
            boolean isPresent = detailEntry.getBoolean("ispresent");
            BigDecimal price = detailEntry.getBigDecimal("price");
            BigDecimal priceTax = detailEntry.getBigDecimal("pricetax");
            // The calculator is skipped for gift lines when payment is by amount, or when in
            // price-total mode with a non-zero price or tax price. Those lines go to the else
            // branch.
            if ((!(isbasedonamt && isPresent) && !(isPriceTotal && isPresent
                    && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)))) {
                Long e_sourcebillentryid = detailEntry.getLong("e_sourcebillentryid");
                // An entry counts as not recalculated only if its source entry id was listed in
                // the option variable.
                String noRecalculate = noRecalculateSrcEntryIdMap.getOrDefault(e_sourcebillentryid, "false");
                IPriceCalculate calculator;
                BigDecimal qty = detailEntry.getBigDecimal("quantity");
                BigDecimal taxRate = detailEntry.getBigDecimal("taxrate");
                String discountMode = detailEntry.getString("discountmode");
                BigDecimal discountRate = detailEntry.getBigDecimal("discountrate");
                BigDecimal eAdjustamount = detailEntry.getBigDecimal("e_adjustamount");
                // 按金额且源单为ap_busbill
                if (isbasedonamt && "ap_busbill".equals(srcMainTypeName)) {
                    // 单价折扣且含税单价不为0时，转为折扣比例
                    if ("PERUNIT".equals(discountMode) && BigDecimal.ZERO.compareTo(detailEntry.getBigDecimal("pricetax")) != 0) {
                        // Applies only to ap_busbill sources paid by amount. A per-unit discount
                        // becomes a percentage so the calculators work from totals.
                        discountMode = "PERCENT";
                        // 折扣方式
                        detailEntry.set("discountmode", discountMode);
                        // 折扣比例：含税时=单位折扣*100/含税单价，不含税时=折扣额*100/含税单价
                        if (includeTax) {
                            // For example, a unit discount of 5 with a tax price of 50 gives 5 *
                            // 100 / 50 = 10.0000 percent.
                            discountRate = discountRate.multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("pricetax"), 4, RoundingMode.HALF_UP);
                        } else {
                            // 折扣金额
                            discountRate = detailEntry.getBigDecimal("discountamount").multiply(new BigDecimal(100)).divide(detailEntry.getBigDecimal("pricetax"), 4, RoundingMode.HALF_UP);
                        }
                        // 折扣比例为负数时取正数
                        if (BigDecimal.ZERO.compareTo(discountRate) > 0) {
                            // A negative rate is flipped, so -10 becomes 10.
                            discountRate = discountRate.negate();
                        }
                        detailEntry.set("discountrate", discountRate);
                    }
                    // Paying by amount, the tax-included case works from the entry's price-tax
                    // total, while the tax-excluded case works from e_amount.
                    if (includeTax) {
                        // 折扣额
                        if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                            // 按折扣总额，折扣额=数量*折扣率
                            if ("true".equals(noRecalculate)) {
                                // For not-recalculated entries, a discount amount mapped by the
                                // rule is kept as it came in.
                                if (!ruleIsSettingMap.getOrDefault("discountamount", false)) {
                                    // For example, a rate of 2 and a quantity of 3 give 6, scaled
                                    // to the currency precision.
                                    detailEntry.set("discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                                }
                            } else {
                                detailEntry.set("discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                            }
                        }
                        BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");
                        BigDecimal e_pricetaxtotal = detailEntry.getBigDecimal("e_pricetaxtotal");
                        // 按价税合计
                        calculator = new PriceTaxTotalCalculator(qty, e_pricetaxtotal, taxRate, discountMode, discountRate, precision,
                                eAdjustamount, includeTax, discountAmt);
                    } else {
                        // 折扣额
                        if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                            // 按折扣总额，折扣额=数量*折扣率*(1+税率)
                            if ("true".equals(noRecalculate)) {
                                if (!ruleIsSettingMap.getOrDefault("discountamount", false)) {
                                    // Tax-excluded entries gross up by the tax rate. For example,
                                    // a rate of 2, a quantity of 3 and 13 percent tax give 2 * 3 *
                                    // 1.13 = 6.78.
                                    detailEntry.set("discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(
                                                    taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP));
                                }
                            } else {
                                detailEntry.set("discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(
                                                taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP));
                            }
                        }

                        // Read after the optional write, so the calculator sees either the
                        // computed or the mapped discount amount.
                        BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");
                        BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");
                        // 按金额
                        calculator = new PriceTotalCalculator(qty, e_amount, taxRate, discountMode, discountRate, precision,
                                eAdjustamount, discountAmt);
                    }
                } else if (includeTax) {
                    // 含税
                    if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                        // 按折扣总额，折扣额=数量*折扣率
                        if ("true".equals(noRecalculate)) {
                            // Same rule-respecting write as above, here for entries not paid by
                            // amount from ap_busbill.
                            if (!ruleIsSettingMap.getOrDefault("discountamount", false)) {
                                detailEntry.set("discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                            }
                        } else {
                            detailEntry.set("discountamount", discountRate.multiply(qty).setScale(precision, RoundingMode.HALF_UP));
                        }
                    }
                    // Read back so the calculator gets whatever value now stands on the entry.
                    BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");

                    // Price-total mode works from the entry's price-tax total; otherwise it works
                    // from the tax-included unit price.
                    if (isPriceTotal) {
                        BigDecimal entryPriceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
                        // 按价税合计
                        calculator = new PriceTaxTotalCalculator(qty, entryPriceTaxTotal, taxRate, discountMode, discountRate, precision,
                                eAdjustamount, discountAmt);
                    } else {
                        // 按含税单价
                        BigDecimal taxUnitPrice = detailEntry.getBigDecimal("pricetax");
                        calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,
                                precision, eAdjustamount, discountAmt);
                    }
                } else {
                    // 未含税
                    if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                        // 按折扣总额，折扣额=数量*折扣率*(1+税率)
                        if ("true".equals(noRecalculate)) {
                            // Tax-excluded discount total for entries not paid by amount, grossed
                            // up by the tax rate as above.
                            if (!ruleIsSettingMap.getOrDefault("discountamount", false)) {
                                detailEntry.set("discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(
                                                taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP));
                            }
                        } else {
                            detailEntry.set("discountamount", discountRate.multiply(qty).multiply(BigDecimal.ONE.add(
                                            taxRate.divide(BigDecimal.valueOf(100)))).setScale(precision, RoundingMode.HALF_UP));
                        }

                    }
                    BigDecimal discountAmt = detailEntry.getBigDecimal("discountamount");

                    // Price-total mode works from the tax-excluded amount; otherwise it works from
                    // the tax-excluded unit price.
                    if (isPriceTotal) {
                        BigDecimal entryAmount = detailEntry.getBigDecimal("e_amount");
                        // 按金额
                        calculator = new PriceTotalCalculator(qty, entryAmount, taxRate, discountMode, discountRate, precision,
                                eAdjustamount, discountAmt);
                    } else {
                        // 按无税单价
                        BigDecimal unitPrice = detailEntry.getBigDecimal("price");
                        calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision,
                                eAdjustamount, discountAmt);
                    }
                }

                // Wraps the chosen calculator so one calculate call yields both the original and
                // the base-currency values, using the rate, base precision and quotation.
                PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangeRate, basePrecision, quotation);
                localCalculator.calculate();

                // For not-recalculated entries, each of the fourteen fields is written only when
                // the rule does not map it, so values carried from the source survive.
                if ("true".equals(noRecalculate)) {
                    if (!ruleIsSettingMap.getOrDefault("price", false)) {
                        detailEntry.set("price", localCalculator.getUnitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("pricetax", false)) {
                        detailEntry.set("pricetax", localCalculator.getTaxunitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("actprice", false)) {
                        detailEntry.set("actprice", localCalculator.getActunitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("actpricetax", false)) {
                        detailEntry.set("actpricetax", localCalculator.getActtaxunitprice());
                    }
                    if (!ruleIsSettingMap.getOrDefault("discountamount", false)) {
                        detailEntry.set("discountamount", localCalculator.getDiscountamount());
                    }
                    if (!ruleIsSettingMap.getOrDefault("discountlocalamt", false)) {
                        detailEntry.set("discountlocalamt", localCalculator.getDiscountamountlocal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_amount", false)) {
                        detailEntry.set("e_amount", localCalculator.getAmount());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_amountbase", false)) {
                        detailEntry.set("e_amountbase", localCalculator.getAmountlocal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_tax", false)) {
                        detailEntry.set("e_tax", localCalculator.getTax());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_taxlocalamt", false)) {
                        detailEntry.set("e_taxlocalamt", localCalculator.getTaxlocal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_pricetaxtotal", false)) {
                        detailEntry.set("e_pricetaxtotal", localCalculator.getPricetaxtotal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_pricetaxtotalbase", false)) {
                        detailEntry.set("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_adjustamount", false)) {
                        detailEntry.set("e_adjustamount", localCalculator.getAdjustamt());
                    }
                    if (!ruleIsSettingMap.getOrDefault("e_adjustlocalamt", false)) {
                        detailEntry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());
                    }
                } else {
                    // Recalculated entries have all fourteen fields overwritten with the
                    // calculator's results.
                    detailEntry.set("price", localCalculator.getUnitprice());
                    detailEntry.set("pricetax", localCalculator.getTaxunitprice());
                    detailEntry.set("actprice", localCalculator.getActunitprice());
                    detailEntry.set("actpricetax", localCalculator.getActtaxunitprice());
                    detailEntry.set("discountamount", localCalculator.getDiscountamount());
                    detailEntry.set("discountlocalamt", localCalculator.getDiscountamountlocal());
                    detailEntry.set("e_amount", localCalculator.getAmount());
                    detailEntry.set("e_amountbase", localCalculator.getAmountlocal());
                    detailEntry.set("e_tax", localCalculator.getTax());
                    detailEntry.set("e_taxlocalamt", localCalculator.getTaxlocal());
                    detailEntry.set("e_pricetaxtotal", localCalculator.getPricetaxtotal());
                    detailEntry.set("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());
                    detailEntry.set("e_adjustamount", localCalculator.getAdjustamt());
                    detailEntry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());
                }
                // Gift lines have their amounts zeroed after the calculation, keeping their prices
                // and discounts.
                reSetPresentAmountField(detailEntry, isPresent);
            } else {
                // 按金额或按价税合计的赠品行：只计算本位币折扣额，金额字段清零
                BigDecimal e_discountamount = detailEntry.getBigDecimal("discountamount");
                // Only the local discount amount is derived here. For example, a discount of 10 at
                // rate 7 gives 70 with quotation "0", or 10 / 7 = 1.43 at precision 2 with
                // quotation "1".
                BigDecimal e_discountlocalamt = getLocalAmt(e_discountamount, quotation, exchangeRate, basePrecision);
                detailEntry.set("discountlocalamt", e_discountlocalamt);
                reSetPresentAmountField(detailEntry, isPresent);
            }

            // Runs for every entry, so the open amounts follow the final totals; for gift lines
            // these are zero.
            BigDecimal e_pricetaxtotal = detailEntry.getBigDecimal("e_pricetaxtotal");
            BigDecimal e_pricetaxtotalbase = detailEntry.getBigDecimal("e_pricetaxtotalbase");
            BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");
            detailEntry.set("unlockamt", e_pricetaxtotal);
            detailEntry.set("unsettleamt", e_pricetaxtotal);
            detailEntry.set("e_uninvoicedamt", e_pricetaxtotal);
            detailEntry.set("e_unverifyamount", e_amount);
            detailEntry.set("unsettleamtbase", e_pricetaxtotalbase);

            BigDecimal quantity = detailEntry.getBigDecimal("quantity");
            // A null quantity is treated as zero for the base quantity and unverified quantity.
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }
            BigDecimal covertRate = detailEntry.getBigDecimal("e_unitconvertrate");
            // A null or zero rate counts as missing and is computed below; an existing non-zero
            // rate is kept.
            boolean covertRateIsEmpty = covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0;

            DynamicObject material = detailEntry.getDynamicObject("material");
            DynamicObject measureUnit = detailEntry.getDynamicObject("measureunit");
            DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
            // With a material, a missing base unit comes from the material and a missing measure
            // unit defaults to the base unit before the rate is looked up. Without a material, the
            // rate is 1.
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    detailEntry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }
                if (covertRateIsEmpty) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
                            baseUnit.getLong("id"));
                }
            } else if (covertRateIsEmpty) {
                covertRate = BigDecimal.ONE;
            }
            // The rate is written back only when it was missing, so the rule's value is never
            // replaced.
            if (covertRateIsEmpty) {
                detailEntry.set("e_unitconvertrate", covertRate);
            }
            // 基本单位数量
            BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
            // The base quantity is derived only when it is empty or zero.
            if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
            }

            // The unverified quantity always starts at the full quantity, and its base quantity is
            // derived with the same rate and base unit.
            detailEntry.set("unverifyquantity", quantity);
            BigDecimal e_unverifybaseqty = detailEntry.getBigDecimal("e_unverifybaseqty");
            if (e_unverifybaseqty == null || e_unverifybaseqty.compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("e_unverifybaseqty",
                        InitConvertHelper.getBaseunitqty(
                                detailEntry.getBigDecimal("unverifyquantity"),
                                covertRate, baseUnit));
            }
        }
    }

    /**
     * 赠品行的金额字段置为0
     *
     * @param detailEntry 分录
     * @param isPresent   是否赠品行
     */
    private void reSetPresentAmountField(DynamicObject detailEntry, boolean isPresent) {
        // Also zeroes the open amounts. Within calculateDetailEntry they are then set again from
        // the zeroed totals, so they stay zero.
        if (isPresent) {
            // 实际不含税单价
            detailEntry.set("actprice", BigDecimal.ZERO);
            // 实际含税单价
            detailEntry.set("actpricetax", BigDecimal.ZERO);
            // 原币不含税金额
            detailEntry.set("e_amount", BigDecimal.ZERO);
            // 本位币不含税金额
            detailEntry.set("e_amountbase", BigDecimal.ZERO);
            // 原币税额
            detailEntry.set("e_tax", BigDecimal.ZERO);
            // 本位币税额
            detailEntry.set("e_taxlocalamt", BigDecimal.ZERO);
            // 原币价税合计
            detailEntry.set("e_pricetaxtotal", BigDecimal.ZERO);
            // 本位币价税合计
            detailEntry.set("e_pricetaxtotalbase", BigDecimal.ZERO);
            // 调整金额
            detailEntry.set("e_adjustamount", BigDecimal.ZERO);
            // 调整金额本位币
            detailEntry.set("e_adjustlocalamt", BigDecimal.ZERO);

            detailEntry.set("unlockamt", BigDecimal.ZERO);
            detailEntry.set("unsettleamt", BigDecimal.ZERO);
            detailEntry.set("e_uninvoicedamt", BigDecimal.ZERO);
            detailEntry.set("e_unverifyamount", BigDecimal.ZERO);
            detailEntry.set("unsettleamtbase", BigDecimal.ZERO);
        }
    }

    /**
     * Fills empty deductible rates. For example, a farm-product material with a 9 percent rate
     * gets 9, while any other entry gets its own tax rate such as 13.
     */
    private void farmDeductibleRate(DynamicObject finApBill) {
        DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailEntry : detailEntries) {
            // 抵扣率已录入
            BigDecimal deductibleRate = detailEntry.getBigDecimal("deductiblerate");
            // A non-zero rate already on the entry is kept as it is.
            if (deductibleRate != null && deductibleRate.compareTo(BigDecimal.ZERO) != 0) {
                continue;
            }
            // 农副产品物料取物料的抵扣率，否则取分录税率
            long materialId = detailEntry.getLong("material.id");
            // Entries without a material never take a farm rate and fall through to the tax rate.
            if (materialId != 0L) {
                deductibleRate = farmRateMap.get(materialId);
            } else {
                deductibleRate = null;
            }
            if (deductibleRate != null) {
                detailEntry.set("deductiblerate", deductibleRate);
            } else {
                detailEntry.set("deductiblerate", detailEntry.getBigDecimal("taxrate"));
            }
        }
    }

    /**
     * 获取是否勾选【源单生成单据后保存单据】
     *
     * @param dynamicObject 应付单数据包
     * @return 是否勾选【源单生成单据后保存单据】
     */
    private boolean isPushAndSave(DynamicObject dynamicObject) {
        // Decided by the conversion rule for the given bill. The answer picks between the cached
        // entry list and the bill's own collection in several steps.
        return BOTPHelper.isPushAndSave(this.getRule(), dynamicObject);
    }

    /**
     * 计算本位币金额。
     *
     * @param amount   原币金额
     * @param quotation    报价方式
     * @param exchangeRate 汇率
     * @param precision    本币精度
     * @return 本币金额
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchangeRate, int precision) {
        // Quotation "1" divides by the rate; any other value multiplies. For example, 100 at rate
        // 7.2 gives 13.89 by division at precision 2, or 720.00 by multiplication.
        if ("1".equals(quotation)) {
            return amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
    }
}
