/*
 * Formula function "GetDefaultLineType" that takes a business type ID and returns the default line
 * type object from the remote CommonHelperService, or null.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/*
 获取默认行类型函数，参数业务类型ID
 */
public class GetDefaultLineType implements BOSUDFunction {

	@Override
	public String getName() {	
		return "GetDefaultLineType";
	}

	@Override
	public Object call(Object... args){
		StringBuilder message = new StringBuilder();
		message.append(getName());
		message.append(Arrays.toString(args));
		message.append(ResManager.loadKDString("函数配置异常", "FunctionConfigErro", "bos-ext-scmc"));
		// With no arguments, it throws the function name, the argument list and the localized
		// configuration-error text.
		if (args == null || args.length < 1)
			throw new KDBizException(message.toString());
		
		// The first argument must be a Long; any other type fails the cast.
		Long biztype = (Long) args[0];
		
		// A null or zero business type returns null without a remote call.
		if(biztype==null || biztype.equals(0L))
			return null;
		
		DynamicObject lineType = (DynamicObject) DispatchServiceHelper.invokeBizService("mpscmm","msbd","CommonHelperService","getDefaultLineTypeObject",new Object[]{biztype});
		
		if(lineType!=null)
			return lineType;
		else
			return null;
	}
	
	/**
	 * Each evaluation gets a fresh instance; the class keeps no state.
	 */
	public BOSUDFunction getInstance(ExpressionContext expressionContext){
		return new GetDefaultLineType();
	}
}
