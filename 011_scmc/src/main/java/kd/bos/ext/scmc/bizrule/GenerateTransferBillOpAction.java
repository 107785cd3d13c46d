/*
 * Ties transfer bill creation to a bill operation through the remote VMIService in the scmc pm
 * app. Before the transaction it checks the ids given as JSON in the option "billIds", and cancels
 * the operation if the check fails. At transaction end it generates transfer bills for those ids
 * whose bills reached status "C". On rollback it asks the service to delete the transfer bills for
 * the ids. The fields carry state across these callbacks in that order: ids is set first and
 * narrowed at the end, and checkParam flows from the check into generation.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.validation.TransferBillValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GenerateTransferBillOpAction extends AbstractOpBizRuleAction {

	private static final Log log = LogFactory.getLog(GenerateTransferBillOpAction.class);

	/**
	 * Stays null unless the check returns success true with a Map under "checkparam". Whatever it
	 * holds is passed as-is to generateTransferBill.
	 */
	private Map<String, Object> checkParam = null;

	/**
	 * Set from the "successlist" entry of a successful generate result.
	 */
	private List<Object> successList = null;
	
	/**
	 * Starts empty, so every callback returns early when no "billIds" option is given. After
	 * endOperationTransaction it holds only the pushed bills, which is what rollback deletes for.
	 */
	private List<Long> ids = new ArrayList<>(16);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads billstatus so that endOperationTransaction can filter on it.
		e.getFieldKeys().add("billstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new TransferBillValidator());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String billIds = getOption().getVariables().get("billIds");
		if (billIds != null) {
			ids = (List<Long>) SerializationUtils.fromJsonString(billIds, List.class);
		}

		DynamicObject[] dataEntities = e.getDataEntities();
		// When this returns early, checkParam stays null and the operation is not checked.
		if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
			return;
		}
		
		String formId = dataEntities[0].getDynamicObjectType().getName();
		log.info("scmc-pm: VMIService.checkGenerateTransferBill param --> " + formId + ids);
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm",
				"VMIService", "checkGenerateTransferBill", new Object[] { formId, ids });
		if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
				&& !(Boolean) result.get("success") && result.get("message") instanceof String
				&& StringUtils.isNotBlank(result.get("message"))) {
			String message = (String) result.get("message");
			log.info("scmc-pm: VMIService.checkGenerateTransferBill failure --> " + message);
			// Cancelling keeps the operation from running its transaction and shows the service
			// message to the caller.
			e.setCancel(Boolean.TRUE);
			e.setCancelMessage(message);
		} else if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
				&& (Boolean) result.get("success") && result.get("checkparam") instanceof Map) {
			checkParam = (Map<String, Object>) result.get("checkparam");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
			return;
		}

		// 筛选出业务操作成功的单据id
		List<Long> canPushTatgetBillIds = new ArrayList<>(10);
		for (DynamicObject bill : dataEntities) {
			Long billId = (Long) bill.getPkValue();
			Object billstatus = bill.get("billstatus");
			if (!"C".equals(billstatus) || !ids.contains(billId)) {
				continue;
			}

			canPushTatgetBillIds.add(billId);
		}

		if (canPushTatgetBillIds.isEmpty()) {
			return;
		}
		// Narrowing ids here means a later rollback asks to delete transfer bills only for the
		// bills that were actually pushed.
		ids = canPushTatgetBillIds;

		String formId = dataEntities[0].getDynamicObjectType().getName();
		log.info("scmc-pm: VMIService.generateTransferBill param --> " + formId + ids);
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm",
				"VMIService", "generateTransferBill", new Object[] { formId, ids, checkParam });
		if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
				&& !(Boolean) result.get("success") && result.get("message") instanceof String
				&& StringUtils.isNotBlank(result.get("message"))) {
			String message = (String) result.get("message");
			log.info("scmc-pm: VMIService.generateTransferBill failure --> " + message);

			// A failed generation is raised as a KDBizException carrying the service message, not
			// just logged.
			throw new KDBizException(message);
		}

		if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
				&& (Boolean) result.get("success") && result.get("successlist") instanceof List) {
			successList = (List<Object>) result.get("successlist");
		}
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntitys();
		if (dataEntities == null || dataEntities.length < 1 || ids.isEmpty()) {
			return;
		}

		String formId = dataEntities[0].getDynamicObjectType().getName();
		log.info("scmc-pm: VMIService.deleteTransferBill param --> " + formId + ids);
		Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm",
				"VMIService", "deleteTransferBill", new Object[] { formId, ids, null });
		if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
				&& !(Boolean) result.get("success") && result.get("message") instanceof String
				&& StringUtils.isNotBlank(result.get("message"))) {
			log.error("scmc-pm: VMIService.deleteTransferBill failure --> " + result.get("message"));
		}
	}
}
