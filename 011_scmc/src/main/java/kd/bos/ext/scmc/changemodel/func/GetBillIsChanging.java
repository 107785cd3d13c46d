/*
 * Formula function that reports whether a bill is being changed, from its change-log status.
 */
package kd.bos.ext.scmc.changemodel.func;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.changemodel.helper.ChangeLogHelper;

/**
 * 获取单据是否在变更中（描述值：true、false）。
 * 
 */
public class GetBillIsChanging implements BOSUDFunction {

	@Override
	public BOSUDFunction getInstance(ExpressionContext expContext) {
		return new GetBillIsChanging();
	}

	@Override
	public String getName() {
		return "GetBillIsChanging";
	}

	@Override
	public Boolean call(Object... objects) {
		// The error text is built before the check so it can show the arguments that were actually
		// passed.
		StringBuilder description = new StringBuilder();
		description.append(getName());
		description.append(Arrays.toString(objects));
		description.append(ResManager.loadKDString("函数配置异常", "FunctionConfigErro", "bos-ext-scmc"));
		// Exactly two arguments are required: the bill primary key, then the form id as a String.
		if(objects == null || objects.length != 2) {
			throw new KDBizException(description.toString());
		}

		Object pkId = objects[0];//单据PK
		Object formId = objects[1];//表单类型

		// 根据变更状态判断单据是否在变更中
		String changeStatus = ChangeLogHelper.getChangeStatus((String) formId, pkId);
		// Only the statuses "B", "B1" and "B2" count as changing; any other value, null included,
		// gives false.
		if("B".equals(changeStatus) || "B1".equals(changeStatus) || "B2".equals(changeStatus)) {
			return true;
		}
		
		return false;
	}
}
