/*
 * Operation rule hook that updates inventory account data when a bill's inventory scheme asks for
 * it at the current operation. At transaction end each bill's "invscheme" reference is read. If
 * "syncinvacc" is set and the "invaccupdate" code matches the operation key, two "InvAccService"
 * calls run in order for that bill. The first collects the account data and the second applies it.
 * All other callbacks are empty.
 */
package kd.bos.ext.scmc.operation.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class RegistInvAccOpAction extends AbstractOpBizRuleAction {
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
		// Stops on a null array. Each non-null entity is processed in turn, so every bill in
		// the same operation gets its update.
		if(dataEntities==null) {
			return;
		}
		String operationKey = e.getOperationKey();
		for (DynamicObject dataEntity : dataEntities) {
			if(dataEntity==null) {
				continue;
			}
			DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
			if(invScheme == null) {
				continue;
			}
			boolean syncInvAcc = invScheme.getBoolean("syncinvacc");
			String invAccUpdate = invScheme.getString("invaccupdate");
			boolean isUpdateInvAcc = false;
			// The null checks guard the switch, since switching on a null String throws
			// NullPointerException. For example, code "B" with operation "submit" gives true, "B"
			// with "audit" gives false, and any code other than A, B or C leaves false.
			if(syncInvAcc && invAccUpdate!=null && operationKey!=null) {
				switch (invAccUpdate) {
				case "A":
					isUpdateInvAcc = "save".equals(operationKey);
					break;
				case "B":
					isUpdateInvAcc = "submit".equals(operationKey);
					break;
				case "C":
					isUpdateInvAcc = "audit".equals(operationKey);
					break;
				}
			}
			if(isUpdateInvAcc) {
				// The collection returned by collectInvAccData is the input of updateInvAcc, so
				// the two calls must stay in this order. Each qualifying bill makes its own pair
				// of calls.
				DynamicObjectCollection invAccs = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("lts", "im", "InvAccService", "collectInvAccData", new Object[] {dataEntity});
				DispatchServiceHelper.invokeBizService("lts", "im", "InvAccService", "updateInvAcc", new Object[] {invAccs});
			}
		}
	}
	
}
