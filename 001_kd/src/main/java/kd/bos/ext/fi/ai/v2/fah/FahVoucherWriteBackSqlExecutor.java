/*
 * Writes a voucher-link status id into a bill type's status column, matched by primary key. The
 * constructor resolves the physical table, status column and key column from entity metadata and
 * the fah_regbill registration. execute then updates the ids in chunks inside a new transaction.
 * For "ai_event" nothing is resolved; execute groups the ids by type and hands each group to a
 * separate executor.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * <p>Title: FahVoucherWriteBackSqlExecutor</p >
 * <p>Description		FAH 凭证回写语句创建/执行</p >
 * 
 *
 */
public class FahVoucherWriteBackSqlExecutor {
	
	/**
	 * 单据表名(单据alias)
	 */
	private String tableName;
	
	/**
	 * 单据实体分录 [凭证关联状态] 属性别名
	 * eg:	fAiEvtStatus
	 */
	private String evtStatusFieldNumAlias;
	
	/**
	 * Primary-key column alias used in the where clause.
	 */
	private String pkFiled;
	
	/**
	 * the default sql executor db route will be the origin bill entity DBRoute<br>
	 */
	private final String dbRouteKey;

	/**
	 * Set only on the "ai_event" path, where this executor delegates instead of writing.
	 */
	private boolean isAiEvent;
	
	public FahVoucherWriteBackSqlExecutor(String billType) {
		this(billType,false);
	}
	
	/**
	 * checkedAiEvent为true时，不再按ai_event分组处理，直接按单据类型创建
	 */
	private FahVoucherWriteBackSqlExecutor(String billType,boolean checkedAiEvent) {
		// The per-group executors pass true, so a grouped type is resolved from metadata and never
		// takes this branch again.
		if(!checkedAiEvent && "ai_event".equals(billType)) {
			//事件平台，按照 billtype2，分为多个单据类型，然后分组处理
			isAiEvent = true;
			// tableName and the column fields stay null on this path.
			dbRouteKey = "ai";
			return;
		}

		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billType);
		this.dbRouteKey = mainEntityType.getDBRouteKey();
		// read event status field from bill registration
		String tableNameTmp = mainEntityType.getAlias();
		String evtStatusFieldNum = getBillEvtStatusFieldNum(billType);
		DynamicProperty property = mainEntityType.getProperty(evtStatusFieldNum);
		// With no such property, tableName stays null and execute on this executor does nothing.
		if (null == property) {
			return;
		}

		// if sub table,append sub table name
		boolean supportTableGroup = Boolean.parseBoolean(SysParamConfig.get("fah.evt.writeBack.supportTableGroup", "true"));
		if (supportTableGroup) {
			String tableGroup = property.getTableGroup();
			if (StringUtils.isNotBlank(tableGroup)) {
				tableNameTmp += "_" + tableGroup;
			}
		}

		tableName = tableNameTmp;

		evtStatusFieldNumAlias = property.getAlias();
		pkFiled = mainEntityType.getPrimaryKey().getAlias();
	}
	
	/**
	 * Uses the first fah_regbill for the source type and the first row of its keyfieldentry;
	 * returns "" when either is missing.
	 */
	private String getBillEvtStatusFieldNum(String billType) {
		String result = "";
		DynamicObject[] dataCol = BusinessDataServiceHelper.load("fah_regbill", "keyfieldentry,keyfieldentry.id,keyfieldentry.evtstatusfieldnum",
				new QFilter("srcbilltype", "=", billType).toArray());
		if (dataCol != null && dataCol.length > 0) {
			DynamicObject regBill = dataCol[0];
			DynamicObjectCollection keyfieldentry = regBill.getDynamicObjectCollection("keyfieldentry");
			if(keyfieldentry.isEmpty()) {
				return result;
			}
			result = keyfieldentry.get(0).getString("evtstatusfieldnum");
			return result;
		}
		return result;
	}

	/**
	 * Builds "update <table> set <status> = ? where <pk> in (...)" with the status id bound as a
	 * parameter.
	 */
	private SqlBuilder createSqlBuilder(FahBillEvtStatusBaseDataEnum billEvtStatusEnum,Collection<Long> billIds) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("update ", new Object[0]).append(tableName, new Object[0]).append(" set ", new Object[0])
				.append(evtStatusFieldNumAlias, new Object[0]).append(" = ? ", new Object[] { billEvtStatusEnum.getId() });

		sqlBuilder.append("where ", new Object[0]).appendIn(pkFiled, billIds.toArray());
		return sqlBuilder;
	}
	
	/**
	 * 在新事务中执行回写，异常时回滚该事务
	 */
	public void execute(String txTag,FahBillEvtStatusBaseDataEnum billEvtStatusEnum,Collection<Long> billIds) {
		if(isAiEvent) {
			execute_for_AiEvent(txTag, billEvtStatusEnum, billIds);
			return;
		}
		
		// No transaction is opened for an empty id list or an unresolved table.
		if (CollectionUtils.isEmpty(billIds) || null == tableName) {
			return;
		}
		// 拆分billIds
		List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(billIds), 1000);
		// All chunks share one new transaction apart from the caller's; an exception rolls back
		// every chunk of this call and is rethrown.
		TXHandle currentTx = TX.requiresNew(txTag);
		try {
			for (List<Long> ids : splitbatch) {
				SqlBuilder sqlBuilder = createSqlBuilder(billEvtStatusEnum,ids);
				DB.execute(DBRoute.of(dbRouteKey), sqlBuilder);
			}
		} catch (Exception e) {
			currentTx.markRollback();
			throw e;
		}finally {
			currentTx.close();
		}
	}

	/**
	 * Each group gets its own executor and therefore its own requiresNew transaction, so a failure
	 * rolls back only that group and stops the later ones.
	 */
	private void execute_for_AiEvent(String txTag, FahBillEvtStatusBaseDataEnum billEvtStatusEnum,
			Collection<Long> billIds) {
		Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(billIds);
		
		for (Map.Entry<String, List<Long>> billType_extData : billTypeGroup.entrySet()) {
			List<Long> subIdList = billType_extData.getValue();
			String billType = billType_extData.getKey();
			FahVoucherWriteBackSqlExecutor fahVoucherWriteBackSqlExecutor = new FahVoucherWriteBackSqlExecutor(billType,true);
			fahVoucherWriteBackSqlExecutor.execute(txTag, billEvtStatusEnum, subIdList);
		}
	}

	@Override
	public String toString() {
		return "FahWriteBackSqlExecutor{" +
				"tableName='" + tableName + '\'' +
				", evtStatusFieldNumAlias='" + evtStatusFieldNumAlias + '\'' +
				", pkFiled='" + pkFiled + '\'' +
				", dbRouteKey='" + dbRouteKey + '\'' +
				'}';
	}

	/**
	 * Each constant carries the status id that createSqlBuilder binds into the update.
	 */
	public enum FahBillEvtStatusBaseDataEnum {
		
		NEW(1000L),
		PROCESS(1001L),
		REVERSED(1005L),
		REVERSED_EVENT(1006L),
		VOUCHER(1003L);
		
		private Long id;
		
		private FahBillEvtStatusBaseDataEnum(Long id){
			this.id = id;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}
		
	}
	
}
