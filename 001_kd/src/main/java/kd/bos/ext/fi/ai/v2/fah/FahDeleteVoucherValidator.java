/*
 * Checks a FahDeleteVoucherRequestTask before its vouchers are deleted and returns one error per
 * rejected bill. If the licence module list lacks the required entry, every event bill is rejected
 * first and its id is removed from the task. Then, per bill type (grouped for "ai_event"), it
 * loads voucher-to-bill links and marks bills whose vouchers also cover unselected bills, or that
 * have reversal vouchers. A last pass over the remaining bill ids turns these marks into messages.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 *  新凭证删除校验
 */
public class FahDeleteVoucherValidator{
	private static final Log logger = LogFactory.getLog(FahDeleteVoucherValidator.class);

	public static List<OperateErrorInfo> newFahVoucherValidate(FahDeleteVoucherRequestTask requestTask){
		List<OperateErrorInfo> result = new ArrayList<>();
		
		//判断是否有 会计事件库的授权
		if(!requestTask.getBillIds_event().isEmpty()) {
			if(!LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")) {
				// distinct keeps a repeated id from getting two messages.
				for (Long id : requestTask.getBillIds_event().stream().distinct().collect(Collectors.toList())) {
					String errorMessage = String.format(
							ResManager.loadKDString("%s：没有财务+供应链+制造分组中会计事件库应用许可，请联系管理员。",
									"FahDeleteVoucherValidator_2", "bos-ext-fi"),requestTask.getBillIdAndNumberMap().get(id));
					result.add(genErrorInfo(errorMessage, id));
				}
				// Removing these ids from getBillIds keeps the voucher checks below from querying
				// or reporting them again.
				requestTask.removeErrorBillIds_event(result);
			}
		}
		
		// 凭证对应单据未全部勾选的单据
		List<Long> notCompleteBillIds = new ArrayList<>();
		// Bill id to the number of bills on the same voucher that were not selected.
		Map<Long,Integer> billCountMap = new HashMap<>();
		List<Long> hasReverseBills = new ArrayList<>();
		
		if("ai_event".equals(requestTask.getBillType())) {
			Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(requestTask.getBillIds());
			for (Map.Entry<String,List<Long>> billTypeEntry : billTypeGroup.entrySet()) {
				List<Long> subIdList = billTypeEntry.getValue();
				String billType = billTypeEntry.getKey();
				getBuildVchedBillInfo(subIdList,billType, notCompleteBillIds, billCountMap,hasReverseBills,requestTask.getNot_pushVoucher());
			}
		}else {
			getBuildVchedBillInfo(requestTask.getBillIds(),requestTask.getBillType(), notCompleteBillIds,billCountMap,hasReverseBills,requestTask.getNot_pushVoucher());
		}
		logger.info("--FAH--newFahVoucherValidate-----requestTask.getBillIds():{};requestTask.getBillType():{};notCompleteBillIds:{};hasReverseBills:{}"
				,requestTask.getBillIds(),requestTask.getBillType(),notCompleteBillIds,hasReverseBills);
		logger.info("--FAH--newFahVoucherValidate-----billCountMap:{}",billCountMap);
		
		//组装错误信息返回前台
		for (Long id : requestTask.getBillIds()) {
			// An incomplete bill gets only this message; the continue stops a second, reversal
			// message.
			if (notCompleteBillIds.contains(id)) {
				String errorMessage = String.format(
						ResManager.loadKDString("单据“%1$s”删除凭证失败：请勾选待删除凭证对应的所有单据，未勾选单据%2$d张。",
								"FahDeleteVoucherValidator_0", "bos-ext-fi"),requestTask.getBillIdAndNumberMap().get(id),billCountMap.get(id));
				result.add(genErrorInfo(errorMessage, id));
				continue;
			}
			if(hasReverseBills.contains(id)) {
				String errorMessage = String.format(
						ResManager.loadKDString("单据“%1$s”删除凭证失败：单据已生成冲销凭证，仅支持冲销，不允许删除凭证。",
								"FahDeleteVoucherValidator_1", "bos-ext-fi"),requestTask.getBillIdAndNumberMap().get(id));
				result.add(genErrorInfo(errorMessage, id));
			}
		}
		return result;
	}

	/**
	 * The bill id goes in as the pk value, which removeErrorBillIds_event and genErrorTaskInfo
	 * parse back.
	 */
	private static OperateErrorInfo genErrorInfo(String errorMessage,Long id) {
		OperateErrorInfo errorInfo = new OperateErrorInfo();
		errorInfo.setLevel(ErrorLevel.Error);
		errorInfo.setMessage(errorMessage);
		errorInfo.setPkValue(id);
		errorInfo.setTitle(ResManager.loadKDString("删除凭证", "DeleteVoucherService_4", "bos-ext-fi"));
		return errorInfo;
	}

	/**
	 * 查询单据的凭证信息，找出凭证对应单据未全部勾选的单据及未勾选数量
	 */
	private static void getBuildVchedBillInfo(List<Long> billPks,String billType,List<Long> notCompleteBillIds,
			Map<Long, Integer> billCountMap,List<Long> hasReverseBills,List<Long> not_pushVoucherId) {
		if(billPks.isEmpty()) {
			return;
		}
		// Copied so that dropping reversed bills leaves the caller's list untouched.
		List<Long> newBills = new ArrayList<>(billPks);

		// 分批查询凭证与单据的关系
		List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(newBills, 1000);
		Map<Long, Set<Long>> vchIdAndBillIds = new HashMap<>();
		for (List<Long> batch : splitbatch) {
			FahVoucherDao.getVoucherInfo(billType,batch,vchIdAndBillIds,hasReverseBills,not_pushVoucherId);
		}

		logger.info("--FAH--getBuildVchedBillInfo--vchIdAndBillIds:{}",vchIdAndBillIds);
		// Reversed bills then count as unselected: for voucher {1,2} with both selected and 2
		// reversed, newBills is {1}, so bill 1 is flagged with a count of 1.
		newBills.removeAll(hasReverseBills);
		vchIdAndBillIds.values().forEach(vchBills -> {
			// For a voucher on bills {1,2,3} with {1,2} selected, data is {1,2} and i = 3 - 2 = 1,
			// so both bills are flagged with 1.
			if (!newBills.containsAll(vchBills)) {
				List<Long> data = new ArrayList<>(newBills);// 重新复制
				data.retainAll(vchBills);// 提取交集
				int i = vchBills.size() - data.size();// 凭证单据之和 - 合法单据
				notCompleteBillIds.addAll(data);
				data.forEach(billId -> {
					// A bill on several incomplete vouchers keeps the count of the last voucher
					// processed.
					billCountMap.put(billId, i);
				});
			}
		});
	}

}
