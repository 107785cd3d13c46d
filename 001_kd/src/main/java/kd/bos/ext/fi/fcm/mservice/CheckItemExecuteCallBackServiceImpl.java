/*
 * Runs close-period check items as a JSON string service: it casts the parameter, passes it to the
 * shared check executor, and returns the result serialized back to JSON, logging both.
 */
package kd.bos.ext.fi.fcm.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class CheckItemExecuteCallBackServiceImpl {

	private static final Log LOG = LogFactory.getLog(CheckItemExecuteCallBackServiceImpl.class);


	/**
	 * 	执行结账检查项，返回执行结果的 JSON 串
	 *
	 * */
    public String executeCheckItems(String param) {
		try {
			LOG.info("execute_check_items with param:" + param);

			// A null or empty parameter returns null instead of raising an error.
			if(StringUtils.isEmpty(param)){
				return null;
			}
			CheckItemExecutionParam executionParam = JSONUtils.cast(param, CheckItemExecutionParam.class);
			CheckExecutionResult executionResult = ClosePeriodCheckExecutor.instance.execute(
					executionParam
					);
			LOG.info("execute_check_items result: " + JSONUtils.toString(executionResult));
			return JSONUtils.toString(executionResult);
		} catch (Exception e) {
			// Any failure, including a bad JSON cast, is logged with its stack trace and rethrown
			// as a business exception carrying only the cause's message.
			String msg = String.format(ResManager.loadKDString("结账检查项执行微服务异常：%s。",
					"CheckItemExecuteCallBackServiceImpl_0",
					"bos-ext-fi", new Object[0]), e.getMessage());
			LOG.error(msg, e);
			throw new KDBizException(msg);
		}
	}

}
