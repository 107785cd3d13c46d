/*
 * Rejects the current operation for bills whose linked voucher has status C. For each bill it
 * loads the ai_daptracker rows that point to it, narrowed by the bill type filter from
 * DapVoucherUtil. It then loads the billstatus of each tracked gl_voucher, so there is one tracker
 * query per bill and one voucher load per tracker.
 */
package kd.bos.ext.fi.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class VoucherStateValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // The comparison ignores case, as getVoucherStatus does. A bill with no tracker gets
            // null and passes.
            if ("C".equalsIgnoreCase(getVoucherStatus(id))) {
                String operationName = this.getOperationName();
                if (ResManager.loadKDString("未知方法", "VoucherStateValidator_0", "bos-ext-fi", new Object[0])
                        .equals(operationName)) {
                    operationName = ResManager.loadKDString("执行该操作", "VoucherStateValidator_1", "bos-ext-fi",
                            new Object[0]);
                }
                addMessage(dataEntity,
                        ResManager.loadKDString("单据关联的凭证已审核，不能%1$s。", "VoucherStateValidator_2", "bos-ext-fi",
                                new Object[] {operationName}),
                        ErrorLevel.Error);
            }
        }
    }

    private String getVoucherStatus(long pk) {
        String status = null;
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("sourcebillid", QCP.equals, pk));
        DapVoucherUtil.addBillTypeFilter(this.getEntityKey(), filterList);
        DynamicObject[] trackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid",
                filterList.toArray(new QFilter[0]));
        for (DynamicObject tracker : trackers) {
            long voucherid = tracker.getLong("voucherid");
            // Each voucher is loaded by id one at a time, so the work grows with the number of
            // trackers per bill.
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherid, "gl_voucher", "billstatus");
            String vstatus = voucher.getString("billstatus");

            // The first status seen is kept unless a later voucher has status C, which then
            // replaces it. So C is returned if any linked voucher has it. Example: statuses A, C,
            // B give A, then C, then C stays.
            if (status == null || "C".equalsIgnoreCase(vstatus)) {
                status = vstatus;
            }

        }
        return status;
    }
}
