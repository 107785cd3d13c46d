/*
 * Prepares the liquidation bills pushed down from receipt and payment bills: it filters which
 * source rows may be pushed, then fills each target row's local-currency clearing amount and the
 * bill-level totals. Before conversion, beforeBuildRowCondition narrows the source rows by status,
 * settlement organisation and a partial-payment flag. Its exact conditions depend on the source
 * bill type. After conversion, afterConvert groups bills by organisation and converts each row's
 * unsettled amount with the bill's exchange rate. For four source types it checks per-source-bill
 * totals against the organisation's clearing range. The entriesCache field ties afterConvert,
 * checkClearAmtRange and setHeadAmtValue together, so their call order matters.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 收付款单下推清理单插件，计算清理本位币金额并校验清理范围
 */
public class LqdLocAmtConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(LqdLocAmtConvertPlugin.class);
    /**
     * Filled by initVariable before the other events run; isAp and the history query in
     * afterConvert both depend on it being set.
     */
    private String targetEntityNumber;
    /**
     * Keyed by target bill id, and only filled for bills where BOTPHelper.isPushAndSave is true.
     * Each later afterConvert call with the same id appends its rows, so checks and head totals
     * for that id cover every row gathered so far in this plugin instance.
     */
    private final  Map<Long, List<DynamicObject>> entriesCache = new HashMap<>(1);

    @Override
    public void initVariable(InitVariableEventArgs e) {
        // Caches the target entity name so later events need not look it up again; isAp would fail
        // if this had not run first.
        targetEntityNumber = this.getTgtMainType().getName();
    }


    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        // The extend name, not the display name, selects the filter branch below; source types
        // other than the four listed leave the row condition unchanged.
        BillEntityType srcMainType = this.getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();

        if("cas_recbill".equals(srcMainTypeName)) {
            // An orgId conversion variable, when present, adds a settlement-organisation
            // condition. The same restriction is set twice: as a text expression with orgId
            // concatenated in, and as a QFilter with orgId passed as a value.
            Map<String, String> variablesMap =   this.getOption().getVariables();
            String orgId = variablesMap.get("orgId");
            if(!ObjectUtils.isEmpty(orgId)) {
                e.setCustFilterExpression("billstatus ='D' and entry.e_settleorg = " + orgId + " and entry.e_receivingtype.ispartreceivable = true");
                QFilter cusFilter = new QFilter("entry.e_settleorg","=",orgId);
                cusFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
                cusFilter.and(new QFilter("billstatus", "=", "D"));
                e.getCustQFilters().add(cusFilter);
            }else {
                e.setCustFilterExpression("billstatus ='D' and entry.e_receivingtype.ispartreceivable = true");
                QFilter cusFilter = new QFilter("billstatus", "=", "D");
                cusFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
                e.getCustQFilters().add(cusFilter);
            }
        }

        // Payment bills accept three status codes and use the entry field settleorg, whereas
        // receipt bills accept one status and use e_settleorg; keep the expression string and
        // QFilter in step when changing either.
        if("cas_paybill".equals(srcMainTypeName)) {
            Map<String, String> variablesMap =   this.getOption().getVariables();
            String orgId = variablesMap.get("orgId");
            if(!ObjectUtils.isEmpty(orgId)) {
                e.setCustFilterExpression("billstatus in ('D','F','I') and entry.settleorg = " + orgId + " and entry.e_paymenttype.ispartpayment = true");
                QFilter cusFilter = new QFilter("entry.settleorg","=",orgId);
                cusFilter.and(new QFilter("billstatus", "in", new String[]{"D","F","I"}));
                cusFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
                e.getCustQFilters().add(cusFilter);
            }else {
                e.setCustFilterExpression("billstatus in ('D','F','I') and entry.e_paymenttype.ispartpayment = true");
                QFilter cusFilter = new QFilter("billstatus", "in", new String[]{"D","F","I"});
                cusFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
                e.getCustQFilters().add(cusFilter);
            }
        }

        // AR and AP source bills are filtered only on status and a head-level type flag, with no
        // organisation condition.
        if("ar_receivedbill".equals(srcMainTypeName)) {
            e.setCustFilterExpression("billstatus ='C' and rectype.ispartreceivable = true");
            QFilter cusFilter = new QFilter("billstatus", "=", "C");
            cusFilter.and(new QFilter("rectype.ispartreceivable", "=", Boolean.TRUE));
            e.getCustQFilters().add(cusFilter);
        }

        if("ap_paidbill".equals(srcMainTypeName)) {
            e.setCustFilterExpression("billstatus ='C' and paymenttype.ispartpayment = true");
            QFilter cusFilter = new QFilter("billstatus", "=", "C");
            cusFilter.and(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
            e.getCustQFilters().add(cusFilter);
        }

    }

    /**
     * Runs after the target bills are built. It converts row amounts and caches rows first, then
     * checks clearing ranges per bill, and finally sets the head totals in a second pass over all
     * bills.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 源单类型
        BillEntityType srcMainType = this.getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(targetEntityNumber);
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);

        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }

        // Source ids are taken from every bill, including bills skipped below for lacking an
        // organisation, so the history query sees all referenced source bills.
        Set<Long> srcBillIds = new HashSet<>(extendEntites.length);

        Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);

        for (DynamicObject bill : entities) {
            Long orgId = bill.getLong("org.id");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                srcBillIds.add(entry.getLong("sourcebillid"));
            }
            // A null or zero organisation id leaves the bill out of billByOrgId, so no clearing
            // range is loaded for it.
            if (ObjectUtils.isEmpty(orgId) || orgId == 0L) {
                continue;
            }
            List<DynamicObject> bills =
                billByOrgId.computeIfAbsent(orgId, (key) -> new ArrayList<>(64));
            bills.add(bill);
        }

        boolean needCheckClearAmtRange = isNeedCheckClearAmtRange(srcMainTypeName);
        // 校验未结算金额是否超过系统参数范围--应收付款清理单未结算金额合计;
        Map<Long, Tuple<BigDecimal, BigDecimal>> clearAmtRangeOrgMap = new HashMap<>(billByOrgId.size());
        Map<String,BigDecimal> clearAmtTotalBySrcBillNoHistory = new HashMap<>(8);
        // The history query reads existing target bills that reference the same source ids,
        // excluding status D, and sums their unsettled amounts per source bill number. Example:
        // two earlier rows of 300 and 200 for one source number give a history of 500.
        if(needCheckClearAmtRange) {
            clearAmtRangeOrgMap = this.getclearAmtRangeOrgMap(new ArrayList<>(billByOrgId.keySet()));
            QFilter sourceBillFilter = new QFilter("entryentity.sourcebillid","in",srcBillIds);
            QFilter billStatusFilter = new QFilter("billstatus","!=","D");
            DataSet apDataSet = QueryServiceHelper.queryDataSet("query-liquidation", targetEntityNumber,
                    "entryentity.unsettleamt,entryentity.sourcebillno", new QFilter[]{sourceBillFilter,billStatusFilter}, "");
            for(Row row:apDataSet) {
                String sourceBillNo = row.getString("entryentity.sourcebillno");
                BigDecimal clearAmt = row.getBigDecimal("entryentity.unsettleamt");
                BigDecimal clearAmtTotal =  clearAmtTotalBySrcBillNoHistory.get(sourceBillNo);
                // The first amount seen for a source number starts its total; later rows are added
                // to it.
                if(ObjectUtils.isEmpty(clearAmtTotal)) {
                    clearAmtTotalBySrcBillNoHistory.put(sourceBillNo,clearAmt);
                    continue;
                }
                clearAmtTotalBySrcBillNoHistory.put(sourceBillNo, clearAmtTotal.add(clearAmt));
            }
        }

        String initEntityNumber = this.isAp()?"ap_init":"ar_init";
        new InitConvertHelper(initEntityNumber, this.getRule(), billByOrgId);

        for (DynamicObject liquidationBill : entities) {
            DynamicObject org = liquidationBill.getDynamicObject("org");

            // A missing organisation aborts the whole conversion with an exception, not just this
            // bill.
            if (ObjectUtils.isEmpty(org)) {
                String message =
                        ResManager.loadKDString("该结算组织没有生成清理单的权限。", "LqdLocAmtConvertPlugin_0", "bos-ext-fi", new Object[0]);
                ErrorCode ORG_NOTHAVE_LIQUIDATEPERMISSION = new ErrorCode("ORG_NOTHAVE_LIQUIDATEPERMISSION",message);
                throw new KDBizException(ORG_NOTHAVE_LIQUIDATEPERMISSION, new Object[0]);
            }

            // The base currency's amount precision sets the scale of every converted row amount on
            // this bill.
            DynamicObject bascur = liquidationBill.getDynamicObject("basecurrency");
            int baseprecision = bascur.getInt("amtprecision");
            BigDecimal exchangeRate = liquidationBill.getBigDecimal("exchangerate");
            String quotation = liquidationBill.getString("quotation");

            // A zero rate with quotation "1" would make the division below fail, so the bill falls
            // back to the multiply branch and each local amount becomes zero at base precision.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
                quotation = "0";
            }

            DynamicObjectCollection entry = liquidationBill.getDynamicObjectCollection("entryentity");

            for (DynamicObject row : entry) {
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject expenseitem = row.getDynamicObject("expenseitem");

                // Material wins when both are set; when neither is set, itemtype and item keep
                // whatever the conversion gave them.
                if (material != null) {
                    row.set("itemtype", "bd_material");
                    row.set("item", material);
                } else if (expenseitem != null) {
                    row.set("itemtype", "er_expenseitemedit");
                    row.set("item", expenseitem);
                }

                BigDecimal unsettleamt = row.getBigDecimal("unsettleamt");
                BigDecimal e_lqdlocalamt = BigDecimal.ZERO;

                // 间接价
                if ("1".equals(quotation)) {
                    // Example: unsettled 100, rate 7, precision 2 gives 100 / 7 = 14.29 with
                    // HALF_UP; the multiply branch below would give 700.00.
                    e_lqdlocalamt =
                            unsettleamt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP);
                } else {
                    // 直接价
                    e_lqdlocalamt = unsettleamt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
                }
                row.set("e_lqdlocalamt", e_lqdlocalamt);
            }

            // Cached rows already carry e_lqdlocalamt because the loop above ran first.
            if (BOTPHelper.isPushAndSave(this.getRule(), liquidationBill)) {
                List<DynamicObject> entries = entriesCache.get(liquidationBill.getLong("id"));

                if (entries == null) {
                    List<DynamicObject> liquidateEntries = new ArrayList<>(8);
                    liquidateEntries.addAll(liquidationBill.getDynamicObjectCollection("entryentity"));
                    entriesCache.put(liquidationBill.getLong("id"), liquidateEntries);
                }else {
                    entries.addAll(liquidationBill.getDynamicObjectCollection("entryentity"));
                }
            }

            // Runs after the cache update so that the check sees this bill's rows together with
            // any rows cached earlier under the same id.
            if(needCheckClearAmtRange) {
                this.checkClearAmtRange(clearAmtRangeOrgMap,liquidationBill,org,clearAmtTotalBySrcBillNoHistory);
            }

        }

        // Totals are set in a separate pass after every bill has been converted and checked; an
        // exception in the check leaves no head totals set.
        for (DynamicObject liquidationBill : entities) {
            this.setHeadAmtValue(liquidationBill);
        }

    }
    /**
     * @description ：校验未结算金额是否超过系统参数范围--应收付款清理单未结算金额合计;<br/>
     */
    private void checkClearAmtRange(Map<Long, Tuple<BigDecimal, BigDecimal>> clearRangeAmtOrgMap,
                                DynamicObject liquidationBill, DynamicObject org, Map<String,BigDecimal> clearAmtTotalBySrcBillNoHistory){
        // Sums this bill's unsettled amounts per source bill number. Rows come from entriesCache
        // when isPushAndSave holds, otherwise from the bill's own entry collection.
        Map<String,BigDecimal> clearAmtTotalBySrcBillNo = new HashMap<>(8);
        List<DynamicObject> entries;
        if(BOTPHelper.isPushAndSave(this.getRule(), liquidationBill)) {
            entries = entriesCache.get(liquidationBill.getLong("id"));
        }else {
            entries = liquidationBill.getDynamicObjectCollection("entryentity");
        }
        Long orgId = org.getLong("id");
        Tuple<BigDecimal, BigDecimal> clearRangeAmt = clearRangeAmtOrgMap.get(orgId);
        // item1 is the lower bound and item2 the upper, matching the order in
        // getclearAmtRangeOrgMap; both bounds are inclusive.
        BigDecimal clearAmtDownRange = clearRangeAmt.item1;
        BigDecimal clearAmtUpRange = clearRangeAmt.item2;
        for(DynamicObject entry:entries) {
            String sourceBillNo = entry.getString("sourcebillno");
            BigDecimal clearAmtTotal = clearAmtTotalBySrcBillNo.get(sourceBillNo);
            if(ObjectUtils.isEmpty(clearAmtTotal)) {
                clearAmtTotalBySrcBillNo.put(sourceBillNo,entry.getBigDecimal("unsettleamt"));
                continue;
            }
            clearAmtTotalBySrcBillNo.put(sourceBillNo, clearAmtTotal.add(entry.getBigDecimal("unsettleamt")));
        }
        // The first pass checks only the amounts on this bill. The first source number out of
        // range throws, so the remaining numbers are not checked.
        for(Map.Entry<String,BigDecimal> entry : clearAmtTotalBySrcBillNo.entrySet()) {
            String sourceBillNo = entry.getKey();
            BigDecimal clearAmtTotal = entry.getValue();

            if(clearAmtTotal.compareTo(clearAmtUpRange)<=0 &&
                    clearAmtTotal.compareTo(clearAmtDownRange) >=0) {
                continue;
            }
            BillEntityType srcMainType = this.getSrcMainType();
            String displayName = srcMainType.getDisplayName().getLocaleValue();

            if(this.isAp()) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数-应付-付款清理范围。", "LqdLocAmtConvertPlugin_1", "bos-ext-fi", new Object[0]),displayName,sourceBillNo));
            }else {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数-应收-收款清理范围。", "LqdLocAmtConvertPlugin_2", "bos-ext-fi", new Object[0]),displayName,sourceBillNo));
            }
        }
        // The second pass adds the history from earlier target bills. Example: range 0 to 1000,
        // current 300 and history 800 give 1100, which fails here even though 300 passed the first
        // pass.
        for(Map.Entry<String,BigDecimal> entry : clearAmtTotalBySrcBillNo.entrySet()) {
            String srcBillNo = entry.getKey();
            BigDecimal clearAmtTotal = entry.getValue().add(
                clearAmtTotalBySrcBillNoHistory.getOrDefault(srcBillNo, BigDecimal.ZERO)
            );

            if(clearAmtTotal.compareTo(clearAmtUpRange)<=0 &&
                clearAmtTotal.compareTo(clearAmtDownRange) >=0) {
                continue;
            }
            BillEntityType srcMainType = this.getSrcMainType();
            String displayName = srcMainType.getDisplayName().getLocaleValue();

            if(this.isAp()) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额+单据已关联未清项清理单的清理金额合计，不在清理范围内，如需继续清理，请修改系统参数-应付-付款清理范围。",
                    "LqdLocAmtConvertPlugin_3", "bos-ext-fi", new Object[0]),displayName,srcBillNo));
            }else {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额+单据已关联未清项清理单的清理金额合计，不在清理范围内，如需继续清理，请修改系统参数-应收-收款清理范围。",
                    "LqdLocAmtConvertPlugin_4", "bos-ext-fi", new Object[0]),displayName,srcBillNo));
            }
        }

    }

    /**
     * Decides AP versus AR only by whether the target entity name contains "ap_"; it selects both
     * the parameter set and the error wording.
     */
    public boolean isAp() {
        // 下游为应付单据时为true;
        if(targetEntityNumber.contains("ap_")) {
            return true;
        }
        return false;

    }

    /**
     * @description ：是否需要校验未结算金额范围;<br/>
     */
    private boolean isNeedCheckClearAmtRange(String srcMainTypeName) {
        // Returns true for the same four source types that beforeBuildRowCondition filters; any
        // other source skips the range check and the history query.
        if(!("cas_paybill".equals(srcMainTypeName)||"ap_paidbill".equals(srcMainTypeName)||"cas_recbill".equals(srcMainTypeName)||"ar_receivedbill".equals(srcMainTypeName))) {
            return false;
        }

        return true;
    }


    /**
     * @description ：按组织获取系统参数中的清理范围（下限、上限）<br/>
     */
    private Map<Long, Tuple<BigDecimal, BigDecimal>> getclearAmtRangeOrgMap(List<Long> orgIds) {

        // For each organisation, reads the upper and lower clearing bounds from two system
        // parameters and pairs them as a (lower, upper) tuple. AP and AR use different parameter
        // keys and flag values.
        Map<Long, Tuple<BigDecimal, BigDecimal>> clearAmtRangeOrgMap = new HashMap<>(orgIds.size());

        Map<Long, Object> clearAmtUpRangeOrgMap;
        Map<Long, Object> clearAmtDownRangeOrgMap;
        if (this.isAp()) {
            clearAmtUpRangeOrgMap = SystemParameterHelper.batchGetAppParameter(false, orgIds, "ap_036");
            clearAmtDownRangeOrgMap = SystemParameterHelper.batchGetAppParameter(false, orgIds, "ap_037");
        } else {
            clearAmtUpRangeOrgMap = SystemParameterHelper.batchGetAppParameter(true, orgIds, "ar_033");
            clearAmtDownRangeOrgMap = SystemParameterHelper.batchGetAppParameter(true, orgIds, "ar_037");
        }
        for (Long orgId : orgIds) {
            // Parameter values are turned into BigDecimal through their string form, so each
            // organisation needs a value present for both keys.
            BigDecimal clearAmtDownRange = new BigDecimal(clearAmtDownRangeOrgMap.get(orgId).toString());
            BigDecimal clearAmtUpRange = new BigDecimal(clearAmtUpRangeOrgMap.get(orgId).toString());
            clearAmtRangeOrgMap.put(orgId,Tuple.create(clearAmtDownRange,clearAmtUpRange));
        }

        return clearAmtRangeOrgMap;
    }


    /**
     * Sets the head clearing amount and local amount as sums over the same rows the range check
     * used. For a cached id that means all rows gathered under that id, not just this bill's own
     * rows.
     */
    private void setHeadAmtValue(DynamicObject liquidationBill) {
        logger.info("LqdLocAmtConvertPlugin.setHeadAmtValue start");
        BigDecimal liquidationAmt = BigDecimal.ZERO;
        BigDecimal liquidationlLocalAmt = BigDecimal.ZERO;

        List<DynamicObject> entries;
        if(BOTPHelper.isPushAndSave(this.getRule(), liquidationBill)) {
            entries = entriesCache.get(liquidationBill.getLong("id"));
        }else {
            entries = liquidationBill.getDynamicObjectCollection("entryentity");
        }

        for(DynamicObject entry:entries) {
            liquidationAmt = liquidationAmt.add(entry.getBigDecimal("unsettleamt"));
            liquidationlLocalAmt = liquidationlLocalAmt.add(entry.getBigDecimal("e_lqdlocalamt"));
        }

        liquidationBill.set("liquidationamt", liquidationAmt);
        liquidationBill.set("liquidationlocalamt", liquidationlLocalAmt);
        logger.info("LqdLocAmtConvertPlugin.setHeadAmtValue end");

    }
}
