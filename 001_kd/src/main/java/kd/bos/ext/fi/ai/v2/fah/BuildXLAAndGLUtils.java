/*
 * Supports event and sub-ledger generation. It reads the parameters that choose the creation mode.
 * It checks whether a source bill type has an enabled registration, an org-scoped registration or
 * an enabled dispatch scheme. It also turns the JSON reply of a generation request into an
 * OperationResult. Both result builders parse the reply, read the request task row named by its
 * requestId, and query the per-request fail, skip and no-event bill tables to attach per-bill
 * errors. buildXlaResult also removes failed and no-event ids from the set it is given.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.v2.fah.constant.FormConstant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class BuildXLAAndGLUtils {

	/**
	 * Returns the parameter value as stored, without parsing; callers interpret it.
	 */
	public static String createXlaMode() {
		return SysParamConfig.get("fah.create.xla.mode");
	}
	
	/**
	 * Whether to generate events separately
	 */
	public static boolean createXlaWay() {
		// The literal is the receiver, so an unset parameter (null) gives false instead of
		// throwing, and "TRUE" counts as true.
		return "true".equalsIgnoreCase(SysParamConfig.get("fah.create.xla.way"));
	}

	/**
	 * Determine whether the bill type has an enabled registration
	 */
	public static boolean checkHasRegBill(String entityId) {
		// Only an existence test; registrations whose enable flag is not "1" are ignored.
		return QueryServiceHelper.exists("fah_regbill",
				new QFilter("srcbilltype", "=", entityId).and(new QFilter("enable", "=", "1")).toArray());
	}


	public static boolean checkHasRegBillWithData(String entityId, Set<Long> selectedBillIds) {
		// For generic event ids the real bill type is resolved first. Zero or several bill types
		// among the selection answer true without any registration query.
		if ("ai_event".equalsIgnoreCase(entityId)) {
			Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
			if (billTypeGroups.size() != 1) {
				return true;
			}
			// The map has exactly one key here, so this loop runs once and picks it; that key may
			// itself be "ai_event".
			for (String billType : billTypeGroups.keySet()) {
				entityId = billType;
			}
		}
		return checkHasRegBill(entityId);
	}

	public static Boolean checkHasRegOrgBillWithData(String entityId, Set<Long> selectedBillIds) {
		// Same resolution as checkHasRegBillWithData. A single resolved type is passed on with the
		// original ids to get the three-state answer.
		if ("ai_event".equalsIgnoreCase(entityId)) {
			Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
			if (billTypeGroups.size() != 1) {
				return true;
			}
			for (String billType : billTypeGroups.keySet()) {
				entityId = billType;
			}
		}
		return checkRegBillOrgWithData(entityId, selectedBillIds);
	}

	// Determine which data needs to be registered with orgs
	public static Boolean checkRegBillOrgWithData(String entityId, Set<Long> selectedBillIds) {
		QFilter qFilter = new QFilter("billtype", "=", entityId);
		DynamicObjectCollection collection = QueryServiceHelper.query("fah_regbill_org", "useorg, orgfield, entryentity.orgid orgid", qFilter.toArray());
		// No need to register
		if (collection.isEmpty()) {
			return false;
		}
		String orgField = null;
		Set<Long> orgIdSet = new HashSet<>(collection.size());
		// Any row with useorg off ends the check with true. Otherwise every row's orgid is
		// collected, and orgField keeps the value from the last row.
		for (DynamicObject dynamic : collection) {
			boolean useOrg = dynamic.getBoolean("useorg");
			if (!useOrg) {
				return true;
			}
			orgField = dynamic.getString("orgfield");
			orgIdSet.add(dynamic.getLong("orgid"));
		}
		// Limits the bill query to the selected ids whose org field holds one of the registered
		// orgs.
		QFilter filter = new QFilter("id", "in", selectedBillIds);
		filter.and(orgField, "in", orgIdSet);
		DynamicObjectCollection billInfo = QueryServiceHelper.query(entityId, orgField,
				filter.toArray());
		if (billInfo.isEmpty()) {
			return false;
		} else if (billInfo.size() == selectedBillIds.size()) {
			return true;
		} else {
			return null;
		}
	}

	public static boolean checkHasDispatchRule(String entityId) {
		SqlBuilder sb = new SqlBuilder();
		// The source bill is a bound parameter, and only schemes with fenable '1' count; one row
		// is enough.
		sb.append("select t.fid from t_fah_evt_disp_scheme t where t.fsourcebill = ? and t.fenable = '1'", new Object[] {entityId});
		try (DataSet dataset = DB.queryDataSet("checkHasDispatchRule",
				FormConstant.AI, sb)) {
			return dataset.hasNext();
		}
	}
	
	/**
	 * 统一封装凭证或分录生成结果 
	 * @param ids 选中单据主键
	 * @param returnData 返回结果
	 * @param result
	 * @return OperationResult
	 */
	public static OperationResult buildResult(Collection<Long> ids, String returnData , OperationResult result) {
		
		// A null or empty reply leaves the passed result untouched.
		if (StringUtils.isEmpty(returnData)) {
			return result;
		}
		
		Map<String, Object> returnMap = FahSerializeHelper.<Map>fromJsonString(returnData, Map.class);
		// The errorMsg key alone decides failure, whatever its value.
		if (returnMap.containsKey("errorMsg")) {
			result.setSuccess(false);
			result.setMessage(ResManager.loadKDString("冲销事件及会计分录异常，请查看事件创建记录。", "BuildXLAAndGLUtils_1", "bos-ext-fi", new Object[] {}));
			return result;
		}
		Long requestId;
		// Without a requestId the result is returned with no status applied.
		if (null != (requestId = (Long) returnMap.get("requestId"))) {
			String status = null;
			Integer failBillCnt = 0;
			String sql = "select fstatus,ffailbillcnt from t_fah_request_task where fid = "+requestId;
			try (DataSet queryDataSet = DB.queryDataSet(BuildXLAAndGLUtils.class.getName(), FormConstant.AI, sql);) {
				// If several rows came back, the last one wins. If none came back, status stays
				// null and the failure branch below applies.
				for (Row row : queryDataSet) {
					status = row.getString("fstatus");
					failBillCnt = row.getInteger("ffailbillcnt");
				}
				// Status "3" gives the suspended message. Only status "4" with no failed bills
				// counts as success, and anything else, including a missing task row, gives the
				// failure message.
				if ("3".equals(status)) {
					result.setSuccess(false);
					result.setMessage(ResManager.loadKDString("冲销事件及会计分录被挂起，请查看事件创建记录。", "BuildXLAAndGLUtils_6", "bos-ext-fi", new Object[] {}));
				} else if ("4".equals(status) && failBillCnt <= 0) {
					result.setSuccess(true);
				} else {
					result.setSuccess(false);
					result.setMessage(ResManager.loadKDString("冲销事件及会计分录失败，请查看事件创建记录。", "BuildXLAAndGLUtils_2", "bos-ext-fi", new Object[] {}));
				}
			}
		}

		return result;
	}

	/**
	 * 统一封装生成事件及子分类账结果 
	 * @param ids 选中单据主键
	 * @param returnData 返回结果
	 * @param result
	 * @return OperationResult
	 */
	public static OperationResult buildXlaResult(Set<Long> ids, String returnData , OperationResult result) {
		// A null or empty reply leaves the result as passed.
		if (StringUtils.isEmpty(returnData)) {
			return result;
		}
		
		Map<String, Object> returnMap = FahSerializeHelper.<Map>fromJsonString(returnData, Map.class);
		// Read before the errorMsg check, but used only when there is no errorMsg.
		Long requestId = (Long) returnMap.get("requestId");
		if (returnMap.containsKey("errorMsg")) {
			result.setSuccess(false);
			result.setMessage(ResManager.loadKDString("生成事件及子分类账异常，请查看事件创建记录。", "BuildXLAAndGLUtils_3", "bos-ext-fi", new Object[] {}));
			return result;
		}
		
		if (null != requestId) {
			String status = null;
			int failBillCnt = 0;
			int noGenEvtCnt = 0;
			String sql = "select fstatus,ffailbillcnt,fnogenevtcnt from t_fah_request_task where fid = "+requestId;
			try (DataSet queryDataSet = DB.queryDataSet(BuildXLAAndGLUtils.class.getName(), FormConstant.AI, sql);) {
				for (Row row : queryDataSet) {
					status = row.getString("fstatus");
					failBillCnt = row.getInteger("ffailbillcnt");
					noGenEvtCnt = row.getInteger("fnogenevtcnt");
				}
				// Any status other than "4", or any failed bill, attaches an error to each failed
				// or skipped bill and drops those ids from the caller's set.
				if (!"4".equals(status) || failBillCnt > 0) {
					Set<Long> failBills = getFailBills(requestId);
					String xlaErrMsg = ResManager.loadKDString("生成事件及子分类账失败，请查看事件创建记录。", "BuildXLAAndGLUtils_4", "bos-ext-fi", new Object[] {});
					setXlaErrorInfo(result, failBills, xlaErrMsg);
					ids.removeAll(failBills);
				}
				//处理无需生成事件的单据
				if (noGenEvtCnt > 0) {
					Map<String,Set<Long>> noGenEvtBillTypeBillIdsMap = queryNeedWriteBackNoEvtBillTypeAndBillIdsMap(requestId);
					Set<Long> noGenEvtBillIds = getNoGenEvtBillIds(noGenEvtBillTypeBillIdsMap);
					String xlaErrMsg = ResManager.loadKDString("无需生成事件。", "BuildXLAAndGLUtils_5", "bos-ext-fi", new Object[] {});
					setXlaErrorInfo(result, noGenEvtBillIds, xlaErrMsg);
					ids.removeAll(noGenEvtBillIds);

                }
                // Whatever ids remain become the success keys. Example: ids {1,2,3}, failed {2},
                // no-event {3} gives success [1], errors for 2 and 3, and success false.
                if (CollectionUtils.isNotEmpty(ids)) {
                    setXlaSuccessInfo(result, ids);
				}	
			}
		}

		return result;
	}
	
	/**
	 * 
	 * @param billTypeBillIdsMap key为单据类型，value为单据id集合
	 * @return 全部单据id集合
	 */
	private static Set<Long> getNoGenEvtBillIds(Map<String,Set<Long>> billTypeBillIdsMap){
		// Merges the ids of every bill type into one set; an id found under two types appears
		// once.
		return billTypeBillIdsMap.values().stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}
	
	/**
	 * 查询无需生成事件的单据id
	 * @param requestId 请求任务id
	 * @return key为单据类型，value为单据id集合
	 */
	private static Map<String,Set<Long>> queryNeedWriteBackNoEvtBillTypeAndBillIdsMap(long requestId){
	  	Map<String,Set<Long>> noEvtMap = new HashMap<>(8);
	  	SqlBuilder sqlBuilder = new SqlBuilder();
		// 1、获取未生成事件的单据id、单据类型 
	  	sqlBuilder.append("select distinct a.fbilltype,a.fsrcbillid from t_fah_task_noevt_bills a where",new Object[] {});
	  	sqlBuilder.append("a.frequestid = ?",new Object[] {requestId});
		// 2、排除失败单据
		sqlBuilder.append("and not exists (select 1 from t_fah_task_fail_bills b where",new Object[] {});
		sqlBuilder.append("b.frequestid = ?",new Object[] {requestId});
		sqlBuilder.append(" and a.fbilltype =b.fbilltype and a.fsrcbillid =b.fsrcbillid )",new Object[] {});
		// 3、通过事件追踪表 排除已生成成功的单据
		sqlBuilder.append("and not exists (select 1 from t_fah_evt_tracker c where",new Object[] {});
		sqlBuilder.append("c.frequestid = ?",new Object[] {requestId});
		sqlBuilder.append(" and c.fstatus = ?",new Object[] {"4"});
		sqlBuilder.append(" and a.fbilltype =c.fsrc_billtype  and a.fsrcbillid =c.fsrc_billid )",new Object[] {});
		// 4、通过事件主表 排除已生成成功的单据 
		sqlBuilder.append("and not exists (select 1 from t_fah_event_header d where",new Object[] {});
		sqlBuilder.append("d.frequestid = ?",new Object[] {requestId});
		sqlBuilder.append(" and d.fstatus = ?",new Object[] {"4"});
		// The parentheses keep the two alternatives inside the AND chain: a header counts if
		// fneedacct is '0' at create stage "0", or '1' at stage "2", and it must also have both
		// status values "4".
		sqlBuilder.append(" and (d.fneedacct = '0' and d.fcreatestage = ?",new Object[] {"0"});
		sqlBuilder.append(" or   d.fneedacct = '1' and d.fcreatestage = ?)",new Object[] {"2"});
		sqlBuilder.append(" and d.fcreatestatus = ?",new Object[] {"4"});
		sqlBuilder.append(" and a.fbilltype =d.fsrc_billtype  and a.fsrcbillid =d.fsrc_billid )",new Object[] {});
		try (DataSet dataSet = DB.queryDataSet("FahRequestTaskDaoImpl.queryFailBillTypeAndBillIdsMap", FormConstant.AI, sqlBuilder)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String billType = row.getString("fbilltype");
				Long billId = row.getLong("fsrcbillid");
				// Ids are grouped by bill type; the SQL distinct and the set both drop repeats.
				noEvtMap.computeIfAbsent(billType, k -> new HashSet<>(8)).add(billId);
			}
		}
		return noEvtMap;
	}
	
	/**
	 * 设置生成成功的单据主键
	 * @param result
	 * @param ids
	 */
	private static void setXlaSuccessInfo(OperationResult result, Set<Long> ids) {
		// Replaces any earlier success keys with a list copy of the given ids.
		result.setSuccessPkIds(new ArrayList<>(ids));
	}

	private static void setXlaErrorInfo(OperationResult result, Set<Long> failBills, String errMsg) {
		// A null or empty set changes nothing. Otherwise each id gets one Error-level entry with
		// the same message, and the overall result turns unsuccessful.
		if (CollectionUtils.isNotEmpty(failBills)) {
			for (Long failId : failBills) {
				OperateErrorInfo errorInfo = new OperateErrorInfo();
				errorInfo.setPkValue(failId);
				errorInfo.setLevel(ErrorLevel.Error);
				errorInfo.setMessage(errMsg);
				result.addErrorInfo(errorInfo);
			}
			result.setSuccess(false);
		}
	}
	
	private static Set<Long> getFailBills(Long requestId) {
		SqlBuilder selectFailedBill = new SqlBuilder();
		// The union merges failed and skipped bills without repeats, so a skipped bill is reported
		// as failed.
		selectFailedBill.append("select fsrcbillid from t_fah_task_fail_bills a where a.frequestid = ? ",new Object[] {requestId});
		selectFailedBill.append(" union ",new Object[] {});
		selectFailedBill.append("select fsrcbillid from t_fah_task_skip_bills a where a.frequestid = ? ",new Object[] {requestId});
		Set<Long> failDatas =new HashSet<>(8);
		try (DataSet dataSet = DB.queryDataSet("getFailBills", FormConstant.AI, selectFailedBill)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				failDatas.add(row.getLong("fsrcbillid"));
			}
		}
		return failDatas;
	}

	/**
	 * 构造数据集
	 * @param srcValues
	 * @param convertor
	 * @param <SRC>
	 * @param <RES>
	 */
	public static <SRC, RES> Set<RES> buildSetDataEx(SRC[] srcValues, Function<SRC, RES> convertor) {
		// Null or empty input returns the immutable shared empty set, so callers must not add to
		// it. That return comes before the null-convertor check.
		if (srcValues == null || srcValues.length == 0) {
			return Collections.EMPTY_SET;
		}
		if (convertor == null) {
			throw new IllegalArgumentException("Value Convertor cannot be null!");
		}
		Set<RES> dataSet = new HashSet<>(srcValues.length);
		for (SRC srcVal : srcValues) {
			// Null elements are skipped; a converter that returns null still adds null.
			if (null != srcVal) {
				dataSet.add(convertor.apply(srcVal));
			}
		}
		return dataSet;
	}

	public static Set<Long> buildSetData(Object[] srcValues) {
		// The converter is chosen by the array's declared element type, so an Object[] holding
		// DynamicObjects takes the toString branch. srcValues must not be null, because getClass
		// is called before any check. Example: new String[]{"12"} gives {12L}.
		if (DynamicObject.class.isAssignableFrom(srcValues.getClass().getComponentType())) {
			return buildSetDataEx(srcValues, dynamicObject -> {
				return Long.valueOf(((DynamicObject) dynamicObject).getPkValue().toString());
			});
		} else {
			return buildSetDataEx(srcValues, srcId -> {
				return Long.valueOf(srcId.toString());
			});
		}

	}

}
