/*
 * Keeps one row per business unique code in T_GBS_BIZUNIQUECODE, keyed by the bill type's mapping
 * id and the code value, so that the table's primary key rejects a second bill of the same type
 * with the same code. saveUniqueCode first makes sure the code table and the mapping table exist
 * on the route, and resolves the mapping id through BizUniqueCodeMappingHelper. It then deletes
 * the old rows of bills loaded from the database and batch-inserts the new codes. deleteUniqueCode
 * reads codes back from the stored bills by id and removes them through
 * BizUniqueCodeStorageHelper.
 */
package kd.bos.ext.bd.bizuniquecode;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BizUniqueCodeHelper {

	private static final Log LOG = LogFactory.getLog(BizUniqueCodeHelper.class);

	/**
	 * Remembers, per tenant, account and route key, that the tables were checked, so the existence
	 * query runs once per key in this process.
	 */
	private static final Map<String, Boolean> initTableMap = new ConcurrentHashMap<>(4);

	private static final String TABLE_NAME = "T_GBS_BIZUNIQUECODE";
	/**
	 * The table and index DDL strings guard with IF NOT EXISTS against the KSQL catalog views, so
	 * running them when the object already exists creates nothing.
	 */
	private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '"
			+ TABLE_NAME + "')CREATE TABLE " + TABLE_NAME + " ("
			+ "FUNIQUECODEVALUE VARCHAR(128) DEFAULT ' ' NOT NULL,"
			+ "FCREATEDTIME DATETIME,"
			+ "FMAPPINGID INT DEFAULT 0 NOT NULL"
			+ ");";

	private static final String CREATE_MAPPING_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_GBS_BIZUNIQUECODEMAPPING')CREATE TABLE T_GBS_BIZUNIQUECODEMAPPING ("
			+ "FID INT DEFAULT 0 NOT NULL,"
			+ "FBILLTYPE VARCHAR(64) DEFAULT ' ' NOT NULL"
			+ ");";

	/**
	 * The primary key on FMAPPINGID plus FUNIQUECODEVALUE is what makes a duplicate code for the
	 * same bill type fail on insert.
	 */
	private static final String CREATE_PK_ID = "EXEC P_ALTERPK 'PK_" + TABLE_NAME + "', '" + TABLE_NAME
			+ "', 'FMAPPINGID,FUNIQUECODEVALUE', '1'";

	private static final String CREATE_MAPPING_PK_ID = "EXEC P_ALTERPK 'PK_T_GBS_BIZUNIQUECODEMAPPING', 'T_GBS_BIZUNIQUECODEMAPPING', 'FID', '1'";

	private static final String CREATE_INDEX_TIME = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_GBS_BIZUNIQUECODEFCREATEDTIME') "
			+ "CREATE INDEX IDX_GBS_BIZUNIQUECODEFCREATEDTIME ON " + TABLE_NAME + " (FCREATEDTIME );";

	private static final String CREATE_MAPPING_INDEX = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_GBS_BIZUNIQUECODEMAPPING') "
			+ "CREATE UNIQUE INDEX IDX_GBS_BIZUNIQUECODEMAPPING ON T_GBS_BIZUNIQUECODEMAPPING ( FBILLTYPE );";

	public static void saveUniqueCode(DynamicObject[] dyns, String billType, String dbRouteKey,
			String propertyName) {
		DBRoute dbRoute = new DBRoute(dbRouteKey);

		BizUniqueCodeHelper.initTable(dbRoute);

		// 获取单据类型的映射表id
		int billTypeHash = BizUniqueCodeMappingHelper.getInstance().getMappingTable(dbRoute, billType);

		// 从数据库查出来的数据视为修改的单据
		List<DynamicObject> fromDatabaseDyns = Arrays.stream(dyns)
				.filter(dyn -> dyn.getDataEntityState().getFromDatabase())
				.collect(Collectors.toList());
		// 需要保存防重记录的单据
		List<DynamicObject> bizUniqueCodeDyns = Arrays.stream(dyns)
				.filter(dyn -> StringUtils.isNotEmpty(dyn.getString(propertyName))).collect(Collectors.toList());

		// Bills whose code is empty are left out, so any number of bills may share an empty code;
		// this values list is also reused for the error lookup below.
		List<String> uniqueCodeValues = bizUniqueCodeDyns.stream().map(dyn -> dyn.getString(propertyName))
				.collect(Collectors.toList());

		Date date = new Date();
		List<Object[]> records = Lists.newArrayListWithCapacity(uniqueCodeValues.size());

		for (String uniqueCodeValue : uniqueCodeValues) {
			// Array order must match the insert columns in batchSave: code value, mapping id,
			// created time; all rows of one call share one timestamp.
			records.add(new Object[] { uniqueCodeValue, billTypeHash, date });
		}

		// Deleting before inserting lets an edited bill keep its code. For a stored bill with code
		// A saved again unchanged, its old (mapping id, A) row is removed and then re-inserted,
		// where otherwise the primary key would reject the insert.
		try {
			// 修改的单生成新的防重记录, 需要先删除原有防重记录
			if (!fromDatabaseDyns.isEmpty()) {
				deleteUniqueCode(fromDatabaseDyns.toArray(new DynamicObject[0]), billType, dbRouteKey,propertyName,billTypeHash);
			}
			if (!records.isEmpty()) {
				BizUniqueCodeStorageHelper.batchSave(dbRoute, records);
			}
		} catch (Exception e) {
			LOG.warn("保存防重记录失败", e);
			// After a failure the existing codes are looked up outside the caller's transaction,
			// and the thrown KDException lists the values already present for this bill type.
			try (TXHandle h = TX.notSupported()) {
				List<String> byUniqueCodeValuesAndBillTypeHash = BizUniqueCodeStorageHelper
						.getByUniqueCodeValuesAndBillTypeHash(dbRoute, uniqueCodeValues, billTypeHash);
				String message;
				if (!byUniqueCodeValuesAndBillTypeHash.isEmpty()) {
					message = String.format(
							ResManager.loadKDString("单据的业务唯一码值已存在: %s", "BizUniqueCodeHelper_0", "bos-ext-bd"),
							String.join(",", byUniqueCodeValuesAndBillTypeHash));
				} else {
					message = String.format(
							ResManager.loadKDString("单据的业务唯一码值已存在: unknown", "BizUniqueCodeHelper_1", "bos-ext-bd"),
							String.join(",", byUniqueCodeValuesAndBillTypeHash));
				}
				throw new KDException(message);
			}
		}
	}

	/**
	 * Reads the code currently stored on each bill by id through the query service, not the
	 * in-memory value, so a bill whose code was changed still has its old row removed. Rows are
	 * matched only within billTypeHash.
	 */
	public static void deleteUniqueCode(DynamicObject[] dyns, String billType, String dbRouteKey, String propertyName,int billTypeHash) {
		DBRoute dbRoute = new DBRoute(dbRouteKey);
		List<Object> ids = Arrays.stream(dyns).map(dyn -> dyn.get("id")).collect(Collectors.toList());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(billType, propertyName,
				new QFilter[] { new QFilter("id", "in", ids) });
		List<String> uniqueCodeValues = dynamicObjects.stream().map(dyn -> dyn.getString(0))
				.collect(Collectors.toList());

		// 删除对应记录
		BizUniqueCodeStorageHelper.delete(dbRoute, uniqueCodeValues, billTypeHash);
	}

	private static void initTable(DBRoute dbRoute) {
		// Table checks and DDL run outside the caller's transaction via TX.notSupported.
		try (TXHandle ignored = TX.notSupported()) {
			if (dbRoute == null) {
				return;
			}

			final String tableExitsKey = getKey(dbRoute);

			boolean inited = initTableMap.getOrDefault(tableExitsKey, false);
			// When the table is missing, a distributed lock on the tenant, account and route key
			// keeps concurrent callers from running the DDL at the same moment.
			if (!inited) {
				// 校验表T_GBS_BIZUNIQUECODE是否存在
				if (!DB.exitsTable(dbRoute, BizUniqueCodeHelper.TABLE_NAME)) {
					DLock lock = DLock.create(tableExitsKey, "tableExitsKey");
					lock.lock();
					// The unique index on FBILLTYPE created last is what lets loadMappingId expect
					// at most one mapping row per bill type.
					try {
						// 创建防重表
						DB.execute(dbRoute, CREATE_TABLE_SQL);

						// 创建主键
						DB.execute(dbRoute, CREATE_PK_ID);

						// 创建时间索引列
						DB.execute(dbRoute, CREATE_INDEX_TIME);

						// 创建映射表
						DB.execute(dbRoute, CREATE_MAPPING_TABLE_SQL);

						// 创建映射表主键
						DB.execute(dbRoute, CREATE_MAPPING_PK_ID);

						// 创建映射表的索引
						DB.execute(dbRoute, CREATE_MAPPING_INDEX);
					} finally {
						lock.unlock();
					}
				}
			}
			// 标记此table已被初始化
			initTableMap.put(tableExitsKey, true);
		}
	}

	/**
	 * Builds tenantId_accountId_routeKey from the current request context; for example, tenant t1,
	 * account a1 and route r give t1_a1_r.
	 */
	private static String getKey(DBRoute routeKey) {
		StringBuilder sb = new StringBuilder(RequestContext.get().getTenantId());
		sb.append("_");
		sb.append(RequestContext.get().getAccountId());
		sb.append("_");
		sb.append(routeKey.getRouteKey());
		return sb.toString();
	}
}
