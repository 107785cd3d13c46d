/*
 * Tracks one delete-voucher request, made of a bill type and its bill ids, and records it in the
 * request and batch tables on the "ai" route. The constructor queries, in chunks, the selected
 * bills with vouchers into billIds_event and loads their bill numbers. genRequestTask then creates
 * the request row and its id, genRequestTaskBatch writes batch rows under that id, and
 * genErrorTaskInfo stamps the outcome and the failure details. For "ai_event", ids are first
 * grouped with ExtDataQueryHelper.groupByBillType and each group is handled under its own type.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 财务基础管理 分录事件平台
 *	删除凭证请求
 *	
 */
@Deprecated
public class FahDeleteVoucherRequestTask{
	private static final Log logger = LogFactory.getLog(FahDeleteVoucherRequestTask.class);
	private Long requestId;
	private String billType;
	private List<Long> billIds;
	private Map<Long,List<Long>> voucherAndBillIdMap_dap = new HashMap<>();	//凭证ID=>业务单据ID	DAP凭证集合
	private Map<Long,List<Long>> voucherAndBillIdMap_event = new HashMap<>();	//凭证ID=>事件单据ID	FAH事件平台凭证集合
	/**
	 * Passed by FahDeleteVoucherValidator to FahVoucherDao.getVoucherInfo with every queried
	 * batch.
	 */
	private List<Long> not_pushVoucher = new ArrayList<>();	//未下推凭证集合
	/**
	 * Shared with the validator, which reads it for the licence check; removeErrorBillIds_event
	 * removes failed ids from it.
	 */
	private List<Long> billIds_event = new ArrayList<>();	//过滤后的事件单据Id集合
	/**
	 * Filled once in the constructor for the ids in billIds_event; a missing id shows as null in
	 * validator messages and as "" in failure rows.
	 */
	private Map<Long,String> billIdAndNumberMap = new HashMap<>();	//单据id和单据单号Map

	/**
	 * genRequestTask fills the eight placeholders in column order, using the current time for
	 * query start, query end and create time.
	 */
	private final static String sql_t_fah_request_task = "insert into t_fah_request_task("
			+ "fid, fTaskNo, fTaskType, "
			+ "fQueryStartDate, fQueryEndDate, fRequestBillCnt, "
			+ "fCreateTime, fCreatorid) "
			+ "values(?,?,?,?,?,?,?,?)";
	
	/**
	 * Links the request to its bill type, which is stored in fbasedataid.
	 */
	private final static String sql_t_fah_request_task_bill = "insert into t_fah_request_task_bill "
			+ "(fpkid,fid,fbasedataid) values(?,?,?)";
	private final static String sql_t_fah_task_batch ="insert into t_fah_task_batch("
			+ "fid,frequestid,fseqno,fbilltype,freccnt,fstatus)"
			+ " values(?,?,?,?,?,?)";
	private final static String sql_t_fah_task_batch_en="insert into t_fah_task_batch_en("
			+ "fid,fentryid,fseqno,fsrcbillid)"
			+ " values(?,?,?,?)";
	public static final String FAH_REQUEST_TASK = "fah_request_task";
	public static final String T_FAH_REQUEST_TASK = "t_fah_request_task";
	/**
	 * Blank entity shared by all instances so the code rule service can compute a task number for
	 * FAH_REQUEST_TASK.
	 */
	private final static DynamicObject dummy_request_task_object = BusinessDataServiceHelper.newDynamicObject(FAH_REQUEST_TASK);
	private final static DBRoute dbRoute = DBRoute.of("ai");
	public FahDeleteVoucherRequestTask(String billType, List<Long> billIds) {
		super();
		this.billType = billType;
		this.billIds = billIds;
		// A null list becomes an empty one so later size and isEmpty calls work; an empty list
		// skips every query below.
		if(billIds == null) {
			this.billIds = new ArrayList<>(8);
		}
		if(CollectionUtils.isEmpty(this.billIds)) {
			return;
		}
		if("ai_event".equals(billType)) {
			//事件平台，按照 billtype2，分为多个单据类型，然后分组处理
			Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(this.billIds);
			
			for (Map.Entry<String, List<Long>> billType_extData : billTypeGroup.entrySet()) {
				// Each group is cut by splitbatch with size 2000, and every query call receives
				// billIds_event as its target collection.
				List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(billType_extData.getValue(), 2000);
				for (List<Long> spIds : splitbatch) {
					FahVoucherDao.queryHasVoucherBillId(billType_extData.getKey(), spIds, billIds_event);
				}
			}
		}else {
			List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(this.billIds, 2000);
			for (List<Long> spIds : splitbatch) {
				FahVoucherDao.queryHasVoucherBillId(billType, spIds, billIds_event);
			}
		}
		//通过单据类型和单据Id查询单号信息
		FahVoucherDao.queryBillNumber(billType, billIds_event, billIdAndNumberMap);
	}
	
