/*
 * Formula function "getDefaultBizType" that returns a default business type object for a bill type
 * through the remote CommonHelperService. It takes the bill type ID, the form ID and an optional
 * parameter form ID, and returns null when there is nothing to look up.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 默认业务类型函数
 */
public class GetDefaultBizType implements BOSUDFunction {

	@Override
	public String getName() {
		return "getDefaultBizType";

	}

	@Override
	public Object call(Object... args) {
		StringBuilder message = new StringBuilder();
		message.append(getName());
		message.append(Arrays.toString(args));
		message.append(ResManager.loadKDString("函数配置异常", "FunctionConfigErro", "bos-ext-scmc"));

		// Fewer than three arguments throws, with the text built from the function name, the
		// argument list and the localized configuration-error message.
		if (args == null || args.length < 3)
			throw new KDBizException(message.toString());
		// args[0] must be a Long and args[1] and args[2] Strings; any other type fails the cast
		// with ClassCastException.
		Long billtype = (Long) args[0];
		String formid = (String) args[1];
		String paramFormId = (String) args[2];
		// A null or zero bill type, or a null form ID, returns null without calling the service.
		if (billtype == null || billtype.equals(0L) || formid == null)
			return null;
		// For an empty parameter form ID, the form ID prefix decides: "pm_" gives
		// pm_billtypeparameter, "sm_" gives sm_billtypeparam, and any other prefix throws the
		// configuration error.
		if (paramFormId == null || paramFormId.length() == 0) {
			// 未指定参数单据时，按单据前缀确定业务参数单据
			if (formid.startsWith("pm_"))
				paramFormId = "pm_billtypeparameter";
			else if (formid.startsWith("sm_"))
				paramFormId = "sm_billtypeparam";
			else
				throw new KDBizException(message.toString());
		}

		DynamicObject bizType = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
				"CommonHelperService", "getDefaultBizTypeObject", new Object[] { formid, billtype, paramFormId });
		if (bizType != null)
			return bizType;
		else
			return null;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext) {
		return new GetDefaultBizType();
	}
}
