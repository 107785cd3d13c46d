/*
 * Before a bill deletion's transaction runs, it collects the bill ids and calls the remote
 * inter-organization unsettle service "batchDeleteSettleBill" to undo settlement for them. The
 * call is skipped for an empty batch or when the operate option "ismoperate" is "true". A call
 * failure, or an unsuccessful result whose detail holds any error code other than ISMEC-000000,
 * throws a KDBizException and blocks the delete.
 */
package kd.bos.ext.scmc.bizrule.asyncop.unsettle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * <p>删除单据时调用多租户组织间结算反结算服务</p>
 *
 */

public class TenantDeleteSettleOpAction extends AbstractOpBizRuleAction {
	
	private static final Log logger = LogFactory.getLog(TenantDeleteSettleOpAction.class);

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		if(datas == null || datas.length == 0) {
			return;
		}
		// 当前是否为勾稽操作
        OperateOption option = this.getOption();
		// The option value defaults to "false", so the service is skipped only when "ismoperate"
		// is set to "true" in any letter case.
		boolean isIgnore =  "true".equalsIgnoreCase(option.getVariableValue("ismoperate", "false"));
        if(isIgnore) {
            return;
        }
        // The entity name is taken from the first bill, so all bills in the batch are treated as
        // the same type.
        String entityName = datas[0].getDataEntityType().getName();
        List<Long> ids = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            long billId = data.getLong("id");
            ids.add(billId);
        }
        Map<String, Object> result = null;
        boolean isException = false;
        String erroMessage = null;
		// The remote call runs inside a new transaction scope that closes before any exception is
		// thrown; the caught error is only recorded here and rethrown after the scope ends.
		try(TXHandle tx = TX.requiresNew()){
			try {
				logger.info(String.format("多租户组织间结算反结算服务调用开始：【%s】【%s】",entityName,ids));
				result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("scmc", "iscc", "IsccInterUnSettleService", 
	            		"batchDeleteSettleBill", new Object[]{ids, entityName});
				logger.info(String.format("多租户组织间结算反结算服务调用结束：【%s】",result));
			} catch(Exception excep) {
				isException = true;
				erroMessage = ExceptionUtils.getExceptionStackTraceMessage(excep);
			}
		}
		if(isException) {
			throw new KDBizException(ResManager.loadKDString("组织间结算调用异常：{0}", "BOS-EXT-SCMC-E-227048", "bos-ext-scmc", erroMessage));
		}
		// The result map is expected to carry a Boolean "isSuccess" and, on failure, a JSON string
		// under "info".
		Boolean isSuccess = (Boolean)result.get("isSuccess");
		if(!isSuccess) {
			checkErroInfo((String)result.get("info"));
		}
	}
	/**
	 * <p>解析反结算结果，跳过编码为ISMEC-000000的错误，其余错误信息拼接后抛出</p>
	 */
	@SuppressWarnings("unchecked")
	private void checkErroInfo(String info) {
		boolean isSkip = true;
		StringBuilder erroStrs = new StringBuilder();
		try {
			// The JSON maps each key to a list of entries with "code" and "message"; e.g.
			// {"a":[{"code":"ISMEC-000000"},{"code":"X","message":"m1"}]} throws with "m1".
			Map<String, List<Map<String, String>>> detailInfos = (Map<String, List<Map<String, String>>>)SerializationUtils.fromJsonString(info, Map.class);
			for(Map.Entry<String, List<Map<String, String>>> detailInfo : detailInfos.entrySet()) {
				for(Map<String, String> erroInfo : detailInfo.getValue()) {
					if(!"ISMEC-000000".equals(erroInfo.get("code"))) {
						isSkip = false;
						erroStrs.append(erroInfo.get("message"));
					}
				}
			}
		} catch(Exception e) {
			// A parse failure is only logged; messages gathered before it still cause a throw,
			// otherwise the method returns normally.
			logger.error(String.format("组织间结算反结算服务调用结束，解析结果异常：【%s】",ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
		if(!isSkip) {
			// Messages are joined with no separator between them.
			throw new KDBizException(String.format(ResManager.loadKDString("组织间结算反结算失败：“%s”", "unSettleErro", "bos-ext-scmc"),erroStrs.toString()));
		}
	}
}