	public Long genRequestTask() {
		// A second call returns the existing id without inserting, and an id set through
		// setRequestId also skips the insert.
		if(requestId != null) return requestId;
		// The bill count written is billIds.size() at call time, so calling after
		// removeErrorBillIds_event records the reduced count.
		requestId = DB.genLongId(T_FAH_REQUEST_TASK);
		// Both inserts share one required transaction; any throwable marks it for rollback so
		// neither row is kept alone, then is rethrown.
		TXHandle txHandle = TX.required();
		try {
			DB.execute(dbRoute, sql_t_fah_request_task, 
					new Object[] {requestId,
							CodeRuleServiceHelper.getNumber(
									CodeRuleServiceHelper.getCodeRule(FAH_REQUEST_TASK, dummy_request_task_object, null), dummy_request_task_object),
							"8",new Date(),new Date(),(Integer) billIds.size(),new Date(),(Long) UserServiceHelper.getCurrentUserId()});
			DB.execute(dbRoute, sql_t_fah_request_task_bill,  
					new Object[] {DB.genLongId("t_fah_request_task_bill"),
							requestId,
							billType});
		}catch(Throwable ex) {
			txHandle.markRollback();
			throw ex;
		}finally {
			txHandle.close();
		}
		return requestId;
	}
	
	/**
	 * Needs requestId set first, since it is written as frequestid; an empty id list writes
	 * nothing.
	 */
	public void genRequestTaskBatch() {
		if(CollectionUtils.isEmpty(billIds)) {
			return;
		}
		
		//分单处理
		if("ai_event".equals(billType)) {
			Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(billIds);
			
			for (Map.Entry<String, List<Long>> billType_extData : billTypeGroup.entrySet()) {
				String billType_extData_billType = billType_extData.getKey();
				List<Long> billIds_extData = billType_extData.getValue();
				genRequestTaskBatch2(billType_extData_billType, billIds_extData);
			}
		}else {
			genRequestTaskBatch2(billType, billIds);
		}
	}

	/**
	 * For three ids, the entries get ids taskBatchEnIds[0..2] and seqno 1, 2, 3, because index is
	 * incremented before it is stored as seqno.
	 */
	private void genRequestTaskBatch2(String billType, List<Long> billIds) {
		long[] taskBatchEnIds = DB.genLongIds("t_fah_task_batch_en",billIds.size());
		long taskBatchId = DB.genLongId("t_fah_task_batch");
		List<Object[]> taskBatchEnParamsList = new ArrayList<>(billIds.size());
		{
			int index = 0;
			for (Long billId : billIds) {
				Object[] os = new Object[4];
				os[0] = taskBatchId;
				os[1] = taskBatchEnIds[index];
				index++;
				os[2] = index; 
				os[3] = billId;
				taskBatchEnParamsList.add(os);
			}
		}
		// Header and entries share one transaction, so a failing entry insert also drops the
		// header.
		TXHandle txHandle = TX.required();
		try {
			//t_fah_task_batch_en && t_fah_task_batch
			DB.execute(dbRoute, sql_t_fah_task_batch,  new Object[] {taskBatchId,
					requestId,
					1,
					billType,
					billIds.size(),
				'0'});
			DB.executeBatch(dbRoute, sql_t_fah_task_batch_en, taskBatchEnParamsList);
			
		}catch(Throwable ex) {
			txHandle.markRollback();
			throw ex;
		}finally {
			txHandle.close();
		}
	}
	
