/*
 * Prepares payment-apply bills during a conversion. beforeBuildGroupMode has BOTPHelper check the
 * rule's grouping strategy. afterConvert fills account and bank fields on the entries through
 * AsstactConvertHelper, sums four entry amounts into header fields, and defaults a missing or zero
 * exchange rate to 1.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;

public class BillToPayApplyConvertPlugin extends AbstractConvertPlugIn {
    /**
     * 校验转换规则的归并策略
     */
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        BOTPHelper.checkGroupByModeStrategy(this.getRule());
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The entity key comes from the rule's target type, so the bills found are those of
        // whatever entity this conversion targets.
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        AsstactConvertHelper.setAccountBankField(billDataEntitys,"entry","e_asstacttype", "e_asstact", "e_assacct", "e_bebank");
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entry");
            BigDecimal applyAmount = BigDecimal.ZERO;
            BigDecimal approvalAmount = BigDecimal.ZERO;
            BigDecimal applySettleAmt = BigDecimal.ZERO;
            BigDecimal approvalSettleAmt = BigDecimal.ZERO;
            // Each entry amount is summed into its header counterpart: e_applyamount into
            // applyamount, e_appseleamount into appseleamount, e_approvedamt into approvalamount,
            // and e_approvedseleamt into aprseleamount.
            for (DynamicObject entry : entryEntity) {
                applyAmount = applyAmount.add(entry.getBigDecimal("e_applyamount"));
                applySettleAmt = applySettleAmt.add(entry.getBigDecimal("e_appseleamount"));
                approvalAmount = approvalAmount.add(entry.getBigDecimal("e_approvedamt"));
                approvalSettleAmt = approvalSettleAmt.add(entry.getBigDecimal("e_approvedseleamt"));
            }
            // 如果汇率为空或为0，则默认为1
            BigDecimal exchangeRate = targetBill.getBigDecimal("exchangeRate");
            if (ObjectUtils.isEmpty(exchangeRate) || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
                exchangeRate = BigDecimal.ONE;
            }
            // The rate is always written back. Example: a rate of 0 is stored as 1.
            targetBill.set("exchangeRate",exchangeRate);
            targetBill.set("applyamount", applyAmount);
            targetBill.set("appseleamount", applySettleAmt);
            targetBill.set("approvalamount", approvalAmount);
            targetBill.set("aprseleamount", approvalSettleAmt);
        }
    }
}
