/*
 * Runs a bank working-calendar check before a workflow task is submitted. customEvent intercepts
 * BeforeSubmitCustomEventArgs, reloads the bill of the page named in the page cache and calls the
 * BankWorkCalCheckService. Its "strategy##message" result either opens a modal confirmation form,
 * shows a blocking tip, or resubmits at once. In each of these three cases the original submit is
 * cancelled. continueWorkFlow sets a page-cache flag and fires a fresh submit, and the next
 * customEvent call consumes that flag to let the submit through once.
 */
package kd.bos.ext.fi.plugin.workflow;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

/**
 * 此模块的审批流控件插件，主要用于单据提交流程之前，的额外校验
 */
public class BankWorkCalWorkFlowCtrlPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(BankWorkCalWorkFlowCtrlPlugin.class);
	private static final String DATA_KEY = "data";
	private static final String FROM_KEY = "from";
	private static final String FORM_ID = "cas_bankworkcal_confirm";

	// 页面缓存KEY：是否已通过校验、允许继续提交的标记
	private static final String PAGE_CACHE_KEY_CALLBACK = "bankWorkCalWorkFlowCtrlResult";

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);

		if (e instanceof BeforeSubmitCustomEventArgs) {
		    
		    // 专门增加是否已经执行的标记
		    String result = getPageCache().get(PAGE_CACHE_KEY_CALLBACK);
            // The flag is removed before returning, so only the one resubmission fired by
            // continueWorkFlow skips the check; any later submit is checked again.
            if (Boolean.parseBoolean(result)) {
                getPageCache().remove(PAGE_CACHE_KEY_CALLBACK);
                return;
            }
		    
			BeforeSubmitCustomEventArgs be = (BeforeSubmitCustomEventArgs) e;
			final String bizIdentifyKey = this.getPageCache().get("bizIdentifyKey");
			logger.info("业务标识-bizIdentifyKey:" + bizIdentifyKey);
			// The check runs only when the cached bizIdentifyKey equals NEED_BWC_CONFIRM;
			// otherwise the submit proceeds untouched.
			if ("NEED_BWC_CONFIRM".equals(bizIdentifyKey)) {
				String pageId = this.getPageCache().get("billPageId");
				IFormView billPageView = this.getView().getViewNoPlugin(pageId);
				IDataModel billPageModel = billPageView.getModel();
				// 重新加载一次单据
				DynamicObject businessBill = BusinessDataServiceHelper.loadSingle(
						billPageModel.getDataEntity().getPkValue(), billPageModel.getDataEntityType());
				// The bill is reloaded from storage by the page's primary key, so the service sees
				// stored data rather than edits held only in the view.
				String checkResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "BankWorkCalCheckService", "check",
						new Object[] { businessBill });
				if(StringUtils.isNotEmpty(checkResult)) {
					// An empty result, or one that does not split into exactly two parts, leaves
					// the submit uncancelled. For example, "strict##text" gives the strategy
					// "strict" and the message "text", while "a##b##c" splits into three and is
					// ignored.
					String[] resultSplit = checkResult.split("##");
					if (resultSplit.length == 2) {
						String ctrlStrategy = resultSplit[0];
						switch (ctrlStrategy) {
							case "confirm":
								// 二次确认
								be.setCancel(true);
								// The message part goes to the confirmation form as its data
								// parameter, with from set to workflow. The form opens modal in
								// view status, and its close comes back under FORM_ID.
								FormShowParameter parameter = new FormShowParameter();
								Map<String, Object> customParams = parameter.getCustomParams();
								customParams.put(DATA_KEY, resultSplit[1]);
								customParams.put(FROM_KEY, "workflow");
								parameter.setStatus(OperationStatus.VIEW);
								parameter.setFormId(FORM_ID);
								parameter.getOpenStyle().setShowType(ShowType.Modal);
								parameter.setCloseCallBack(new CloseCallBack(this, FORM_ID));
								this.getView().showForm(parameter);						
								break;
							case "strict":
								// 提示+阻断
								be.setCancel(true);
								this.getView().showTipNotification(resultSplit[1]);
								break;
							default:
								// Any other strategy still cancels this submit but fires a flagged
								// resubmission at once, so it passes without a prompt.
								be.setCancel(true);
								continueWorkFlow();
								break;
						}
					}
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (null == e)
			return;
		String callBackId = e.getActionId();
		// Only a close of the confirmation form whose return value parses to true resumes the
		// workflow. Any other value, including null, leaves the submit cancelled.
		if (FORM_ID.equals(callBackId)) {
			Object returnDataObject = e.getReturnData();
			if (null != returnDataObject) {
				boolean confirmResult = Boolean.parseBoolean(returnDataObject.toString());
				// 如果确认，则仍然允许继续提交
				if (confirmResult) {
					continueWorkFlow();
				}
			}
		}
	}
	
	/**
	 * Builds a submit event marked to perform the task and sets the pass flag before firing it, so
	 * the re-entered customEvent skips the check. The event is then dispatched through the view's
	 * plugin proxy.
	 */
	private void continueWorkFlow() {
		BeforeSubmitCustomEventArgsClosedCallBack args = new BeforeSubmitCustomEventArgsClosedCallBack(this.getView(),
				null, null, null);
		args.setDoSubmitTask(true);
		this.getPageCache().put(PAGE_CACHE_KEY_CALLBACK, "true");
		FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
	}
}
