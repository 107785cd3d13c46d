/*
 * After a delete operation's transaction completes, removes every idi_invoice record whose billid
 * matches the primary key of one of the deleted bills, logging those keys first.
 */
package kd.bos.ext.data.idi.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除单据对应的发票记录
 *
 */
public class BillDeleteInvoiceOpAction extends AbstractOpBizRuleAction {

    private static Log logger = LogFactory.getLog(BillDeleteInvoiceOpAction.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length <= 0) {
            logger.info(" not have bill delete invoice");
            return;
        }
        // Keys are turned into strings, so the billid filter compares against text values, e.g.
        // key 1001 becomes "1001".
        String[] idStrs = new String[bills.length];
        int i = 0;
        StringBuilder sb = new StringBuilder("delete invoice param:");
        for (DynamicObject bill : bills) {
            idStrs[i++] = String.valueOf(bill.getPkValue());
            sb.append(bill.getPkValue()).append(',');
        }
        logger.info(sb.toString());
        // An empty or null bill array returns early above, so the delete never runs with an empty
        // id list.
        DeleteServiceHelper.delete("idi_invoice", new QFilter[]{new QFilter("billid", "in", idStrs)});
    }
}
