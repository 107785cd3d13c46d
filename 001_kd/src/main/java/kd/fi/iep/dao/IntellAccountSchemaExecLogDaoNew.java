/*
 * Builds and saves execution-detail log records in the "iep_intellexecdetaillog" entity for one
 * operation of an accounting scheme. The two batch methods read the source bills by id with a
 * narrow field list and turn each row into a log object through createExeLog. They write the whole
 * batch through LogORMHelper inside a new transaction, then hand up to 1000 summary entries to the
 * IntellExceOperInfo they were given. insertExceLog does the same for a single bill. The remaining
 * methods pass update, delete, query and count calls through to LogORMHelper for the same entity.
 */
package kd.fi.iep.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellExecDetailLog;
import kd.fi.iep.util.LogORMHelper;

public class IntellAccountSchemaExecLogDaoNew {

	private static final Log logger = LogFactory.getLog("IntellAccountSchemaExecLogDaoNew");

	/**
	 * Checks against the full field map of the entity type, so the answer decides whether a column
	 * may be put in the select list built below.
	 */
	public static boolean containsProperty(MainEntityType type, String key) {
		return type.getAllFields().containsKey(key);
	}

	// 分批插入数据日志
	public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] sucessList,
			String status, String msg, String traceId) {
		// Nothing is logged, and the same info message is written, when there are no ids or when
		// isDeleteOpe finds the configured operation is of type delete.
		if (sucessList == null || sucessList.length == 0 || isDeleteOpe(exceOperInfo)) {
			logger.info("智能核算后台事务日志，插入日志数据为空");
			return;
		}
		// 获取来源单据元数据
		MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
		String numberProp = null;
		int numberType = 0;

		// billno is preferred, except for the entity named ai_buildreport, which falls through to
		// number. numberType 1 or 2 tells createExeLog which field to copy, and 0 leaves
		// srcbillnumber unset.
		if (containsProperty(type, "billno") && !type.getName().equalsIgnoreCase("ai_buildreport")) {
			numberProp = "billno";
			numberType = 1;
		} else if (containsProperty(type, "number")) {
			numberProp = "number";
			numberType = 2;
		}
		// With a main org property "org" and a billno field, the select list becomes
		// "id,org,org.number,org.name,billno". createExeLog later reads back these exact alias
		// keys.
		StringBuilder sel = new StringBuilder("id");
		if (Objects.nonNull(type.getMainOrg())) {
			sel.append(",").append(type.getMainOrg());
			sel.append(",").append(type.getMainOrg()).append(".number");
			sel.append(",").append(type.getMainOrg()).append(".name");
		}
		if (Objects.nonNull(numberProp)) {
			sel.append(",").append(numberProp);
		}
		// 直接参数化传入的，利用限定的查询字段进行获取数据来源
		try (TXHandle h = TX.requiresNew()) {
			try {
				// Only ids that match rows in the entity come back, so the number of log records
				// can be smaller than the number of ids passed in.
				DynamicObjectCollection coll = QueryServiceHelper.query(exceOperInfo.getBussiness(), sel.toString(),
						new QFilter("id", "in", sucessList).toArray());
				// 内存插入日志

				DynamicObjectCollection exeLogArray = new DynamicObjectCollection();
				List<IntellExecDetailLog> execDetailLogs = new ArrayList<>(coll.size());
				for (int i = 0; i < coll.size(); i++) {
					DynamicObject logObj = BusinessDataServiceHelper
							.newDynamicObject("iep_intellexecdetaillog");
					createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, exceOperInfo.getOperLogId(),
							numberType, msg, type.getMainOrg(), traceId);
					exeLogArray.add(i, logObj);
					// Every row is inserted, but only the first 1000 (i from 0 to 999) become
					// in-memory summaries.
					if (i < 1000) {
						execDetailLogs.add(new IntellExecDetailLog(logObj, exceOperInfo.getBussinessName()));
					}
				}
				// When none of the ids match a row, the method returns here without inserting, and
				// the transaction closes normally.
				if (exeLogArray.size() == 0) {
					return;
				}
				// The insert runs before the summaries are added, so summaries reach exceOperInfo
				// only after the insert has returned without an exception.
				LogORMHelper.insert(exeLogArray);
				exceOperInfo.addAllExecDetailLogs(execDetailLogs);
			} catch (Exception e) {
				h.markRollback();
				logger.error("智能核算后台事务日志，执行成功的单据，插入日志数据发生报错:" + e);
				throw e;
			}
		}
	}
	
	// 分批插入数据日志
		public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] srcbillObjs,
				String status, Map<Object, String> pkErrorMap, String traceId) {
			// Same flow as the method above with three differences: delete operations are not
			// skipped, ai_buildreport also uses billno, and each record takes its own message from
			// pkErrorMap.
			if (srcbillObjs == null || srcbillObjs.length <= 0) {
				return;
			}
			// 获取来源单据元数据
			MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
			String numberProp = null;
			int numberType = 0;
			if (containsProperty(type, "billno")) {
				numberProp = "billno";
				numberType = 1;
			} else if (containsProperty(type, "number")) {
				numberProp = "number";
				numberType = 2;
			}
			StringBuilder sel = new StringBuilder("id");
			if (Objects.nonNull(type.getMainOrg())) {
				sel.append(",").append(type.getMainOrg());
				sel.append(",").append(type.getMainOrg()).append(".number");
				sel.append(",").append(type.getMainOrg()).append(".name");
			}
			if (Objects.nonNull(numberProp)) {
				sel.append(",").append(numberProp);
			}
			// 直接参数化传入的，利用限定的查询字段进行获取数据来源
			try (TXHandle h = TX.requiresNew()) {
				try {
					DynamicObjectCollection coll = QueryServiceHelper.query(exceOperInfo.getBussiness(), sel.toString(),
							new QFilter("id", "in", srcbillObjs).toArray());
					// 内存插入日志

					DynamicObjectCollection exeLogArray = new DynamicObjectCollection();
					List<IntellExecDetailLog> execDetailLogs = new ArrayList<>(coll.size());
					for (int i = 0; i < coll.size(); i++) {
						DynamicObject logObj = BusinessDataServiceHelper
								.newDynamicObject("iep_intellexecdetaillog");
						createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, exceOperInfo.getOperLogId(),
								numberType, pkErrorMap.get(coll.get(i).get("id")), type.getMainOrg(), traceId);
						exeLogArray.add(i, logObj);
						if (i < 1000) {
							execDetailLogs.add(new IntellExecDetailLog(logObj, exceOperInfo.getBussinessName()));
						}
					}
					if (exeLogArray.size() == 0) {
						return;
					}
					LogORMHelper.insert(exeLogArray);
					exceOperInfo.addAllExecDetailLogs(execDetailLogs);
				} catch (Exception e) {
					h.markRollback();
					logger.error("智能核算后台事务日志，执行失败的单据，插入日志数据发生报错:" + e);
					throw e;
				}
			}
		}

	/**
	 * Fills one log object with the scheme, app and operation identity from exceOperInfo, the
	 * given status and message, the source org and bill number from srcbillObj, and the start
	 * time.
	 */
	private static void createExeLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject logObj,
			DynamicObject srcbillObj, String status, long operlogId, int numberType, String msg, String mainOrg, String traceId) {
		logObj.set("intelschemaid", exceOperInfo.getSchemaId());
		logObj.set("intelschemanumber", exceOperInfo.getSchemaNumber());
		logObj.set("intelschemaname", exceOperInfo.getSchemaName());
		logObj.set("bizapp", exceOperInfo.getAppId());
		logObj.set("bizappnumber", exceOperInfo.getAppNumber());
		logObj.set("bizappname", exceOperInfo.getAppName());
		logObj.set("bussiness", exceOperInfo.getBussiness());
		logObj.set("oper", exceOperInfo.getOper());
		logObj.set("opersumlogid", operlogId);
		logObj.set("schemasumlogid", exceOperInfo.getSumLogId());

		logObj.set("creator", exceOperInfo.getCreatorId());
		logObj.set("execstatus", status);
		logObj.set("execnumber", 0);
		// 详细信息过长时截取前500个字符，并附带TraceId
		if(null != msg && msg.length()>500)
			msg = String.format("TraceId:%s  %s...", traceId, msg.substring(0,500));
		// A message of 500 characters or fewer is stored unchanged and without the trace id. An
		// 800-character message becomes "TraceId:" plus traceId, two spaces, its first 500
		// characters and "...".
		logObj.set("execdetail", msg);

		// A null srcbillObj leaves the org, bill number and bill id fields unset.
		if (srcbillObj != null) {
			if (StringUtils.isNotBlank(mainOrg)) {
				// The keys must match the aliases added to the select list, that is mainOrg,
				// mainOrg.number and mainOrg.name.
				logObj.set("sourceorgid", srcbillObj.get(mainOrg));
				logObj.set("sourceorgnumber", srcbillObj.get(mainOrg + ".number"));
				logObj.set("sourceorgname", srcbillObj.get(mainOrg + ".name"));
			}
			if (numberType == 1) {
				logObj.set("srcbillnumber", srcbillObj.get("billno"));
			} else if (numberType == 2) {
				logObj.set("srcbillnumber", srcbillObj.get("number"));
			}
			logObj.set("srcbillid", srcbillObj.getLong("id"));
		}

		// A null start date is replaced by the current time, and that one value fills createtime,
		// lastexectime and opdate.
		if (execstartdate == null) {
			execstartdate = new Date();
		}
		logObj.set("createtime", execstartdate);
		logObj.set("lastexectime", execstartdate);

		logObj.set("opdate", execstartdate);
		logObj.set("opdesc", null);
		logObj.set("opname", exceOperInfo.getOperName());
		logObj.set("username", exceOperInfo.getCreatorName());
	}

	/**
	 * Walks the entity's operation metadata and stops at the first entry whose key equals oper,
	 * returning whether its type is "delete". If no entry matches, it returns false.
	 */
	private static boolean isDeleteOpe(IntellExceOperInfo operInfo) {
		String bussiness = operInfo.getBussiness();
		String operationName = operInfo.getOper();
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness);
		for (Map<String, Object> each : ops) {
			String operationkey = String.valueOf(each.get("key"));
			String type = String.valueOf(each.get("type"));
			if (Objects.nonNull(operationkey) && operationkey.equals(operationName)) {
				return "delete".equals(type);
			}
		}
		return false;
	}

	// 插入日志
	public static void insertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject srcbillObj,
			String status, long operlogId, int numberType, String msg, String mainOrg, String traceId) {
		// Single-record path with no transaction of its own. The summary is added to exceOperInfo,
		// subject to its 1000-entry cap, before the insert runs.
		DynamicObject logObj = BusinessDataServiceHelper
				.newDynamicObject("iep_intellexecdetaillog");
		createExeLog(exceOperInfo, execstartdate, logObj, srcbillObj, status, operlogId, numberType, msg, mainOrg, traceId);
		exceOperInfo.addExecDetailLog(new IntellExecDetailLog(logObj, exceOperInfo.getBussinessName()));
		LogORMHelper.insert(Collections.singletonList(logObj));
	}

	// 更新数据日志
	public static void updateExceLog(List<DynamicObject> coll) {
		// An empty list skips the update call.
		if (coll.size() == 0) {
			return;
		}
		LogORMHelper.update(coll);
	}
	
	// 删除日志
	public static int deleteExecLog(QFilter[] filters) {
		// Returns the count reported by LogORMHelper.delete for the given filters.
		return LogORMHelper.delete("iep_intellexecdetaillog", filters);
	}
	
	// 查询数据
	public static DynamicObjectCollection queryExceLog(String selectFields, QFilter[] filters, int limit, int offset) {
		// limit and offset are passed straight through for paging.
		return LogORMHelper.query("iep_intellexecdetaillog", selectFields, filters, limit, offset); 
	}
	
	// 查询数据
	public static DataSet queryExceLogDataSet(String selectFields, QFilter[] filters,int limit, int offset) {
		return LogORMHelper.queryDataSet("iep_intellexecdetaillog", selectFields, filters, limit, offset); 
	}

	// 查询数量
	public static int countExecLog(QFilter[] filters) {
		return LogORMHelper.count("iep_intellexecdetaillog", filters);
	}
}
