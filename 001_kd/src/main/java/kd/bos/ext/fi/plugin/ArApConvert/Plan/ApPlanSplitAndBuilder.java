/*
 * Builds the plan entries ("planentity") of a payable bill from the rows returned by
 * ApPlanSplitService. Both public methods first decide which detail-entry dimension fields get
 * copied onto plan rows. That choice depends on the org plan-settle parameter, the material-split
 * switch, the core-bill switch and the match scheme. Each method then runs the split service,
 * clears the plan entries and adds one new entry per PlanRowData, carrying its amounts, due date,
 * rate and split-dimension id. splitAndBuild writes each detail row's split-dimension id back into
 * "detailentry" itself, while splitAndBuildByPushAndSave returns that map for the caller to apply.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;

/**
 * 付款计划拆分及构建
 *
 */
public class ApPlanSplitAndBuilder {

    /**
     * 方案拆分并构建付款计划
     *
     * @param finBill     应收应付单
     * @param matchScheme 核销指令拆分维度对应方案
     */
    public static void splitAndBuild(DynamicObject finBill, DynamicObject matchScheme) {
        String entityName = finBill.getDataEntityType().getName();
        // The second argument is true only when the bill entity is "ar_finarbill", so for any
        // other entity the payable side of the setting is read.
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"), "ar_finarbill".equals(entityName));

        //是否允许物料必须拆分付款计划行
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();

        // Keys are detail field names as they appear in each group's dimension map; values are the
        // plan-entry fields they are copied into. The map stays empty when no switch or scheme
        // adds to it.
        Map<String, String> dimensionMappings = new HashMap<>(8);
        if (!isPlanSettle) {  //组织参数中未启用 付款计划&核销
            if (allowMaterialSplitPlanEntry) {
                if (PlanSplitServiceHelper.isSplitByCoreBill()) {  //系统开关启用按源单拆分
                    dimensionMappings.put("corebilltype", "plancorebilltype");
                    dimensionMappings.put("corebillno", "plancorebillno");
                    dimensionMappings.put("corebillid", "plancorebillid");
                    dimensionMappings.put("e_conbillnumber", "plancontract");
                }
                if (matchScheme != null) {
                    // putAll runs after the core-bill entries, so a scheme mapping for the same
                    // detail key, e.g. "corebillno", replaces the "plancorebillno" target.
                    dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                }
            } else {
                // With plan settlement off and material splitting not allowed, the bill's scheme
                // is cleared and the split service receives a null scheme, so the plan rows get no
                // dimension fields.
                finBill.set("splitscheme", null);
                matchScheme = null;
            }
        } else {  //在组织参数中启用了 付款计划&核销
            // When plan settlement is on, the material-split switch is not consulted and the
            // scheme is always kept.
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {  //系统开关启用按源单拆分
                dimensionMappings.put("corebilltype", "plancorebilltype");
                dimensionMappings.put("corebillno", "plancorebillno");
                dimensionMappings.put("corebillid", "plancorebillid");
                dimensionMappings.put("e_conbillnumber", "plancontract");
            }
            if (matchScheme != null) {
                dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
            }
        }
        //构建拆分服务
        ApPlanSplitService splitService = new ApPlanSplitService(finBill, matchScheme);
        //拆分付款计划
        List<PlanRowData> planRowDatas = splitService.execute();
        // Clearing first makes the method rebuild the plan rows rather than append to rows left
        // from an earlier run.
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        planEntries.clear();
        DynamicObject settlementType = finBill.getDynamicObject("settlementtype");  //(基础资料)结算方式
        DynamicObjectType planEntryType = planEntries.getDynamicObjectType();
        for (int i = 0; i < planRowDatas.size(); ++i) {
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            Map<String, Object> dimensionMap = groupData.getDimensionMap();
            DynamicObject planEntry = new DynamicObject(planEntryType);
            // seq is 1-based: the third PlanRowData (i = 2) becomes seq 3.
            planEntry.set("seq", i + 1);

            for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                String detailKey = dimensionMapping.getKey();
                String planKey = dimensionMapping.getValue();
                // A detail key missing from the group's dimension map yields null, and that null
                // is written to the plan field.
                Object dimensionValue = dimensionMap.get(detailKey);
                planEntry.set(planKey, dimensionValue);
            }

            // The plan amount and both remaining amounts start equal, so a new row is fully
            // unlocked and unsettled: a group totalling 1000.00 puts 1000.00 in all three fields.
            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            planEntry.set("planpricetax", priceTaxTotal); //计划发生金额
            planEntry.set("unplanlockamt", priceTaxTotal);  //计划未锁定金额
            planEntry.set("unplansettleamt", priceTaxTotal);  //计划未核销金额

            // The local-currency total fills only the plan amount and the unsettled amount; there
            // is no local-currency locked amount.
            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            planEntry.set("planpricetaxloc", priceTaxTotalLocal);  //计划发生金额(本位币)
            planEntry.set("unplansettlelocamt", priceTaxTotalLocal);  //计划未核销金额(本位币)
            planEntry.set("planduedate", planRowData.getDueDate());
            // Every plan row shares the bill header's settlement type.
            planEntry.set("plansettletype", settlementType);
            // Every rebuilt row starts unfrozen, whatever state the cleared rows had.
            planEntry.set("e_freezestate", "unfreeze");  // 是否冻结
            planEntry.set("p_payrate", planRowData.getRate());
            planEntry.set("p_splitdimensionid", groupData.getSplitDimensionId());
            planEntries.add(planEntry);
        }
        // 回写分录行对应的拆分维度ID
        Map<Integer, Integer> detailEntryToSplitDimensionId = PlanRowData.convertDetailSplitDimension(planRowDatas);
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("detailentry");
        int detailEntrySize = detailEntries.size();
        for (int i = 0; i < detailEntrySize; i++) {
            DynamicObject detailEntry = detailEntries.get(i);
            // A row index absent from the map gives null, which clears that row's split-dimension
            // id.
            detailEntry.set("e_splitdimensionid", detailEntryToSplitDimensionId.get(i));
        }
    }

    /**
     * 推单并且应付单分录增加拆分id
     *
     * @param finBill       应收应付单
     * @param detailEntries 应收应付单分录数组
     * @param matchScheme   核销指令拆分维度对应方案
     * @return 分录行序号与拆分维度ID的对应关系
     */
    public static Map<Integer, Integer> splitAndBuildByPushAndSave(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject matchScheme) {
        // The dimension selection repeats splitAndBuild step for step; a rule change has to be
        // made in both methods, and also in ArPlanSplitAndBuilder, which maps "e_corebilltype" and
        // "e_corebillno" instead.
        String entityName = finBill.getDataEntityType().getName();
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"), "ar_finarbill".equals(entityName));

        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();

        Map<String, String> dimensionMappings = new HashMap<>(8);
        if (!isPlanSettle) {  //组织参数中未启用 付款计划&核销
            if (allowMaterialSplitPlanEntry) {
                if (PlanSplitServiceHelper.isSplitByCoreBill()) {  //系统开关启用按源单拆分
                    dimensionMappings.put("corebilltype", "plancorebilltype");
                    dimensionMappings.put("corebillno", "plancorebillno");
                    dimensionMappings.put("corebillid", "plancorebillid");
                    dimensionMappings.put("e_conbillnumber", "plancontract");
                }
                if (matchScheme != null) {
                    dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
                }
            } else {
                finBill.set("splitscheme", null);
                matchScheme = null;
            }
        } else {  //在组织参数中启用了 付款计划&核销
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {  //系统开关启用按源单拆分
                dimensionMappings.put("corebilltype", "plancorebilltype");
                dimensionMappings.put("corebillno", "plancorebillno");
                dimensionMappings.put("corebillid", "plancorebillid");
                dimensionMappings.put("e_conbillnumber", "plancontract");
            }
            if (matchScheme != null) {
                dimensionMappings.putAll(PlanSplitSchemeServiceHelper.getDimensionMapByScheme(matchScheme));
            }
        }
        //构建拆分服务
        ApPlanSplitService planSplitService = new ApPlanSplitService(finBill, detailEntries, matchScheme);
        //拆分付款计划
        List<PlanRowData> planRowDatas = planSplitService.execute();
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        // As in splitAndBuild, the bill's existing plan rows are replaced, even though the detail
        // rows are left untouched.
        planEntries.clear();
        DynamicObject settlementType = finBill.getDynamicObject("settlementtype");  //(基础资料)结算方式
        DynamicObjectType planEntryType = planEntries.getDynamicObjectType();
        for (int i = 0; i < planRowDatas.size(); ++i) {
            PlanRowData planRowData = planRowDatas.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            Map<String, Object> dimensionMap = groupData.getDimensionMap();
            DynamicObject planEntry = new DynamicObject(planEntryType);
            planEntry.set("seq", i + 1);

            for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                String detailKey = dimensionMapping.getKey();
                String planKey = dimensionMapping.getValue();
                Object dimensionValue = dimensionMap.get(detailKey);
                planEntry.set(planKey, dimensionValue);
            }

            BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
            planEntry.set("planpricetax", priceTaxTotal); //计划发生金额
            planEntry.set("unplanlockamt", priceTaxTotal);  //计划未锁定金额
            planEntry.set("unplansettleamt", priceTaxTotal);  //计划未核销金额

            BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            planEntry.set("planpricetaxloc", priceTaxTotalLocal);  //计划发生金额(本位币)
            planEntry.set("unplansettlelocamt", priceTaxTotalLocal);  //计划未核销金额(本位币)
            planEntry.set("planduedate", planRowData.getDueDate());
            planEntry.set("plansettletype", settlementType);
            planEntry.set("e_freezestate", "unfreeze");  // 是否冻结
            planEntry.set("p_payrate", planRowData.getRate());
            planEntry.set("p_splitdimensionid", groupData.getSplitDimensionId());
            planEntries.add(planEntry);
        }
        // 分录行对应的拆分维度ID
        Map<Integer, Integer> detailEntryToSplitDimensionId = PlanRowData.convertDetailSplitDimension(planRowDatas);

        // Nothing is written to detail rows here; the caller must apply these ids itself, keyed by
        // detail row index.
        return detailEntryToSplitDimensionId;
    }
}
