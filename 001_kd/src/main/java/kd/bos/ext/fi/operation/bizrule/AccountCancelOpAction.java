/*
 * Business rule that cancels a disable operation on accounts while any of them still has a current
 * balance. Before the transaction it maps the selected account ids to their account table ids. It
 * then finds the account books that use those tables to get org and book type ids. Finally it
 * queries gl_balance for one row that matches those orgs, book types, tables and accounts at the
 * top period and has a nonzero foreign or local ending amount. If such a row exists, the operation
 * is cancelled with a message naming the org, book type, account and amount.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**停用、禁用控制，如果还有有效余额则不能进行停用、禁用操作
 */
public class AccountCancelOpAction extends AbstractOpBizRuleAction {
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        
        // Only entities that passed validation are checked, and their bill primary keys are the
        // account ids.
        List<ExtendedDataEntity> selData = e.getValidExtDataEntities();
        
        List<Object> accountIds = new ArrayList<>(selData.size());
        for (ExtendedDataEntity dataEntity : selData) {
            Object accountId = dataEntity.getBillPkId();
            accountIds.add(accountId);
        }
        
        QFilter faccount = new QFilter("id", "in", accountIds);
        // Selects each account's account table id under the alias id.
        DynamicObjectCollection accountColl = QueryServiceHelper.query("bd_accountview", "accounttable.id id", new QFilter[] {faccount});
        Set<Long> accTableIds = new HashSet<>();
        for (DynamicObject dyn : accountColl) {
            long accTableId = dyn.getLong("id");
            accTableIds.add(accTableId);
        }
        
        QFilter faccTable = new QFilter("accounttable.id", "in", accTableIds);
        String selBookFields = "org.id org, bookstype.id bookstype";
        DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", selBookFields, new QFilter[] {faccTable});
        
        Set<Long> orgIds = new HashSet<>();
        Set<Long> bookTypeIds = new HashSet<>();
        // Org ids and book type ids are collected into separate sets. The balance filter therefore
        // matches any combination of them, not only pairs from the same book.
        for (DynamicObject dyn : bookColl) {
            long orgId = dyn.getLong("org");
            long bookTypeId = dyn.getLong("bookstype");
            orgIds.add(orgId);
            bookTypeIds.add(bookTypeId);
        }
        
        QFilter forg = new QFilter("org.id", "in", orgIds);
        QFilter fbookType = new QFilter("booktype.id", "in", bookTypeIds);
        QFilter fendPeriod = new QFilter("endperiod", "=", 99999999999L);//最大期间，即当前余额
        QFilter fendlocal = new QFilter("endlocal", "!=", 0);
        // These two filters are combined as endfor != 0 OR endlocal != 0, so a balance that has
        // only a local amount still blocks the operation.
        QFilter fendfor = new QFilter("endfor", "!=", 0);
        
        String selBalanceFields = "org.name name, booktype.name booktypename, account.name accountname, endfor, endlocal";
        
        // The last argument limits the query to one row, because one blocking balance is enough
        // for the message.
        DataSet balance = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance", selBalanceFields, new QFilter[] {forg, fbookType, faccTable, fendPeriod, new QFilter("account.id", "in", accountIds), fendfor.or(fendlocal)}, null, 1);
        if (balance != null && balance.hasNext()) {
            Row row = balance.next();
            String orgName = row.getString("name");
            String bookTypeName = row.getString("booktypename");
            String accountName = row.getString("accountname");
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("核算主体%1$s和账簿类型%2$s对应的科目%3$s余额为%4$s", "AccountCancelOpAction_0", "bos-ext-fi",
                    new Object[] {orgName, bookTypeName, accountName,
                            row.getBigDecimal("endfor").signum() != 0 ? row.getBigDecimal("endfor") : row.getBigDecimal("endlocal")}));
        }
        // The DataSet is closed after reading, whether or not a row was found.
        if (balance != null) {
            balance.close();
        }

    }
    
    
}
