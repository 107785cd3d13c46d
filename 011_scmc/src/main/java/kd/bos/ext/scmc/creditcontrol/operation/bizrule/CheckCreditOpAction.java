/*
 * Hooks a credit-control check into a bill operation. Before data loads, it asks the remote credit
 * service which fields the check needs for this bill type and adds them to the loaded field keys.
 * When validators are registered, it adds one credit validator, picking the extension variant when
 * the service reports an extension handler class name. After the operation returns, it removes the
 * "ccm_credit_archive" distributed cache entry that belongs to the current request.
 */
package kd.bos.ext.scmc.creditcontrol.operation.bizrule;

import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 信控操作插件。
 * <p>加载信控控制的字段，添加信控校验器；操作返回时，移除信控档案缓存中的处理事项。</p>
 */
public class CheckCreditOpAction  extends  AbstractOpBizRuleAction {
	private static Log logger = LogFactory.getLog(CheckCreditOpAction.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		//加载信控控制的字段
		Set<String> creditEntityConfigField = getSelectors(this.billEntityType.getName());
		e.getFieldKeys().addAll(creditEntityConfigField);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
			//判断是否已存在信控校验器
			for(AbstractValidator validator :e.getValidators()) {
				// Either validator class counts as already present, so a bill that carries this
				// rule and UpdateCreditBalanceOpAction together is checked only once.
				if(validator instanceof CheckCreditValidator || validator instanceof kd.bos.ext.scmc.validation.CheckCreditValidator)
					return;
			}
			String checkExtClassName = getExtCheckHandlerName();//是否启用扩展校验规则
			// A non-empty handler class name selects the extension validator; a null or empty name
			// falls back to the default validator.
			if(StringUtils.isNotEmpty(checkExtClassName)) {
				e.addValidator(new kd.bos.ext.scmc.validation.CheckCreditValidator());
			}else {
				e.addValidator(new CheckCreditValidator());
			}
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
	
	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		super.onReturnOperation(e);
		//移除处理事项。
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ccm_credit_archive");
		// The key is the tenant ID followed directly by the trace ID, so only the entry written
		// for this request trace is removed.
		String uniqueKey = RequestContext.get().getTenantId()+RequestContext.get().getTraceId();
		cache.remove(uniqueKey);
	}

}
