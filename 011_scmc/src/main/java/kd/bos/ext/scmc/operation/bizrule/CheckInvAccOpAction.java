/*
 * Operation rule hook whose lifecycle callbacks are all empty except endOperationTransaction. That
 * method returns early when the operation carries no bills and otherwise takes the first bill from
 * the array.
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

public class CheckInvAccOpAction extends AbstractOpBizRuleAction {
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
		// A null or empty array ends the method before indexing, so reading dataEntities[0] cannot
		// throw an index exception.
		if(dataEntities==null || dataEntities.length<1) {
			return;
		}
		DynamicObject dataEntity = dataEntities[0];
	}

}
