/*
 * Business rule that registers a voucher state validator and, after the operation transaction,
 * deletes the gl_voucher records generated from the processed bills. It splits the bill ids with
 * DapBuildVoucherCommonUtil.splitbatch using 1000. For each part it reads voucher ids from
 * ai_daptracker by source bill id, narrowed by a bill type filter when DapVoucherUtil supplies
 * one. The voucher ids are deduplicated in a set, split again using 100, and deleted through
 * DeleteServiceHelper.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.validate.VoucherStateValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除单据已生成的凭证
 */
public class AutoProcessVoucherOpAction extends AbstractOpBizRuleAction {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //凭证状态检验
        e.addValidator(new VoucherStateValidator());
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // With no bills there is nothing to look up, and the first bill's type is never read.
        if (bills.length == 0) {
            return;
        }
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        Set<Long> vchIds = new HashSet<>(bills.length);
        List<QFilter> billTypeFilter = new ArrayList<>(2);
        // The filter is derived from the first bill's entity name, so all bills are taken to be of
        // one type. Only the first filter in the list is applied below.
        DapVoucherUtil.addBillTypeFilter(bills[0].getDataEntityType().getName(), billTypeFilter);
        List<List<Long>> splitBillIds = DapBuildVoucherCommonUtil.splitbatch(billIds, 1000);
        for (List<Long> splitBillId : splitBillIds) {
            QFilter billIdFilter = new QFilter("sourcebillid", "in", splitBillId);
            // When no bill type filter was added, only the source bill id filter is used.
            QFilter[] qFilters = billTypeFilter.isEmpty() ? billIdFilter.toArray() : new QFilter[]{billIdFilter, billTypeFilter.get(0)};
            // try-with-resources closes each DataSet once its rows have been read.
            try (DataSet rows = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.operation.bizrule.AutoProcessVoucherOpAction.afterExecuteOperationTransaction", "ai_daptracker", "voucherid", qFilters, null)) {
                for (Row row : rows) {
                    vchIds.add(row.getLong("voucherid"));
                }
            }
        }
        // Voucher ids from all parts have already been deduplicated by the set before being split
        // for deletion.
        List<List<Long>> splitVchIds = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(vchIds), 100);
        for (List<Long> splitVchId : splitVchIds) {
            DeleteServiceHelper deleteService = new DeleteServiceHelper();
            // Each part gets a new helper and a default OperateOption.
            deleteService.deleteOperate("gl_voucher", splitVchId.toArray(), OperateOption.create());
        }
    }
}
