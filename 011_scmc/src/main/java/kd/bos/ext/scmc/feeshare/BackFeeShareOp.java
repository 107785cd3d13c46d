/*
 * Before the operation transaction runs, collects the primary keys of the selected bills. If there
 * is at least one bill, it calls the remote FeeShareService.backFeeShare with those keys, the bill
 * entity name and the operation key.
 */
package kd.bos.ext.scmc.feeshare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BackFeeShareOp extends AbstractOpBizRuleAction {
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Object> list =  new ArrayList<>(16);
		for (DynamicObject data : dataEntities) {
			list.add(data.getPkValue());
		}
		String billType = this.billEntityType.getName();
		String operationKey = e.getOperationKey();
		// An empty selection makes no remote call.
		if(dataEntities.length > 0) {
			DispatchServiceHelper.invokeBizService("mpscmm", "mscommon","FeeShareService","backFeeShare",new Object[] {list,billType,operationKey});
		}
	}
}
