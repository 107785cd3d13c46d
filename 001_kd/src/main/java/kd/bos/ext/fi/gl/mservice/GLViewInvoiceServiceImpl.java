/*
 * Fetches invoice results for the given bills through InvoiceViewer.getInvoiceInfo and logs the
 * parameters and the result. Failures are not thrown: each one is turned into an error result
 * built from the same billMap and returned.
 */
package kd.bos.ext.fi.gl.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.invoice.InvoiceViewer;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GLViewInvoiceServiceImpl {

	private static final Log logger = LogFactory.getLog(GLViewInvoiceServiceImpl.class);

	public List<InvoiceResult> getInvoiceResult(String appId, Map<String, List<Long>> billMap) {
		logger.info("---showinvoice---getInvoiceResult params:appId={},billMap={}", appId, billMap);
		InvoiceViewer invoiceViewer = new InvoiceViewer();
		List<InvoiceResult> result;
		try {
			result = invoiceViewer.getInvoiceInfo(appId, billMap);
		} catch (ClassNotFoundException e) {
			// A missing class means the plugin is not deployed on this node. The message names the
			// node instance id and the class taken from the exception message.
			logger.error(e);
			return invoiceViewer.buildErrorResult(billMap,
					String.format(ResManager.loadKDString("节点实例%1$s下未找到类%2$s，请检查插件部署情况。",
							"GLShowInvoiceServiceImpl_0", "bos-ext-fi", new Object[0]), Instance.getInstanceId(),
							e.getMessage()));
		} catch (KDBizException e) {
			logger.error(e);
			// Business exceptions already carry a message meant for the user, so it is passed
			// through unchanged.
			return invoiceViewer.buildErrorResult(billMap, e.getMessage());
		} catch (Throwable e) {
			// This is the last-resort catch and must come after the narrower ones, as Java
			// requires. It also catches Errors, and its message holds the exception class, its
			// message and the request trace id.
			logger.error(e);
			return invoiceViewer.buildErrorResult(billMap, String.format(
					ResManager.loadKDString("很抱歉，出现异常，请联系管理员处理。（msg：%1$s：%2$s；traceid：%3$s）", "GLShowInvoiceServiceImpl_1",
							"bos-ext-fi", new Object[0]),
					e.getClass().getName(), e.getMessage(), RequestContext.get().getTraceId()));// 很抱歉，出现异常，请联系管理员处理。（msg：%1$s：%2$s；traceid：%3$s）
		}
		logger.info("---showinvoice---getInvoiceResult result={}", result);
		return result;
	}

}
