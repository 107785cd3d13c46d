/*
 * Gates a bank-enterprise submit operation behind a payment password, runs the operation, and then
 * passes the successful bills to a submit service. initialize reads the per-operation isneedpwd
 * flag. beforeInvokeOperation stops the first run and opens the password form through
 * BankPasswordHelper. When that form closes, closedCallBack re-runs the same operation with marker
 * variables, and the gate lets that run through. invokeOperation turns each success id into a
 * pay-bill/bank-bill id pair. It hands the pairs to the service that CommitToBeFactory picks for
 * the entity and view.
 */
package kd.bos.ext.tmc.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.utils.commitToBe.CommitToBeFactory;
import kd.bos.ext.tmc.utils.commitToBe.ICommitToBeService;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.BankPasswordHelper;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class CommitToBe extends DefaultEntityOperate implements ICloseCallBack, IConfirmCallBack {

	private static Log logger = LogFactory.getLog(CommitToBe.class);
	/**
	 * Stays false unless the operation parameter sets isneedpwd. If that key is absent the cast
	 * stores null, which isNeedPassword treats as false.
	 */
	private Boolean isNeedPwd = false;// 是否需要输入密码
	@Override
	public void initialize(Map<String, Object> params) {
		super.initialize(params);
		// The operation parameters hold a map under "parameter", and that map holds a JSON string
		// under the same key. isneedpwd is read from the parsed JSON, so a blank string leaves the
		// default in place.
		Map<String, Object> custParamObj = (Map<String, Object>) params.get("parameter");
		if (EmptyUtil.isNoEmpty(custParamObj)) {
			String paramValue = (String) custParamObj.get("parameter");
			if (StringUtils.isNotBlank(paramValue)) {
				Map param = SerializationUtils.fromJsonString(paramValue, Map.class);
				isNeedPwd = (Boolean) param.get("isneedpwd");
			}
		}
	}
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		// The batch size is set before the superclass hook runs, so the value is already in the
		// option when the base checks read it.
		getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
		if (!super.beforeInvokeOperation(result))
			return false;
		// The isCheckPassCA variable is only put on the option by closedCallBack after a password
		// check passes. If a password is required and that marker is absent, the password form is
		// shown and false cancels this run; the re-invoked run carries the marker and continues.
		boolean isCheckPassCA = this.getOption().containsVariable("isCheckPassCA");
		//判断是否配置了CA密码
		Boolean isPassCA = isNeedPassword();
		//当前没有选择过密码，且配置了CA密码
		if (isPassCA && !isCheckPassCA) {
			//展示密码页面
			BankPasswordHelper.checkBankPwd(this, null, getView(), this.getOperateKey(), this.getOption());
			//跳出
			return false;
		}
		return true;
	}

	/**
	 * Handles only the "updatePwd" confirm box. Yes opens the change-password form, No opens the
	 * normal password entry form, and any other result does nothing.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		if ("updatePwd".equals(callBackId)) {
			MessageBoxResult result = evt.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				// 跳转至修改登录密码表单
				BankPasswordHelper.showPwdForm(CommitToBe.class.getName(), "cas_bankupdatepwd", this.getView());

			} else if (MessageBoxResult.No.equals(result)) {
				// 跳转至密码输入框
				BankPasswordHelper.showPwdForm(CommitToBe.class.getName(), "cas_bankinputpwd", this.getView());
			}
		}
	}

	/**
	 * Both conditions must hold: the isneedpwd flag from initialize, and the cached
	 * cas_extend_config row numbered fi.cas.pass.ca having configvalue exactly "true". A missing
	 * row or any other value means no password.
	 */
	protected Boolean isNeedPassword() {
		Boolean isNeedPassWord = Boolean.FALSE;
		if (Boolean.TRUE.equals(isNeedPwd)) {
			QFilter payWriteNumber = new QFilter("number", "=", "fi.cas.pass.ca");
			DynamicObject payWriteConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[] { payWriteNumber });
			if (payWriteConfig != null && "true".equals(payWriteConfig.getString("configvalue"))) {// 支付密码
				isNeedPassWord = Boolean.TRUE;
			}
		}
		return isNeedPassWord;
	}

	@Override
	public OperationResult invokeOperation() {
		logger.info("提交银企操作开始：" + System.currentTimeMillis());
		OperationResult operationResult = super.invokeOperation();
		// The base operation is expected to put a JSONObject with payBillId and bankBillId into
		// each success id. The cast fails for any other type.
		List<Object> payBillIdList = operationResult.getSuccessPkIds();
		if (payBillIdList.size() > 0) {
			List<Pair<Long, Long>> successPairs = new ArrayList<>();
			payBillIdList.forEach(o -> {
				successPairs.add(Pair.of(((JSONObject) o).getLong("payBillId"), ((JSONObject) o).getLong("bankBillId")));
			});
			try {
				// An exception from picking or running the service does not throw out of this
				// method. Instead the result message is turned off, the exception text is shown as
				// a tip, and the view is refreshed so it shows the current bill states.
				ICommitToBeService service = CommitToBeFactory.getService(successPairs, getEntityId(), getView());
				service.executeOperate(operationResult);
			} catch (Exception e) {
				operationResult.setShowMessage(false);
				getView().showTipNotification(e.getMessage(), 3000);
				// 刷新单据列表界面
				if (getView() instanceof IListView) {
					((ListView) getView()).refresh();
				} else {
					getView().invokeOperation("refresh");
				}
			}
		}
		return operationResult;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Each action id comes from a password form opened by BankPasswordHelper. Only
		// KEY_PWD_CALLBACK resumes the operation; the other branches just report the outcome.
		if (StringUtils.equals(evt.getActionId(), "KEY_PWD_CALLBACK")) {
			Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
			String randomIdx = evt.getView().getPageCache().get("randomIdx");
			String opkey = evt.getView().getPageCache().get("realopkey");
			// The randomIdx returned by the form must equal the value cached on this page. A
			// result from another password form therefore cannot resume this operation.
			if (data != null && "1".equals(data.get("loginpass")) && randomIdx.equals(data.get("randomIdx"))) {
				//重取Option
				OperateOption option;
            	// The original option is restored from its Base64 form in the page cache so that
            	// its variables survive the re-run. If nothing was cached, a fresh option is used.
            	if(EmptyUtil.isEmpty(evt.getView().getPageCache().get("oldoption"))) {
            		option = OperateOption.create();
            	}else {
            		option = (OperateOption) SerializationUtils.deSerializeFromBase64(evt.getView().getPageCache().get("oldoption"));
            	}
				// isCheckPassCA lets beforeInvokeOperation skip the password step. isValidated
				// does the same for the check in BankInputPasswordPlugin.beforeDoOperation. The
				// opkey cached as realopkey then runs again with this option.
				option.setVariableValue("isCheckPassCA", "isCheckPassCA");
				// 本次操作已经成功验证密码
				option.setVariableValue("isValidated", "1");
				// 调用操作
				evt.getView().invokeOperation(opkey, option);
			}
		} else if (StringUtils.equals(evt.getActionId(), "KEY_NEWPWD_CALLBACK")) {
			Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
			if (data != null && "1".equals(data.get("initpass"))) {
				evt.getView().showSuccessNotification(ResManager.loadKDString("设置密码成功。", "CommitToBe_1", "bos-ext-tmc", new Object[0]), 2000);
			}
		} else if (StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK") || StringUtils.equals(evt.getActionId(), "KEY_UPDATEPWD_CALLBACK")) {
			Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
			// After a successful reset or change, the user gets a message for that case and is
			// taken back to the password entry form. A password is still needed before the
			// operation continues.
			if (data != null && "1".equals(data.get("resetsuccess"))) {
				String mesage = StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK") ? ResManager.loadKDString("密码重置成功。", "CommitToBe_6", "bos-ext-tmc", new Object[0]) : ResManager.loadKDString("密码修改成功。", "CommitToBe_7", "bos-ext-tmc", new Object[0]);

				evt.getView().showSuccessNotification(mesage, 2000);

				// 跳转至输入框
				BankPasswordHelper.showPwdForm(CommitToBe.class.getName(), "cas_bankinputpwd", evt.getView());
			}
		}
	}
}
