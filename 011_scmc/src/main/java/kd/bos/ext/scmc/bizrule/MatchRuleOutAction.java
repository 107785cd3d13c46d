/*
 * Before the operation transaction, passes the form id, the entry field and operation key from the
 * rule's JSON parameter, and the bills to the remote IMatchRuleOutService in the scmc im app. Any
 * error from that call is logged and the operation goes on.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 自动匹配规则出库规则处理类
 */
public class MatchRuleOutAction extends AbstractOpBizRuleAction {

	private static final Log logger = LogFactory.getLog(MatchRuleOutAction.class);

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		Map<String, String> param = this.getBizParams();
		// getBizParams returns null when the parameter is missing or cannot be parsed.
		if (param == null) {
			return;
		}
		
		String entryId = param.get("entryfield");
		String operateKey = param.get("operatekey");
		// Both "entryfield" and "operatekey" are required; if either is blank, no matching is
		// done.
		if (StringUtils.isBlank(entryId) || StringUtils.isBlank(operateKey)) {
			return;
		}
		
		String formId = this.billEntityType.getName();
		DynamicObject[] bills = e.getDataEntities();
		try {
			// 服务参数：单据标识、分录标识、操作标识、单据数据
			DispatchServiceHelper.invokeBizService("scmc", "im",
					"IMatchRuleOutService", "matchRuleOutForDynamicObj", new Object[] { formId, entryId, operateKey, bills });
		} catch (Exception ex) {
			// The exception is swallowed here, so a matching failure never stops the operation.
			logger.error("自动匹配规则出库服务执行出错", ex);
		}
	}

	/**
	 * Parses the rule parameter as a JSON object whose values are treated as strings. On a parse
	 * error it logs the raw text and returns null.
	 */
	private Map<String, String> getBizParams() {
		String paramStr = this.getBizRule().getParameter();
		Map<String, String> params = null;
		try {
			params = (Map<String, String>) SerializationUtils.fromJsonString(paramStr, Map.class);
		} catch (Exception e) {
			logger.error(String.format("配置参数[%s]解析失败", paramStr), e);
		}

		return params;
	}

}
