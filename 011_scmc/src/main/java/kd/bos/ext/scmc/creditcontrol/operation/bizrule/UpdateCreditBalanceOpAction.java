/*
 * Updates credit balances when a bill operation commits and undoes them on rollback. It adds the
 * credit-check fields and a single credit validator the same way CheckCreditOpAction does. At the
 * end of the operation transaction, it sends the bills and the operation key to the remote credit
 * service's updateAndReturnLock. The first error-type failure in the returned "checkResults" list
 * becomes a KDBizException, which aborts the operation. On rollback, it collects the bill IDs and
 * asks the service to roll back the credit journal for the same operation key.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 信控更新信控档案信用余额插件，在endOperationTransaction中执行。
 * <p>操作回滚时，在{@link #rollbackOperation(kd.bos.entity.plugin.args.RollbackOperationArgs)}中回退信控流水。</p>
 **/
public class UpdateCreditBalanceOpAction  extends AbstractOpBizRuleAction  {
	private static Log logger = LogFactory.getLog(UpdateCreditBalanceOpAction.class);
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 判断是否已存在信控校验器
		for(AbstractValidator validator :e.getValidators()) {
			// Stops at the first credit validator of either class, whether it was added by this
			// rule or by CheckCreditOpAction, so no bill is checked twice.
			if(validator instanceof CheckCreditValidator || validator instanceof kd.bos.ext.scmc.validation.CheckCreditValidator)
				return;
		}
		String checkExtClassName = getExtCheckHandlerName();//是否启用扩展校验规则

		// A non-empty extension handler class name selects the extension validator; otherwise the
		// default validator is used.
		if(StringUtils.isNotEmpty(checkExtClassName)) {
			e.addValidator(new kd.bos.ext.scmc.validation.CheckCreditValidator());
		}else {
			e.addValidator(new CheckCreditValidator());
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		//加载信控控制的字段
		Set<String> creditEntityConfigField = getSelectors(this.billEntityType.getName());
		e.getFieldKeys().addAll(creditEntityConfigField);
	}

	/**
	 * 调用信控服务更新信用余额，返回错误结果时抛出异常。
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] billArray = e.getDataEntities();
		// A null or empty bill array skips both the log lines and the service call.
		if(billArray == null || billArray.length <= 0) {
			return ;
		}
		logger.info("platform bos-ext updatecreditbalanceopaction begin to update balance.");
		try {
			//调用信控服务更新信用余额
			defaultCreditUpdate(billArray);
		} catch (Exception exc) {
			throw exc;
		}
		logger.info("platform bos-ext updatecreditbalanceopaction end.");
	}
	
	//默认逻辑
	private void defaultCreditUpdate(DynamicObject[] billArray) {
		Map<String, List> results = invokeCreditService(billArray);
		if(results != null) {
			// A null service result or a missing "checkResults" entry means there is nothing to
			// inspect, and the operation goes on.
			List<Map<String, Object>> checkResult = results.get("checkResults");
			if(checkResult != null) {
				for(Map<String, Object> result : checkResult) {
					Boolean success = (Boolean) result.get("success");
					// Only a result with success false and messageType "error" stops the
					// operation; failures with any other message type are passed over. The first
					// matching result wins: billno "A001" with message "over limit" gives the
					// exception text "A001:over limit".
					if(!success && "error".equals(result.get("messageType"))) {
						String billno = (String) result.get("billno");
						throw new KDBizException(billno +  ":" +result.get("message"));
					}
				}
			}
		}
	}
	
	private Map<String, List> invokeCreditService(DynamicObject[] billArray) {
		// The operation key comes from the "key" entry of operateMeta; rollBackJournal reads it
		// the same way, so the update and the rollback send the same key.
		String operationKey = (String) this.operateMeta.get("key");
		return (Map<String, List>)DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "updateAndReturnLock", new Object[]{billArray,operationKey});
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		DynamicObject[] dataEnitites = e.getDataEntitys();
		if(dataEnitites == null || dataEnitites.length == 0)
			return;
		logger.info("ccm: begin to rollback.");
		List<Long> rollBackIds = new ArrayList<>(dataEnitites.length);
		for(DynamicObject entity : dataEnitites) {
			// Only each bill's "id" is sent for rollback; the list is presized to the number of
			// bills.
			rollBackIds.add(entity.getLong("id"));
		}
		//回退信控流水
		try {
			rollBackJournal(rollBackIds);
		} catch (Exception exc) {
			throw exc;
		}
		logger.info("ccm: rollback finished.");
	}
	
	//回退
	private void rollBackJournal(List<Long> rollBackIds) {
		String operationKey = (String) this.operateMeta.get("key");
		// The service's return value is ignored; any exception it throws propagates out of
		// rollbackOperation.
		DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "rollbackCreditJournal", new Object[] {rollBackIds ,operationKey});
	}
	
   //去当前单据中获取信控控制的字段
	private static Set<String> getSelectors(String entityKey){
		Set<String> selectorFieldSet = (Set<String>)DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "getCreditEntityConfigField", new Object[]{entityKey});
		return selectorFieldSet;
	}
	
	//扩展校验规则
	private String getExtCheckHandlerName() {
		String className = (String)DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "getExtCheckHandlerName", new Object[]{});
		return className;
	}
}
