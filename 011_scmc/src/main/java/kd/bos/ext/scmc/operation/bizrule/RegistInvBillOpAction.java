/*
 * Operation rule hook that registers a bill with the inventory bill service when its inventory
 * scheme asks for it at the current operation. At transaction end each bill's "invscheme"
 * reference is read. If "syncinvbill" is set and the timing code matches the operation key, the
 * bill is passed to "addInvBill". All other callbacks are empty.
 */
package kd.bos.ext.scmc.operation.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class RegistInvBillOpAction extends AbstractOpBizRuleAction {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		
	}
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Stops on a null or empty array or a null first element; otherwise each non-null entity
		// is passed on in turn.
		if(dataEntities==null || dataEntities.length<1 || dataEntities[0]==null) {
			return;
		}
		String operationKey = e.getOperationKey();
		for(DynamicObject dataEntity : dataEntities) {
			if(dataEntity == null) {
				continue;
			}
			DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
			if(invScheme == null) {
				continue;
			}
			boolean syncInvBill = invScheme.getBoolean("syncinvbill");
			// The timing code is read from "invaccupdate", the same scheme field the account rule
			// uses. Only the enable flag differs between the two rules.
			String invAccUpdate = invScheme.getString("invaccupdate");
			boolean isUpdateInvBill = false;
			// Null checks keep the switch from throwing on a null code. For example, "C" with
			// operation "audit" gives true, and "C" with "save" gives false.
			if(syncInvBill && invAccUpdate!=null && operationKey!=null) {
				switch (invAccUpdate) {
				case "A":
					isUpdateInvBill = "save".equals(operationKey);
					break;
				case "B":
					isUpdateInvBill = "submit".equals(operationKey);
					break;
				case "C":
					isUpdateInvBill = "audit".equals(operationKey);
					break;
				}
			}
			if(isUpdateInvBill) {
				// One service call is made per qualifying bill, and the bill object itself is
				// passed as the single argument.
				DispatchServiceHelper.invokeBizService("lts", "im", "InvBillService", "addInvBill", new Object[] {dataEntity});
			}
		}
	}
}
