/*
 * Configures the shared PlanSplitService for payables. Each constructor passes its arguments to
 * the superclass and then calls initParams, which sets the field names the superclass reads: the
 * detail collection, amount fields, payment-condition field and core-bill fields. Purchase orders
 * ("pm_purorderbill") are the core bill type value.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算拆分后付款计划的服务（针对采购应付）
 *
 */
public class ApPlanSplitService extends PlanSplitService {

    /**
     * 构造函数
     *
     * @param finBill 应收应付单
     * @param scheme  方案配置
     */
    public ApPlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        super(finBill, scheme);
        initParams();
    }

    /**
     * 构造函数
     *
     * @param finBill       应收应付单
     * @param detailEntries 应收应付单分录数组
     * @param scheme        方案配置
     */
    public ApPlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        super(finBill, detailEntries, scheme);
        initParams();
    }

    /**
     * 构造函数
     *
     * @param finBill    应收应付单
     * @param dimensions 拆分维度
     */
    public ApPlanSplitService(DynamicObject finBill, List<String> dimensions) {
        // Takes split dimension names directly instead of a scheme object.
        super(finBill, dimensions);
        initParams();
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        // "detailentry" is also the collection ApPlanSplitAndBuilder.splitAndBuild writes
        // split-dimension ids back into.
        detailEntryName = "detailentry";
        detailPriceTaxTotalName = "e_pricetaxtotal";
        detailPriceTaxTotalLocalName = "e_pricetaxtotalbase";
        priceTaxTotalName = "pricetaxtotal";
        priceTaxTotalLocalName = "pricetaxtotalbase";
        paycondName = "paycond";
        // These core-bill names are the same detail keys ApPlanSplitAndBuilder looks up in each
        // group's dimension map.
        detailCoreBillTypeName = "corebilltype";
        detailCoreBillTypeValue = "pm_purorderbill";
        detailCoreBillNo = "corebillno";
        detailCoreBillId = "corebillid";
        detailConBillNumber = "e_conbillnumber";
    }
}
