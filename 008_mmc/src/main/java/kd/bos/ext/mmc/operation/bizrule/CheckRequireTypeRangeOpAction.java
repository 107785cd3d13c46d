/*
 * Business rule action that adds CheckRequireTypeRangeValidator to the operation; it requests no
 * extra fields of its own.
 */
package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.ext.mmc.operation.validator.CheckRequireTypeRangeValidator;

/**
 * 业务规则-要求类型范围校验
 */
public class CheckRequireTypeRangeOpAction extends AbstractOpBizRuleAction {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CheckRequireTypeRangeValidator());
	}
	


}
