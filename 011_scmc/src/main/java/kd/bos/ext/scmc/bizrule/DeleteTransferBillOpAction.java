/*
 * Once the operation transaction is done, deletes the transfer bills linked to source bills that
 * ended in status "A" by calling the remote VMIService in the scmc pm app. The links come as a
 * JSON map of source bill id to transfer bill ids, held in the option variable "billmapping". The
 * delete path always ends by releasing the network mutex locks whose bill ids are listed as JSON
 * in the option variable "mutexedids". rollbackOperation and onReturnOperation release the same
 * locks. Ids that fail to release are written back to the option, so a later call can release
 * them.
 */
package kd.bos.ext.scmc.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.validation.DeleteTransferBillValidator;
import kd.bos.ext.scmc.validation.TransferBillValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DeleteTransferBillOpAction extends AbstractOpBizRuleAction {

	private static final Log log = LogFactory.getLog(DeleteTransferBillOpAction.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new TransferBillValidator());
		e.addValidator(new DeleteTransferBillValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length < 1) {
			return;
		}

		// A missing or blank mapping returns before deleteTransferBill, so its finally block never
		// runs here. In that case the locks are left to rollbackOperation or onReturnOperation.
		String billmapping = getOption().getVariableValue("billmapping", null);
		if (StringUtils.isBlank(billmapping)) {
			return;
		}

		// JSON object keys are strings, so deleteTransferBill parses each key with Long.parseLong
		// before comparing it with the Long primary keys.
		@SuppressWarnings("unchecked")
		Map<Long, List<Long>> billMapping = (Map<Long, List<Long>>) SerializationUtils.fromJsonString(billmapping,
				Map.class);
		if (billMapping == null || billMapping.isEmpty()) {
			return;
		}

		deleteTransferBill(dataEntities, billMapping);
	}

	private void deleteTransferBill(DynamicObject[] dataEntities, Map<Long, List<Long>> billMapping) {
		try {
			// The form id is taken from the first entity, so all entities are expected to share
			// one type.
			String formId = dataEntities[0].getDynamicObjectType().getName();

			// 业务操作成功的单据id
			List<Long> successPkIds = new ArrayList<>(10);
			Long srcBillId = 0L;
			// Only bills whose billstatus is "A" count as successful. For example, bills 1 ("A")
			// and 2 ("B") give successPkIds [1].
			for (DynamicObject bill : dataEntities) {
				String billstatus = bill.getString("billstatus");
				if (!"A".equals(billstatus)) {
					continue;
				}

				srcBillId = (Long) bill.getPkValue();
				successPkIds.add(srcBillId);
			}
			if (successPkIds.isEmpty()) {
				return;
			}

			List<Long> needDeleteTransferId = new ArrayList<>(10);
			// Collects the transfer ids of every mapping entry whose source id is in successPkIds,
			// keeping duplicates. For example, {"1":[10,11],"2":[12]} with success [1] gives
			// [10,11].
			for (Entry<Long, List<Long>> entry : billMapping.entrySet()) {
				if (entry == null) {
					continue;
				}

				Object key = entry.getKey();
				if (key == null) {
					continue;
				}

				srcBillId = Long.parseLong(key.toString());
				if (successPkIds.contains(srcBillId)) {
					List<Long> transferBillId = entry.getValue();
					needDeleteTransferId.addAll(transferBillId);
				}
			}
			if (needDeleteTransferId == null || needDeleteTransferId.isEmpty()) {
				return;
			}

			// The service is treated as failed only when "success" is Boolean false and "message"
			// is a non-blank String. Any other result, including null, counts as success.
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm",
					"VMIService", "deleteTransferBill", new Object[] { formId, successPkIds, needDeleteTransferId });
			if (result != null && !result.isEmpty() && result.get("success") instanceof Boolean
					&& !(Boolean) result.get("success") && result.get("message") instanceof String
					&& StringUtils.isNotBlank(result.get("message"))) {
				String message = (String) result.get("message");
				log.error("scmc-pm: VMIService.deleteTransferBill failure --> " + message);
				// This throw is inside the try, so the catch logs it a second time and rethrows
				// it, and the finally block still releases the locks.
				throw new KDBizException(message);
			}
		} catch (Exception ex) {
			log.error("删除物权转移单出错，", ex);
			throw ex;
		} finally {
			// 释放网络互斥
			releaseVMIOPMutex();
		}
	}

	/**
	 * Also releases the locks on rollback, so they are not held after a failed transaction.
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		releaseVMIOPMutex();
	}

	/**
	 * This can run after deleteTransferBill has already released the locks. Because released ids
	 * are removed from "mutexedids", a repeat call only retries the ids that are left.
	 */
	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		releaseVMIOPMutex();
	}

	/**
	 * Sends one batch release for every listed id. Each request uses group "default_netctrl",
	 * entity "pm_transferbill" and operation "vmioperate". Errors are only logged, never thrown.
	 * Released ids are then dropped from the option: when none remain the variable is removed,
	 * otherwise the rest is saved back as JSON.
	 */
	private void releaseVMIOPMutex() {
		String mutexedids = getOption().getVariableValue("mutexedids", null);
		if (StringUtils.isBlank(mutexedids)) {
			return;
		}

		@SuppressWarnings("unchecked")
		List<Long> billids = (List<Long>) SerializationUtils.fromJsonString(mutexedids, List.class);
		if (billids == null || billids.isEmpty()) {
			return;
		}

		log.info("释放网络互斥锁开始，" + billids.size());
		Set<Long> releaseSuccessIds = new HashSet<>(10);
		if (billids != null && !billids.isEmpty()) {
			String entityKey = "pm_transferbill";
			try (DataMutex dataMutex = DataMutex.create();) {
				List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
				for (Long billId : billids) {
					// Null and zero ids send no request and are never marked released, so they
					// stay in the saved list. For example, [5,0,7] with 5 and 7 released saves
					// [0].
					if (billId != null && billId.compareTo(0L) != 0) {
						Map<String, Object> requireParam = new HashMap<>();
						requireParam.put("dataObjId", billId.toString());
						requireParam.put("groupId", "default_netctrl");
						requireParam.put("entityKey", entityKey);
						requireParam.put("operationKey", "vmioperate");
						mutexRequireList.add(requireParam);
					}
				}
				// The result keys are the dataObjId strings sent above, so they are parsed back to
				// Long before being matched against billids.
				Map<String, Boolean> mutexResult = dataMutex.batchRelease(mutexRequireList);
				for (Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
					String objId = mutexItem.getKey();
					Boolean ret = mutexItem.getValue();
					if (ret) {
						releaseSuccessIds.add(Long.parseLong(objId));
					}
				}
			} catch (Exception e) {
				log.error("VMI释放互斥锁异常，", e);
			}

			if (!releaseSuccessIds.isEmpty()) {
				billids.removeAll(releaseSuccessIds);
				if (billids.isEmpty()) {
					getOption().removeVariable("mutexedids");
				} else {
					getOption().setVariableValue("mutexedids", SerializationUtils.toJsonString(billids));
				}
			}
		}
		log.info("释放网络互斥锁结束，释放成功地单据为" + releaseSuccessIds.size());
	}
}
