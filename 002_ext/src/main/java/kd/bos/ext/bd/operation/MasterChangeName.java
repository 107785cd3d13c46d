/*
 * Renames a master data record through a remote bd service after a chain of checks on the open
 * record. beforeInvokeOperation checks, in order: the entity id is present, the isformername bill
 * parameter is not "false", and the stored copy is not an assigned one (id differs from masterid).
 * It then requires effectivedt to be set and not earlier than today or than the stored
 * effectivedt, fills in a default expirydt, and requires enable "1" and status "C". The first
 * failing check shows an error and returns false. invokeOperation sends the record to
 * invokeChangeName and reports success, or reports per-record errors through buildFailInfo.
 */
package kd.bos.ext.bd.operation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 * 功能描述：主数据更名操作
 *
 */
@Deprecated
public class MasterChangeName extends DefaultDynamicFormOperate {
	private static final String MODULE = "bos-ext-bd";
	private static final Log log = LogFactory.getLog(MasterChangeName.class);

	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		if (!super.beforeInvokeOperation(result)) {
			return false;
		}
		IFormView view = this.getView();
		String entityName = null;
		// 实体标识不能为空
		if (StringUtils.isEmpty(this.getEntityId())) {
			String msg = ResManager.loadKDString("实体标识为空。", "MasterChangeName_7", MODULE);
			view.showErrorNotification(msg);
			return false;
		}
		entityName = this.getEntityId();
		Object billParameter = SystemParamServiceHelper.getBillParameter(entityName, "isformername");
		if ("false".equals(billParameter.toString())) {
			String msg = ResManager.loadKDString("单据参数启用曾用名记录未开启，不能执行操作。", "MasterChangeName_8", MODULE);
			view.showErrorNotification(msg);
			return false;
		}
		boolean enableFlag = false;
		boolean statusFlag = false;
		DynamicObject bizObj = view.getModel().getDataEntity();
		// The stored version is loaded by primary key, so the id/masterid check and the earlier
		// effective date come from persisted data rather than the edited model.
		DynamicObject sourceData = BusinessDataServiceHelper.loadSingleFromCache(bizObj.getPkValue(), entityName);
		if (!StringUtils.isEmpty(sourceData.getString("id"))
				&& !StringUtils.isEmpty(sourceData.getString("masterid"))
				&& !sourceData.getString("id").equals(sourceData.getString("masterid"))) {
			String msg = ResManager.loadKDString("更名数据是分配后个性化的数据，请选择原数据进行。", "MasterChangeName_6", MODULE);
			view.showErrorNotification(msg);
			return false;
		}
		Date effectivedt = bizObj.getDate("effectivedt");
		if (effectivedt == null) {
			String msg = ResManager.loadKDString("生效日期属性需要填写值。", "MasterChangeName_1", MODULE);
			view.showErrorNotification(msg);
			return false;
		}
		// 2.1 判断生效日期是否大与等于当前日期
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so a
			// current time of 15:30 becomes today at 00:00. An effectivedt of today at midnight
			// still passes through the compareTo branch.
			if (!(effectivedt.after(simpleDateFormat.parse(simpleDateFormat.format(new Date())))
					|| effectivedt.compareTo(simpleDateFormat.parse(simpleDateFormat.format(new Date()))) == 0)) {
				String msg = ResManager.loadKDString("生效日期需要大于等于当前时间。", "MasterChangeName_2", MODULE);
				view.showErrorNotification(msg);
				return false;
			}
		} catch (ParseException e) {
			// A parse failure is only logged, and validation carries on to the next check.
			log.error(e);
		}
		// 2.2 判断生效日期是否大于原先的生效日期
		Date srceffectivedt = sourceData.getDate("effectivedt");
		if (srceffectivedt != null && !(effectivedt.after(srceffectivedt)
				|| effectivedt.compareTo(srceffectivedt) == 0)) {
			String msg = ResManager.loadKDString("新的生效日期需要大于等于原先的生效日期。", "MasterChangeName_3", MODULE);
			view.showErrorNotification(msg);
			return false;
		}
		// An empty expiry date is filled on the model with a fixed far-future date. A parse
		// failure here stops the operation.
		if (bizObj.getDate("expirydt") == null) {
			try {
				bizObj.set("expirydt", new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31"));
			} catch (ParseException e) {
				log.error("set expirydt error" + e);
				return false;
			}
		}
		MainEntityType dataEntityType = view.getModel().getDataEntityType();
		if (dataEntityType.findProperty("enable") != null) {
			String enable = bizObj.getString("enable");
			enableFlag = "1".equals(enable);
		}
		if (dataEntityType.findProperty("status") != null) {
			String status = bizObj.getString("status");
			statusFlag = "C".equals(status);
		}
		// Each flag stays false when the entity lacks the matching field, so a type without enable
		// or status can never pass this check.
		if (enableFlag && statusFlag) {
			return true;
		} else {
			String msg = ResManager.loadKDString("更名数据的数据状态必须是已审核并且可用。", "MasterChangeName_0", MODULE);
			view.showErrorNotification(msg);
			return false;
		}
	}

	@Override
	protected OperationResult invokeOperation() {
		// The open record is wrapped in a list because invokeChangeName takes the entity id and a
		// list of data objects. The remote result is returned as it is.
		DynamicObject bill = getView().getModel().getDataEntity(true);
		List<DynamicObject> datas = new ArrayList<>();
		datas.add(bill);
		final OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("bd", "bd",
				 "ISuppAndCusReNameService", "invokeChangeName",
				new Object[] { getEntityId(),datas});
		if(result.isSuccess()) {
			getView().showSuccessNotification(ResManager.loadKDString("变更成功。", "MasterChangeName_4", MODULE));
		}else {
			buildFailInfo(result);
		}
		return result;
	}

	/**
	 * 处理失败信息
	 * 
	 * @param opResult
	 */
	private void buildFailInfo(OperationResult opResult) {
		// Builds one error notification. For each bill-number entry whose key is not among the
		// success primary keys, every error or validation info with the same primary key appends
		// the code label, the bill number, a space and the message. With no failures the text is
		// empty.
		Map<Object, String> dataMap = opResult.getBillNos();
		List<IOperateInfo> errorInfoList = opResult.getAllErrorOrValidateInfo();
		StringBuilder errorMsg = new StringBuilder();
		String numStr = ResManager.loadKDString("编码：","MasterChangeName_5", MODULE);
		for (Map.Entry<Object, String> map : dataMap.entrySet()) {
			String key = map.getKey().toString();
			// Keys must be numeric text, because Long.valueOf converts them for comparison with
			// the success id list.
			Long id = Long.valueOf(key);
			if (!opResult.getSuccessPkIds().contains(id)) {
				for (IOperateInfo ori : errorInfoList) {
					String pk = String.valueOf(ori.getPkValue());
					if (key.equals(pk)) {
						errorMsg.append(numStr);
						errorMsg.append(map.getValue());
						errorMsg.append(' ');
						errorMsg.append(ori.getMessage());

					}
				}
			}
		}
		this.getView().showErrorNotification(errorMsg.toString());
	}
}