	public void genErrorTaskInfo(List<OperateErrorInfo> operationResult) {
		// 更新任务表，完成时间，失败单据数量
		String sql = "update t_fah_request_task set fexcuteendtime = ?,ffailbillcnt = ? where fid = ?";
		// Runs before the empty check, so an empty list still records the end time and zero
		// failures.
		DB.execute(dbRoute,sql,new Object[] {new Date(),(Integer)operationResult.size(),requestId});
		
		if(operationResult.isEmpty()) {
			return;
		}
		// 插入错误失败明细,插入事件平台失败日志明细表
		List<Object[]> params = new ArrayList<>(operationResult.size());
		long[] newIds = DB.genLongIds("t_fah_task_fail_bills", operationResult.size());
		int i = 0;
		for (OperateErrorInfo errorInfo : operationResult) {
			// The pk value must print as a number; the bill number falls back to "" when the map
			// lacks it.
			Long billId = Long.parseLong(errorInfo.getPkValue().toString());
			String billNo = billIdAndNumberMap.get(billId);
			billNo = billNo == null? "": billNo;
			// The bill type stored is the request's own, "ai_event" included, not the grouped
			// type.
			params.add(new Object[] {newIds[i++],requestId,billType,billId,errorInfo.getMessage(),"90",billNo});
		}
		FahVoucherDao.insertErrorInfo(params);
	}
	
	
	/**
	 * 从事件单据ID和单据ID集合中移除校验失败的单据
	 */
	public List<Long> removeErrorBillIds_event(List<OperateErrorInfo> operationResult){
		// Failed ids are removed from both lists, so later batches, counts and the validator's
		// final loop skip them; the returned list is the live field.
		if(!operationResult.isEmpty()) {
			List<Long> ids = operationResult.stream().map(m->Long.parseLong(m.getPkValue().toString())).collect(Collectors.toList());
			billIds_event.removeAll(ids);
			billIds.removeAll(ids);
		}
		return billIds_event;
	}
	
	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public List<Long> getBillIds() {
		return billIds;
	}

	public void setBillIds(List<Long> billIds) {
		this.billIds = billIds;
	}

	public Long getRequestId() {
		return requestId;
	}

	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	public Map<Long, List<Long>> getVoucherAndBillIdMap_dap() {
		return voucherAndBillIdMap_dap;
	}

	public void setVoucherAndBillIdMap_dap(Map<Long, List<Long>> voucherAndBillIdMap_dap) {
		this.voucherAndBillIdMap_dap = voucherAndBillIdMap_dap;
	}

	public Map<Long, List<Long>> getVoucherAndBillIdMap_event() {
		return voucherAndBillIdMap_event;
	}

	public void setVoucherAndBillIdMap_event(Map<Long, List<Long>> voucherAndBillIdMap_event) {
		this.voucherAndBillIdMap_event = voucherAndBillIdMap_event;
	}

	public Map<Long, String> getBillIdAndNumberMap() {
		return billIdAndNumberMap;
	}

	public void setBillIdAndNumberMap(Map<Long, String> billIdAndNumberMap) {
		this.billIdAndNumberMap = billIdAndNumberMap;
	}

	public List<Long> getBillIds_event() {
		return billIds_event;
	}

	public void setBillIds_event(List<Long> billIds_event) {
		this.billIds_event = billIds_event;
	}

	public List<Long> getNot_pushVoucher() {
		return not_pushVoucher;
	}

	public void setNot_pushVoucher(List<Long> not_pushVoucher) {
		this.not_pushVoucher = not_pushVoucher;
	}
	
}
