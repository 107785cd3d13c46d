/*
 * UDF that gives formulas the result of AdvanceReplaceHelper.isAdvRep(), which tells whether
 * advance replacement is enabled; any arguments passed to call are ignored.
 */
package kd.bos.ext.mmc.func;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.ext.mmc.service.AdvanceReplaceHelper;

/**
 * 判断是否启用提前替代
 *
 */
public class IsAdvanceReplace implements BOSUDFunction {

	private ExpressionContext	expContext;

	public IsAdvanceReplace() {
	}

	/**
	 * 创建UDF函数
	 */
	public IsAdvanceReplace(ExpressionContext expContext) {
		this.expContext = expContext;

	}

	/**
	 * 实现UDF函数
	 */
	@Override
	public Object call(Object... args) {
		return AdvanceReplaceHelper.isAdvRep();

	}

	@Override
	public String getName() {
		return "IsAdvanceReplace";
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext context) {
		// The copy takes this instance's stored context, not the context argument.
		return new IsAdvanceReplace(this.expContext);
	}
}
