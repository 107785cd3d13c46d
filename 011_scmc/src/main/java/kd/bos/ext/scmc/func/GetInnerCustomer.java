/*
 * Formula function "getInnerCustomer" that maps an internal organization ID to a customer ID. It
 * loads, through the cache, bd_customer records whose internal_company equals the organization,
 * with enable true and status "C", and returns one of their keys.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 根据内部组织获取客户函数
 */
public class GetInnerCustomer implements BOSUDFunction {

	@Override
	public String getName() {
		return "getInnerCustomer";

	}

	@Override
	public Object call(Object... args) {
		// With no arguments, it throws the function name, the argument list and the localized
		// configuration-error text.
		if (args == null || args.length < 1) {
			StringBuilder message = new StringBuilder();
			message.append(getName());
			message.append(Arrays.toString(args));
			message.append(ResManager.loadKDString("函数配置异常", "FunctionConfigErro", "bos-ext-scmc"));
			throw new KDBizException(message.toString());
		}
		Object orgId = args[0];
		// A null argument, or one equal to the Long 0, returns null. equals(0L) compares against a
		// Long, so an Integer 0 does not take this branch.
		if(orgId==null || orgId.equals(0L))
			return null;
		QFilter customerFilter = new QFilter("internal_company", "=", orgId);
		customerFilter.and("enable", "=", Boolean.TRUE).and("status","=","C");
		Map<Object, DynamicObject> customers = BusinessDataServiceHelper.loadFromCache("bd_customer", "id", customerFilter.toArray());
		// When several customers match, the first key in the returned map's iteration order is
		// chosen. When none match, it returns 0L, which callers can tell apart from the null
		// returned for missing input.
		if (!customers.isEmpty()) {
			Set<Object> pkValues = customers.keySet();
			return pkValues.iterator().next();
		}
		else
			return 0L;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext) {
		return new GetInnerCustomer();
	}
}
