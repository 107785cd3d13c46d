/*
 * Runs before the cancel transaction. Each selected bill's primary key is used as an org id. The
 * code collects the book types and account tables of those orgs' account books, then queries
 * gl_balance for at most one row still holding a balance. If a row is found, the operation is
 * cancelled with a message naming the org, book type and account.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算主体作废前校验：总账余额表中存在非零余额时取消操作.
 * 
 */
public class OrgCancelOpAction extends AbstractOpBizRuleAction {		

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> selData=e.getValidExtDataEntities();
		List<Object> orgIds=new ArrayList<>(selData.size());
		for(ExtendedDataEntity dataEntity:selData) {
			// The bill primary key is used directly as the org id, so this action relies on the
			// bill being the org itself.
			Object orgId=dataEntity.getBillPkId();
			orgIds.add(orgId);
		}

		QFilter forg=new QFilter("org.id", QCP.in, orgIds);
		String selBookFields="bookstype.id bookstype, accounttable.id accounttable";
		DynamicObjectCollection bookColl=QueryServiceHelper.query("gl_accountbook",selBookFields,new QFilter[] {forg});
		// Sets remove repeated ids when several books share a book type or account table.
		Set<Long> accounttableIds=new HashSet<>();
		Set<Long> bookTypeIds=new HashSet<>();
		for(DynamicObject dyn:bookColl) {
			long bookTypeId= dyn.getLong("bookstype");
			long accounttableId=dyn.getLong("accounttable");
			bookTypeIds.add(bookTypeId);
			accounttableIds.add(accounttableId);
		}

		QFilter faccounttable=new QFilter("accounttable.id", QCP.in, accounttableIds);
		QFilter fbookType=new QFilter("booktype.id", QCP.in, bookTypeIds);
		QFilter fendPeriod=new QFilter("endperiod", QCP.equals, 99999999999L);
		QFilter fendlocal=new QFilter("endlocal", QCP.not_equals, 0);
		QFilter fendfor=new QFilter("endfor", QCP.not_equals, 0);
		String selBalanceFields="org.name name, booktype.name booktypename, account.name accountname, endfor, endlocal";
		// All filters are ANDed, with endfor and endlocal ORed so either non-zero amount matches.
		// The final argument 1 limits the result to one row, so only the first matching account is
		// reported.
		DataSet balance=QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance", selBalanceFields, new QFilter[] {forg,fbookType,faccounttable,fendPeriod,fendfor.or(fendlocal)}, null, 1);

		if(balance!=null && balance.hasNext()) {
			Row row=balance.next();
			String orgName=row.getString("name");
			String bookTypeName=row.getString("booktypename");
			String accountName=row.getString("accountname");

			// A non-zero balance cancels the operation, with a message naming that account.
			e.setCancel(true);
			// The fourth argument prefers endfor. For example, endfor 0 and endlocal 150.00 report
			// 150.00, while endfor 20 reports 20 whatever endlocal holds.
			e.setCancelMessage(ResManager.loadKDString("核算主体%1$s和账簿类型%2$s对应的科目%3$s余额为%4$s",
					"OrgCancelOpAction_0", "bos-ext-fi", new Object[] {orgName,bookTypeName,accountName,
							row.getBigDecimal("endfor").signum()!=0 ? row.getBigDecimal("endfor") : row.getBigDecimal("endlocal")}));
		}
		// The DataSet is closed after the single row has been read.
		if(balance!=null) {
			balance.close();
		}

	}
}
