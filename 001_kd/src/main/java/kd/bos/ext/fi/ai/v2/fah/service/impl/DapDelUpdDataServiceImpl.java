/*
 * Deletes or updates DAP tracker data and business vouchers by voucher id, logging each call and
 * passing the work to static FahAiTrackerDao methods. Null or empty input returns before the DAO
 * is called.
 */
package kd.bos.ext.fi.ai.v2.fah.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.ext.fi.ai.v2.fah.dao.FahAiTrackerDao;
import kd.bos.ext.fi.ai.v2.fah.service.DapDelUpdDataService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**@Description 根据凭证删除、更新DAP跟踪数据及业务凭证
 */
public class DapDelUpdDataServiceImpl implements DapDelUpdDataService{
	private static final Log logger = LogFactory.getLog(DapDelUpdDataServiceImpl.class);
	/**
	 * 　根据凭证删除DAP跟踪数据及业务凭证
	 * @param orgId
	 * @param voucherIds
	 */
	@Override
	public void deleteDapTrackerAndBizVch(Long orgId, Collection<Long> voucherIds) {
		logger.info("DapDelUpdDataServiceImpl.deleteDapTrackerAndBizVch:orgId:{},voucherIds:{}",orgId,voucherIds);
		if(null == voucherIds || voucherIds.isEmpty())return;
		// The plain delete always passes true as the third DAO argument.
		FahAiTrackerDao.deleteDapTrackerAndBizVch(orgId, voucherIds,true);
	}

	//删除事件单提供参数使使用
	@Override
	public void deleteTrackerAndBizVchOption(Long orgId, Collection<Long> voucherIds, OperateOption option) {
		logger.info("DapDelUpdDataServiceImpl.deleteTrackerAndBizVchOption:orgId:{},voucherIds:{}",orgId,voucherIds);
		if(null == voucherIds || voucherIds.isEmpty())return;
		// The third argument is false only when an option is given and it contains
		// isBizDeleteVoucher, whatever that variable's value.
		FahAiTrackerDao.deleteDapTrackerAndBizVch(orgId, voucherIds,null == option|| !option.containsVariable("isBizDeleteVoucher"));
		boolean isValidatorNotMergeVoucher = false;
		// An empty map stands in when option is null, so the source_of_bill check below needs no
		// null test.
		Map<String,String> variables = new HashMap<>();
		if(option !=null)
			variables = option.getVariables();
		if(variables.containsKey("source_of_bill")){
			// Boolean.parseBoolean is true only for "true" in any case, so "TRUE" triggers the
			// extra delete and "yes" or "1" does not.
			isValidatorNotMergeVoucher = Boolean.parseBoolean(variables.get("source_of_bill"));
		}
		if(isValidatorNotMergeVoucher) {
			FahAiTrackerDao.deleteNewEventVoucherProcess(new ArrayList<>(voucherIds));
		}
	}

	//根据凭证Id修改dap单据
	@Override
	public void updateBizVchAndTrackerByVchId(List<Object[]> dapParams) {
		logger.info("DapDelUpdDataServiceImpl.updateBizVchAndTrackerByVchId:dapParams:{}",dapParams);
		if(null == dapParams || dapParams.isEmpty())return;
		FahAiTrackerDao.updateBizVchAndTrackerByVchId(dapParams);
		
	}

}
