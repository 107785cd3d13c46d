/*
 * Static helpers that link source bills to the general-ledger vouchers built from them, using the
 * tracker tables t_ai_daptracker and t_fah_evt_tracker. The write-back path runs from dapWriteBack
 * or dapWriteBackFromDelete, which group bills by bill type into bill-id-to-Voucher maps, through
 * writeBackBizBill to callBillWriteBack. callBillWriteBack updates build flags and event flags,
 * then dispatches to the write-back plugin configured for the bill type. If that plugin call
 * fails, it records an exception report through generateExceptionReport before rethrowing. The
 * plugin map is shared in the "ai" app cache, bill-number field names live in ThreadCache, and
 * user, template and bill-type names are kept in the local cache. All exception-report builders
 * hold a lock on this class while building and saving records.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillView;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapBuildVoucherLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkDeprecated;

public class DapVoucherUtil {
	private static final Log log = LogFactory.getLog(DapVoucherUtil.class);
	/**
	 * Entity of the head records that the exception-report builders insert through LogORM, next to
	 * each ai_buildreport record.
	 */
	public final static String HAED_ENTITYNAME="ai_newbuildreporthead";
	/**
	 * Field keys set on the HAED_ENTITYNAME head records by the exception-report builders below.
	 */
	public final static String USERNAME="username";
	public final static String OPNAME="opname";
	public final static String OPDESC="opdesc";
	public final static String OPDATE="opdate";
	public final static String TRANSID="transid";
	public final static String GLVOUCHER="glvoucher";
	public final static String GLVOUCHERNO="glvoucherno";
	public final static String BIZVOUCHER="bizvoucher";
	public final static String BIZVOUCHERNO="bizvoucherno";
	public final static String PERIODID="periodid";
	public final static String PERIOD="period";
	public final static String SOURCESYS="sourcesys";
	public final static String SOURCEBILL="sourcebill";
	public final static String SOURCEBILLNUMBER="sourcebillnumber";
	public final static String SOURCEBILLNO="sourcebillno";
	public final static String SOURCEBILLID="fsourcebillid";
	public final static String BUILDSTATE="buildstate";
	public final static String ACCOUNTBOOKID="accountbookid";
	public final static String ACCOUNTBOOK="accountbook";
	public final static String VCHTEMPLATEID="vchtemplateid";
	public final static String VCHTEMPLATENO="vchtemplateno";
	public final static String VCHTEMPLATE="vchtemplate";
	public final static String ISEXCEPTIONREPORT="isexceptionreport";
	public final static String BUILDTYPE="buildtype";
	public final static String ERRORRESULT = "errorresult";

	public final static String BUILDVOUCHERTYPE = "buildvouchertype";
	public final static String ORGID = "orgid";
	public final static String ORG = "org";
	public final static String EXCEPTIONINFO = "exceptioninfo";

	/**
	 * Container name used in the local cache keys for user, voucher template and bill-type name
	 * lookups.
	 */
	private static final String BuildreportConfigContainer = "fi-ai-buildreport";

	/**
	 * Route used by the queries that read both tracker tables in one statement.
	 */
	public static final DBRoute AI = DBRoute.of("ai");


	/**
	 * 支持回写多bill多vch关系
	 * @param operation
	 * @param vchID2BillNo
	 */
	public static void dapWriteBack(VoucherOperation operation,Map<Long, String> vchID2BillNo) {
		// Each map in a bill type's list holds a bill id at most once, so a bill tied to several
		// vouchers goes out in separate write-back calls, one map each.
		Map<String, List<Map<Long, Voucher>>> map = getBilltypeAndVoucher(vchID2BillNo);
		for(Map.Entry<String, List<Map<Long, Voucher>>> mapEntry: map.entrySet()) {
			for( Map<Long, Voucher> voucher:mapEntry.getValue()) {
				writeBackBizBill(operation,mapEntry.getKey(),voucher);
			}
		}
	}

	/**
	 * 获取删除时需要处理的凭证id，同时记录凭证id与单据id的对应关系
	 * @param billPks 单据数据包id
	 * @param billType 单据类型
	 * @param voucherAndBill 凭证id -> 单据id集合
	 * @return 凭证id集合
	 */
	public static Set<Long> getBuildVchForDelete(Collection<Object> billPks,String billType,Map<Long, Set<Long>> voucherAndBill) {
		// Bill ids go out in batches of 10000. For 25000 ids, queries run at i = 10000, 20000 and
		// 25000, the last one flushed by i == size. Ten thousand ids or fewer go out in one query.
		int size = billPks.size();
		if (size > 10000) {
			Set<Long> vchids = new HashSet<>();
			Set<Object> cache = new HashSet<>(billPks.size());
			int i = 0;
			for (Object billid:billPks) {
				cache.add(billid);
				i++;
				// Skip ahead until a batch is full or the last id has been added.
				if(i%10000!=0 &&i!=size) {
					continue;
				}
				// Ids are joined to text here and parsed back by splitIds, so each id must print
				// as a decimal long.
				String joinids = StringUtils.join(cache.toArray(), ',');
				Set<Long> vchidsTmp = getVchidsForDelete(billType,joinids,voucherAndBill);
				vchids.addAll(vchidsTmp);
				cache.clear();
			}
			return vchids;
		}else {
			String joinids = StringUtils.join(billPks.toArray(), ',');
			return getVchidsForDelete(billType, joinids, voucherAndBill);
		}
	}

	/**
	 * As a side effect, fills voucherAndBill with voucher id to bill ids. A voucher built from
	 * several bills of this type collects all of them, and callers may pass the same map across
	 * batches to merge the results.
	 */
	private static Set<Long> getVchidsForDelete(String billType,String joinids,Map<Long, Set<Long>> voucherAndBill) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fvoucherid,fsourcebillid from t_ai_daptracker where");
		sql.appendIn(" fsourcebillid ", splitIds(joinids));
		sql.append(" and fbilltype = ?", new Object[] {billType});
		Set<Long> idSet = new HashSet<>(16);
		try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVchidsForDelete", DBRoute.of("gl"), sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				idSet.add(row.getLong("fvoucherid"));
				voucherAndBill.computeIfAbsent(row.getLong("fvoucherid"), m -> new HashSet<>(8))
						.add(row.getLong("fsourcebillid"));
			}
		}
		return idSet;
	}

	/**
	 * Turns the comma-joined text back into Long values for the IN list. A part that is not a
	 * number throws NumberFormatException.
	 */
	private static Object[] splitIds(String joinids) {
		String[] parts = joinids.split(",");
		Object[] ids = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ids[i] = Long.valueOf(parts[i].trim());
		}
		return ids;
	}

	/**
	 * 删除单据时回写
	 * @param operation 删除单据的操作
	 * @param map 单据类型 -> 单据id与凭证的对应关系
	 */
	public static void dapWriteBackFromDelete(VoucherOperation operation,Map<String, List<Map<Long, Voucher>>> map) {
		// The map has the same shape as the one getBilltypeAndVoucher builds: bill type to a list
		// of bill-id-to-Voucher maps.
		for(Map.Entry<String, List<Map<Long, Voucher>>> mapEntry: map.entrySet()) {
			for( Map<Long, Voucher> voucher:mapEntry.getValue()) {
				writeBackBizBill(operation,mapEntry.getKey(),voucher);
			}
		}
	}

	public static void writeBackBizBill(VoucherOperation operation,String billEntityNumber,long id,long vch){
		// With no bill type, the id argument is ignored. Every tracker row of the voucher supplies
		// its own bill type and bill id, and each row gets a separate write-back call.
		if(billEntityNumber==null) {
			DynamicObject[] trackers = BusinessDataServiceHelper.load("ai_daptracker",
					"sourcebillid,billtype.id",
					new QFilter[]{new QFilter("voucherid", "=", vch)});

			for(DynamicObject tracker:trackers){
				billEntityNumber = tracker.get("billtype.id").toString();
				id = tracker.getLong("sourcebillid");
				callBillWriteBack(operation, billEntityNumber, id, vch);
			}
		}else {
			callBillWriteBack(operation,billEntityNumber,id,vch);
		}
	}

	private static void callBillWriteBack(VoucherOperation operation, String billEntityNumber, long id, long vch){
		// Looks up the plugin class by bill type and creates it reflectively on every call.
		// Nothing happens when no plugin is configured or the class implements neither interface.
		Map<String, String> plugins = getWriteBackPlugins();
		String plugin = plugins.get(billEntityNumber);
		if(StringUtils.isNotEmpty(plugin)) {
			// The plugin runs in its own new transaction. Any failure is logged and rethrown
			// wrapped in a RuntimeException.
			try(TXHandle t = TX.requiresNew("DapVoucherUtil.callBillWriteBack")){
				Object newInstance = Class.forName(plugin.trim()).newInstance();
				// The batch interface is checked first. It gets a one-entry map whose Voucher
				// carries the number read from gl_voucher.
				if(newInstance instanceof IDapWriteBackBatch) {
					IDapWriteBackBatch back = (IDapWriteBackBatch) newInstance;
					Map<Long, Voucher> vm = new HashMap<Long, Voucher>();
					Voucher v = new Voucher();
					v.setId(vch);
					DynamicObject vch2 = BusinessDataServiceHelper.loadSingle(vch, "gl_voucher", "id,billno");
					v.setVoucherNo(vch2.getString("billno"));
					vm.put(id, v);
					back.writeBack(operation, billEntityNumber, vm);
				}else if(newInstance instanceof IDapWriteBack){
					IDapWriteBack back = (IDapWriteBack) newInstance;
					back.writeBack(operation, id, vch);
				}

			} catch (Throwable e) {
				log.error(e);
				throw new RuntimeException(e);
			}
		}
	}

	public static void writeBackBizBill(VoucherOperation operation,Long vch) {
		// Groups the voucher's tracker rows by bill type and runs one batch write-back per type.
		DynamicObject[] trackers = BusinessDataServiceHelper.load("ai_daptracker",
				"sourcebillid,billtype.id",
				new QFilter[]{new QFilter("voucherid", "=", vch)});

		Map<String,Map<Long, Voucher>> map=new HashMap<>();
		// One Voucher instance, carrying only its id, is shared by every bill. Its reoper stays
		// unset, so on Create or Delete all bills fall into a single null-operator group.
		Voucher vch2 = new Voucher();
		vch2.setId(vch);
		for(DynamicObject tracker:trackers){
			String billEntityNumber = tracker.get("billtype.id").toString();
			Long id = tracker.getLong("sourcebillid");
			Map<Long, Voucher> newBillToVch = map.get(billEntityNumber);
			if(newBillToVch==null) {
				newBillToVch = new HashMap<>();
				map.put(billEntityNumber, newBillToVch);
			}
			newBillToVch.put(id, vch2);
		}
		for( Map.Entry<String, Map<Long, Voucher>> mapEntry:map.entrySet()) {
			callBillWriteBack(operation, mapEntry.getKey(), mapEntry.getValue());
		}
	}

	/**
	 * Entry point for callers that already hold one bill type's bill-id-to-Voucher map.
	 */
	public static void writeBackBizBill(VoucherOperation operation,String billEntityNumber,Map<Long, Voucher> billToVch) {
		callBillWriteBack(operation, billEntityNumber, billToVch);
	}

	private static void callBillWriteBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch){
		log.info("--DAP--excuteWriteoperation--start--");
		/**
		 * 1、提交操作，过滤掉已不存在的总账凭证对应的记录。
		 * 2、生成、删除操作，按操作人分组更新单据的生成标识。
		 * 3、有回写插件时，调用单据所在应用的回写服务。
		 */
		if (VoucherOperation.Submit ==operation) {
			// On Submit, vouchers no longer in gl_voucher are dropped. If none of them exist, the
			// method returns before any flag update or plugin call.
			Set<Long> vchIds = billToVch.values().stream().map(Voucher::getId).collect(Collectors.toSet());
			if (!vchIds.isEmpty()) {
				Set<Long> existVchIds = new HashSet<>(vchIds.size());
				try (final DataSet rows = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil",
						"gl_voucher", "id",
						new QFilter[]{new QFilter("id", "in", vchIds)}, null)) {
					for (Row row : rows) {
						existVchIds.add(row.getLong("id"));
					}
				}
				if (existVchIds.isEmpty()) {
					return;
				}
				// existVchIds is a subset of vchIds, so a smaller size means some are missing. For
				// example, {101→v1, 102→v2} with only v1 found narrows to {101→v1}.
				if (existVchIds.size() < vchIds.size()) {
					Map<Long, Voucher> temMap = new HashMap<>(existVchIds.size());
					for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
						if (existVchIds.contains(entry.getValue().getId())) {
							temMap.put(entry.getKey(), entry.getValue());
						}
					}
					billToVch = temMap;
				}
			}
		}
		if(VoucherOperation.Create ==operation ||VoucherOperation.Delete ==operation){

			// Groups bill ids by the operator stored on each Voucher. For example, bills 5 and 6
			// by operator A and bill 7 by B give {A:[5,6], B:[7]}, and each group gets one flag
			// update.
			Map<String, List<Long>> result = new HashMap<String, List<Long>>(billToVch.size());
			billToVch.entrySet().forEach(entry ->{
				Voucher vch = entry.getValue();
				Long sourcebillId = entry.getKey();
				List<Long> computeIfAbsent = result.computeIfAbsent(vch.getReoper(),c -> new ArrayList<Long>(16));
				computeIfAbsent.add(sourcebillId);
			});
			// Create maps to DELETEWRITE and Delete to INSERTWRITE. What each type writes is
			// decided in DapBuildVoucherCommonUtil.
			DapBuildVoucherCommonUtil.executeType c =    VoucherOperation.Create ==operation?DapBuildVoucherCommonUtil.executeType.DELETEWRITE:DapBuildVoucherCommonUtil.executeType.INSERTWRITE;
			for(Map.Entry<String,List<Long>> v: result.entrySet()) {
				// Each operator group commits in its own transaction. A failure is logged and
				// rethrown, which stops the later groups but leaves earlier groups committed.
				try(TXHandle tx = TX.requiresNew()){
					// 状态还原 或  生成状态都在这里
					DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityNumber,  v.getKey(), v.getValue(),c);
				}catch(Throwable e) {
					log.error("DapVoucherUtil.executeWriteBillDBOperation.error:"+e.getMessage());
					throw  e;
				}

			}
			//更新事件表（ai_event）汇总状态
			if(billEntityNumber.equals("ai_event")||billEntityNumber.startsWith("fah_e_")){
				// Create sets fhasvoucher to true and Delete sets it to false.
				final boolean HasVoucher = (VoucherOperation.Create == operation);
				List<Long> eventIds = new ArrayList<>(billToVch.keySet());
				// More than 1998 ids are split through DapBuildVoucherCommonUtil.splitbatch with
				// size 999, one update per part. Smaller lists go out in a single update.
				if (eventIds.size() > 1998) {
					List<List<Long>> prtIds = DapBuildVoucherCommonUtil.splitbatch(eventIds, 999);//事件id分批处理，防止sqlBuilder内部再分拆
					for (List<Long> pIds : prtIds) {
						final SqlBuilder sqlBuilder = new SqlBuilder();
						sqlBuilder.append("update t_ai_event set fhasvoucher=? where ", new Object[]{HasVoucher}).appendIn(" fid ", pIds.toArray());
						// These updates run in the caller's transaction, not in the per-operator
						// transactions above.
						DB.execute(DBRoute.of("ai"), sqlBuilder);
					}

				} else {

					final SqlBuilder sqlBuilder = new SqlBuilder();
					sqlBuilder.append("update t_ai_event set fhasvoucher=? where ", new Object[]{HasVoucher}).appendIn(" fid ", eventIds.toArray());
					DB.execute(DBRoute.of("ai"), sqlBuilder);

				}
			}
		}
		log.info("--DAP--excuteWriteoperation--end--");
		log.info("DapVoucherUtil#callBillWriteBack-start");
		log.info("DapVoucherUtil#callBillWriteBack-start");
		log.info("DapVoucherUtil#operation--value:"+operation.value);
		// The plugin step runs for every operation, Submit included, and uses the possibly
		// narrowed map.
		Map<String, String> plugins = getWriteBackPlugins();
		String plugin = plugins.get(billEntityNumber);
		log.info("DapVoucherUtil#callBillWriteBack-plugin-"+billEntityNumber+"-"+plugin);
		log.info("DapVoucherUtil#billIds:"+billToVch.keySet());
		if(StringUtils.isNotEmpty(plugin)) {
			try(TXHandle t = TX.requiresNew("DapVoucherUtil.callBillWriteBack")){
				// Vouchers cross the service boundary as JSON strings keyed by bill id.
				Map<Long, String> billToVchParam = new HashMap<Long, String>();
				billToVch.forEach((k,voucher)-> {
					billToVchParam.put(k, SerializationUtils.toJsonString(voucher));
				});
				// The bill's service app id is resolved once from entity metadata and then served
				// from the local cache under this key.
				String key = "dap_ServiceLookup_getServiceAppId_"+billEntityNumber;
				LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, key);
				String serviceAppId = DapBuildVoucherLocalCache.get(cacheKey,String.class);
				if(serviceAppId==null) {
					MainEntityType et = EntityMetadataCache.getDataEntityType(billEntityNumber);
					serviceAppId = ServiceLookup.getServiceAppId(et.getAppId());
					DapBuildVoucherLocalCache.put(cacheKey,serviceAppId);
				}
				DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class,serviceAppId);
				// Runs the remote writeBack with the plugin class name, the operation value, the
				// bill type and the serialized map.
				dispatchService.invoke("kd.bos.ext.fi.servicehelper.ServiceFactory", "DapWriteBackService", "writeBack",
						new Object[] {plugin.trim(), operation.getValue(),billEntityNumber,billToVchParam});
				log.info(billEntityNumber+"-插件:"+plugin.trim());
			} catch (Exception e) {
				log.error("DapVoucherUtil#callBillWriteBack-error-");
				log.error(e);
				// The report is saved in its own new transactions and swallows its own errors, so
				// it remains even when the rethrown exception rolls back the caller.
				generateExceptionReport(e,billEntityNumber,ResManager.loadKDString("反写异常", "DapVoucherUtil_01", "bos-ext-fi"),null);
				throw  e;
			}
		}
		log.info("DapVoucherUtil#callBillWriteBack-end");
	}
	public static Map<Long, String> validateBizBill(VoucherOperation operation,String billEntityNumber,Map<Long, Voucher> billToVch) {
		// Same dispatch as the write-back, but calls validate and returns the service's result
		// cast to a map. Returns null when the bill type has no plugin. The app id is looked up
		// fresh on each call, without the cache.
		Map<String, String> plugins = getWriteBackPlugins();
		String plugin = plugins.get(billEntityNumber);
		if(StringUtils.isNotEmpty(plugin)) {

			Map<Long, String> billToVchParam = new HashMap<Long, String>();
			billToVch.forEach((k,v)-> {
				billToVchParam.put(k, SerializationUtils.toJsonString(v));
			});
			MainEntityType et = EntityMetadataCache.getDataEntityType(billEntityNumber);
			String serviceAppId = ServiceLookup.getServiceAppId(et.getAppId());
			DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class,serviceAppId);
			return (Map<Long, String>) dispatchService.invoke("kd.bos.ext.fi.servicehelper.ServiceFactory", "DapWriteBackService", "validate",
						new Object[] {plugin.trim(), operation.getValue(),billEntityNumber,billToVchParam});
		}
		return null;
	}
	private static Map<String, String> getWriteBackPlugins(){
		// Loads every ai_dapconfig row once and caches bill entity id to plugin class in the "ai"
		// app cache. Rows missing either value are skipped, and a later row for the same bill
		// entity overwrites an earlier one.
		IAppCache cache = AppCache.get("ai");
		Map<String, String> plugins = cache.get("ai-dap-writebackplugin", Map.class);
		if(plugins==null) {
			plugins=new HashMap<String,String>();
			DynamicObject[] ds = BusinessDataServiceHelper.load("ai_dapconfig","billentity.id,writebackplugin",null);
			if(ds!=null&&ds.length>0) {
				for(DynamicObject d:ds) {
					String plugin = d.getString("writebackplugin");
					if(StringUtils.isNotEmpty(plugin)) {
						String billKey = d.getString("billentity.id");
						if(StringUtils.isNotEmpty(billKey)) {
							plugins.put(billKey, plugin);
						}
					}
				}
			}
			// An empty map is cached too, so while the entry is present no further config query
			// runs.
			cache.put("ai-dap-writebackplugin", plugins);
		}
		return plugins;
	}
	@SdkDeprecated
	@Deprecated
	public static Set<Long> getBuildVch(Collection<Object> billPks) {
		// Same 10000-id batching as getBuildVchForDelete, but matches tracker rows of any bill
		// type and records no voucher-to-bill mapping.
		int size = billPks.size();
		if (size > 10000) {
			Set<Long> vchids = new HashSet<>();
			Set<Object> cache = new HashSet<>(billPks.size());
			int i = 0;
			for (Object billid:billPks) {
				cache.add(billid);
				i++;
				if(i%10000!=0 &&i!=size) {
					continue;
				}
				String joinids = StringUtils.join(cache.toArray(), ',');
				Set<Long> vchidsTmp = getVchids(joinids);
				vchids.addAll(vchidsTmp);
				cache.clear();
			}
			return vchids;
		}else {
			String joinids = StringUtils.join(billPks.toArray(), ',');
			return getVchids(joinids);
		}

	}
	private static Set<Long> getVchids(String joinids) {
		// Voucher ids of every tracker row for these bills, whatever the bill type.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fvoucherid from t_ai_daptracker where");
		sql.appendIn(" fsourcebillid ", splitIds(joinids));
		Set<Long> idSet = new HashSet<>(16);
		try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVchids", DBRoute.of("gl"), sql)) {
			while (dataSet.hasNext()) {
				idSet.add(dataSet.next().getLong("fvoucherid"));
			}
		}
		return idSet;
	}
	@SdkDeprecated
	public static Set<Long> getBuildVch(Collection<Object> billPks,String billType) {
		// Same batching as getBuildVchForDelete, filtered by bill type, but without recording the
		// voucher-to-bill mapping.
		int size = billPks.size();
		if (size > 10000) {
			Set<Long> vchids = new HashSet<>();
			Set<Object> cache = new HashSet<>(billPks.size());
			int i = 0;
			for (Object billid:billPks) {
				cache.add(billid);
				i++;
				if(i%10000!=0 &&i!=size) {
					continue;
				}
				String joinids = StringUtils.join(cache.toArray(), ',');
				Set<Long> vchidsTmp = getVchids(billType,joinids);
				vchids.addAll(vchidsTmp);
				cache.clear();
			}
			return vchids;
		}else {
			String joinids = StringUtils.join(billPks.toArray(), ',');
			return getVchids(billType, joinids);
		}

	}
	/**
	 * 获取删除传递凭证id
	 * @param billType
	 * @param joinids
	 * @return
	 */
	private static Set<Long> getVchids(String billType,String joinids) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fvoucherid from t_ai_daptracker where");
		sql.appendIn(" fsourcebillid ", splitIds(joinids));
		sql.append(" and fbilltype = ?", new Object[] {billType});
		Set<Long> idSet = new HashSet<>(16);
		try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVchids", DBRoute.of("gl"), sql)) {
			while (dataSet.hasNext()) {
				idSet.add(dataSet.next().getLong("fvoucherid"));
			}
		}
		return idSet;
	}

	/**
	 * 获取删除传递凭证id
	 * @param billPks 单据数据包id
	 * @param billType 单据类型
	 * return 传递凭证id集合
	 */
	public static Set<Long> getBuildData(Collection<Object> billPks,String billType) {
		// Batches of 10000 bill ids, as in getBuildVchForDelete, but each batch set is passed
		// straight to the query without a round trip through text.
		int size = billPks.size();
		if (size > 10000) {
			Set<Long> vchIdsSet = new HashSet<>(billPks.size());
			Set<Object> cache = new HashSet<>(billPks.size());
			int i = 0;
			for (Object billId:billPks) {
				cache.add(billId);
				i++;
				if(i%10000!=0 &&i!=size) {
					continue;
				}
				// The callee copies the set with toArray before cache is cleared, so the clear
				// does not affect the query.
				Set<Long> vchIdsTmp = getXLAIdAndVchIds(billType,cache);
				vchIdsSet.addAll(vchIdsTmp);
				cache.clear();
			}
			return vchIdsSet;
		}else {
			return getXLAIdAndVchIds(billType,new HashSet<>(billPks));
		}
	}

	/**
	 * Collects voucher ids from both trackers in one UNION ALL: ai tracker rows of this bill type,
	 * plus fah tracker GL header ids whose status is "4". An id found in both collapses in the
	 * result set.
	 */
	private static Set<Long> getXLAIdAndVchIds(String billType,Set<Object> billIds) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select FVOUCHERID fGlVchId from t_ai_daptracker where");
			sql.append(" fbilltype =?",new Object[] {billType});
			sql.appendIn(" and FSOURCEBILLID ", billIds.toArray());
		sql.append(" union all");
		sql.append(" select FGL_HEADER_ID fGlVchId from t_fah_evt_tracker where");
			sql.append(" fsrc_billtype =?",new Object[]{billType});
			sql.append("  and fstatus =?",new Object[]{"4"});
			sql.appendIn(" and fsrc_billid ", billIds.toArray());
		Set<Long> fahAndAiTrackerSet = new HashSet<>();
		try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdByFahAndAiTracker", AI, sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				fahAndAiTrackerSet.add(row.getLong("fGlVchId"));
			}
		}
		return fahAndAiTrackerSet;
	}

	/**
	 * 获取 已传递过凭证的数据来源类型和单据id
	 * @param billType 单据类型
	 * @param billIds 单据id
	 * return 数据来源类型 单据id
	 */

	public static Map<String ,Set<Long>> getBillIdByFahAndAiTracker(String billType,Set<Long> billIds) {
		// Keys results by source: "DAP" for ai tracker rows and "EVT" for fah rows with status
		// "4". A key is absent when its side matches nothing. There is no batching, so every id
		// goes into both IN lists.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select 'DAP' fDataSrcType, FSOURCEBILLID fSrcBillId from t_ai_daptracker where");
		sql.appendIn(" FSOURCEBILLID ",  billIds.toArray());
		sql.append(" and fbilltype =?", new Object[] {billType});
		sql.append(" union all");
		sql.append(" select 'EVT' fDataSrcType, FSRC_BILLID fSrcBillId from t_fah_evt_tracker where");
		sql.appendIn(" fsrc_billid ", billIds.toArray());
		sql.append(" and fsrc_billtype =?",new Object[]{billType});
		sql.append(" and fstatus =?",new Object[]{"4"});
		Map<String,Set<Long>> fahAndAiTrackerMap = new HashMap<>();
		try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdByFahAndAiTracker", AI, sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				fahAndAiTrackerMap.computeIfAbsent(row.getString("fDataSrcType"), k -> new HashSet<>())
						.add(row.getLong("fSrcBillId"));
			}
		}
		return fahAndAiTrackerMap;
	}

	/** 根据FGL_HEADER_ID集合 获取集合中已传递过凭证的集合
	 * @param vchIdSet FGL_HEADER_ID的集合
	 * @return 返回凭证已传递过的
	 */
	public static Set<Long> getVoucherIdsByVoucherIdSet(Set<Long> vchIdSet){
		// Returns the part of the input whose fah tracker rows have status "4". Ids with no such
		// row are left out.
		SqlBuilder sql = new SqlBuilder();
		sql.append(" select FGL_HEADER_ID from t_fah_evt_tracker where");
		sql.appendIn(" FGL_HEADER_ID ", vchIdSet.toArray());
		sql.append(" and fstatus = ?", new Object[] {"4"});

		Set<Long> voucherIds = new HashSet<>(vchIdSet.size());
		try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", AI, sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				voucherIds.add(row.getLong("FGL_HEADER_ID"));
			}
		}
		return voucherIds;
	}

	/**
	 * 根据传入的凭证id集合查询关联在一起的多个凭证id
	 * @param vchIds 凭证id
	 * @return 凭证id
	 */
	public static Set<Long> queryMergeVoucherIds(Set<Long> vchIds){
		//1-12345,1-12346(关联)
		//2-12347,2-12348(关联)
		//3-12349(单个)
		Set<Long> duplicateVchIds = new HashSet<>(vchIds.size());
		// First query: maps each source bill to those of the input headers it produced. Only input
		// headers can enter this map.
		SqlBuilder sql = new SqlBuilder();
		sql.append(" select FGL_HEADER_ID,fsrc_billid from t_fah_evt_tracker where");
		sql.appendIn(" FGL_HEADER_ID ", vchIds.toArray());
		sql.append(" and fstatus = ?", new Object[] {"4"})
			.append(" order by FGL_HEADER_ID ");
		// key数据源id,value 凭证id
		Map<Long,Set<Long>> billIdAndVchIdMap = new HashMap<>(vchIds.size());
		try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", AI, sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long fsrcBillid = row.getLong("fsrc_billid");
				Long fglHeaderId = row.getLong("FGL_HEADER_ID");
				billIdAndVchIdMap.computeIfAbsent(fsrcBillid,k ->new HashSet<>()).add(fglHeaderId);
			}
		}
		if (!billIdAndVchIdMap.isEmpty()) {
			// Second query: finds bills with more than one status "4" row, and returns their
			// mapped input headers. For input {12345, 12349}, where bill 1 has 12345 and 12346 and
			// bill 3 has only 12349, the result is {12345}.
			sql = new SqlBuilder();
			sql.append(" select fsrc_billid from t_fah_evt_tracker where");
			sql.appendIn(" fsrc_billid ", billIdAndVchIdMap.keySet().toArray());
			sql.append(" and fstatus = ?", new Object[] {"4"})
					.append(" group by fsrc_billid having count(fsrc_billid) > 1 ");
			try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", AI, sql)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					Long fsrcBillid = row.getLong("fsrc_billid");
					duplicateVchIds.addAll(billIdAndVchIdMap.get(fsrcBillid));
				}
			}
		}
		return duplicateVchIds;
	}

	/**
	 * 获取单据已传递过的单据id
	 * @param pkIds 单据数据包id
	 * @param billType 单据类型
	 * return 单据已传递的单据id
	 */
	public static List<Long> getBuildedBill(List<Object> pkIds,String billType) {
		// One entry per matching tracker row, so a bill with several tracker rows appears more
		// than once.
		List<Long> result = new ArrayList<>(16);
		QFilter typeFilter = new QFilter("billtype","=",billType);
		QFilter idFilter = new QFilter("sourcebillid","in",pkIds);
		DynamicObjectCollection dys = QueryServiceHelper.query("ai_daptracker","id,sourcebillid"
				,new QFilter[] {typeFilter,idFilter});
		for(DynamicObject dynamicObject:dys) {
			result.add(dynamicObject.getLong("sourcebillid"));
		}
		return result;
	}
	
	/**
	 * 获取需要记录过账日期的业务单据id
	 * @param pkIds 单据数据包id
	 * @param billType 单据类型
	 * return 单据id
	 */
	public static List<Long> getBookdateSourceIds(List<Object> pkIds,String billType) {
		// Same lookup as getBuildedBill, but against the posting-date record entity
		// ai_bookdatereconds.
		List<Long> result = new ArrayList<>(16);
		QFilter typeFilter = new QFilter("billtype","=",billType);
		QFilter idFilter = new QFilter("sourcebillid","in",pkIds);
		DynamicObjectCollection dys = QueryServiceHelper.query("ai_bookdatereconds","id,sourcebillid",
				new QFilter[] {typeFilter,idFilter});
		for(DynamicObject dynamicObject:dys) {
			result.add(dynamicObject.getLong("sourcebillid"));
		}
		return result;
	}

	/**
	 * 获取业务单据的过账日期记录
	 * @param pkIds 单据id
	 * @param billType 单据类型
	 * return 过账日期记录，按index降序
	 */
	public static List<HashMap<String, Object>> getBookdateReconds(List<Long> pkIds, String billType) {
		// Each row becomes a four-key map: id, index, sourcebillid and oldbookdate. Rows come back
		// in descending index order across all the bills.
		List<HashMap<String, Object>> result = new ArrayList<>(16);
		QFilter typeFilter = new QFilter("billtype","=",billType);
		QFilter idFilter = new QFilter("sourcebillid","in",pkIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.operation.TransBookdateService",
				"ai_bookdatereconds",
				"id,sourcebillid,index,oldbookdate",
				new QFilter[] {typeFilter,idFilter}, " index desc")) {
			for(Row row:ds) {
				HashMap<String, Object> map = new HashMap<>(4);
				map.put("id", row.getLong("id"));
				map.put("index", row.get("index"));
				map.put("sourcebillid", row.getLong("sourcebillid"));
				map.put("oldbookdate", row.get("oldbookdate"));
				result.add(map);
			}
		}
		return result;
	}

	/**
	 * 从%s_dapn表中查询业务单据id
	 * @param route
	 * @param pkIds 单据数据包id
	 * @param tableName 表名前缀
	 * return 单据id
	 */
	public static List<Long> getNogenVch(DBRoute route,List<Object> pkIds,String tableName) {
		// The table name is the given prefix plus "_dapn". If that table does not exist, the
		// result is an empty list. Otherwise ids are queried in batches of 2000.
		List<Long> resultList = new ArrayList<>(16);
		String temptable = "%s_dapn";
		temptable = String.format(temptable, tableName);
		boolean result = DB.exitsTable(route, temptable);
		if(result) {
			List<List<Object>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(pkIds, 2000);
			for(List<Object> sp:splitbatch) {
				String querySql ="select fsourcebillid from %s_dapn where";
				querySql = String.format(querySql, tableName);
				SqlBuilder sql = new SqlBuilder();
				sql.append(querySql);
				sql.appendIn(" fsourcebillid ", sp.toArray());
				try (DataSet ds = DB.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil", route,
						sql)) {
					while (ds.hasNext()) {
						resultList.add(ds.next().getLong("fsourcebillid"));
					}
				}
			}



		}
		return resultList;
	}


	/**
	 * 该方法保存数据
	 * @param report
	 */
	private static void saveExceptionReport(DynamicObject[] report, List<DynamicObject> reportNew) {
		// The two saves use separate new transactions. If the LogORM insert fails, the
		// ai_buildreport save already committed stays.
		try (TXHandle txHandle = TX.requiresNew()) {
			SaveServiceHelper.save(report);
		}
		try (TXHandle txHandle = TX.requiresNew()) {
			LogORM logORM2 = LogORM.create();
			logORM2.insert(reportNew);
		}
	}

	/**
	 * 生成异常记录
	 * @param e
	 */
	public static void generateExceptionReport(Exception e, String billEntityNumber,String message,String templateId) {
		// The class lock serializes every report builder in this class. Any exception inside is
		// logged and swallowed, so callers never see this method fail.
		synchronized (DapVoucherUtil.class) {
			try {
				String traceId = RequestContext.get().getTraceId();
				String printError = ExceptionUtils.getExceptionStackTraceMessage(e);
				log.info(printError);
				DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
				report.set("sourcebill", billEntityNumber);
				// The message goes into both bill-number fields, because this report has no bill.
				report.set("sourcebillno", message);
				report.set("glvoucherno", message); //赋值给兼容字段凭证号
				report.set("buildstate", "1");
				report.set("createtime", new Date());
				// The user id from the request context must parse as a long. Otherwise the outer
				// catch ends the method and nothing is saved.
				report.set("creator", Long.parseLong(RequestContext.get().getUserId()));
				report.set("traceid", traceId);
				if(StringUtils.isNotBlank(templateId)){
					report.set("vchtemplate_id",templateId);
				}
				Long userId = Long.parseLong(RequestContext.get().getUserId());
				String userName = getUserNameById(userId);
				List<DynamicObject> resultNew = new ArrayList<>(1);
				String sourceBillName = getBillTypeNameById(billEntityNumber);
				DynamicObject queryNew = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
				queryNew.set(SOURCEBILL, sourceBillName);
				queryNew.set(SOURCEBILLNUMBER, billEntityNumber);
				// The head record's error text is left empty when the message is longer than 199
				// characters or is null.
				message = message != null ? (message.length() > 199 ? "" : message) : "";
				queryNew.set(ERRORRESULT, message);
				queryNew.set(BUILDSTATE, "1");
				queryNew.set(OPDATE, new Date());
				queryNew.set(USERNAME, userName);
				queryNew.set("traceid", traceId);
				// A non-null template id must parse as a long. When the template lookup finds
				// nothing, only the id is stored.
				if (templateId != null) {
					Long tempId = Long.parseLong(templateId);

					Tuple<String, String> tuple = getVchTemplateById(tempId);
					queryNew.set(VCHTEMPLATEID, templateId);
					if (tuple != null) {
						queryNew.set(VCHTEMPLATE, tuple.item1);
						queryNew.set(VCHTEMPLATENO, tuple.item2);
					}
				}
				queryNew.set(ISEXCEPTIONREPORT, "1");
				queryNew.set(EXCEPTIONINFO, printError);
				resultNew.add(queryNew);
				DynamicObjectCollection collection = report.getDynamicObjectCollection("entryentity");
				int index = 0;
				int seq = 0;
				int times = 0;
				// Splits the stack text into entry rows of up to 1000 characters, with at most 15
				// rows, so at most 15000 characters are kept. For 2500 characters this gives three
				// rows with seq 0, 1 and 2 holding 1000, 1000 and 500 characters. Empty text still
				// yields one empty row.
				do {
					DynamicObject entryDo = (DynamicObject) collection.getDynamicObjectType().createInstance();
					entryDo.set("checkitem", "5");
					entryDo.set("errlevel", "0");
					entryDo.set("seq", seq++);
					index = printError.length() > 1000 ? 1000 : printError.length();
					entryDo.set("message", printError.substring(0, index));
					printError = printError.substring(index);
					collection.add(entryDo);
					times++;
				} while (printError.length() > 0 && times < 15);//最多15段，每段1000字

				saveExceptionReport(new DynamicObject[] { report },resultNew);
			} catch (Exception exc) {
				log.error(ExceptionUtils.getExceptionStackTraceMessage(exc));
			}
		}
	}
	/**
	 * 用于判断具体实体来自form还是list
	 * @param view
	 * @return
	 */
	public static String getEntityIdFromView(IFormView view){
		// Returns null when the view is neither a list view nor a bill view.
		String EntityId = null;
		if(view instanceof IListView){
			IListView listView = (IListView)view;
			EntityId =listView.getBillFormId();
		}else if(view instanceof IBillView){
			IBillView listView = (IBillView)view;
			EntityId =listView.getEntityId();
		}
		return EntityId;
	}
	/**
	 * 增加单据类型的过滤
	 * @param view
	 * @param filterList
	 */
	public static void addBillTypeFilter(IFormView view,List<QFilter> filterList){
		String billType=getEntityIdFromView(view);
		addBillTypeFilter(billType,filterList);
	}

	/**
	 * 增加单据类型的过滤
	 * @param billType
	 * @param filterList
	 */
	public static void addBillTypeFilter(String billType,List<QFilter> filterList){
		// A null or empty bill type adds no filter.
		if(billType!=null && StringUtils.isNotEmpty(billType)){
			QFilter billTypeFilter=new QFilter("billType", "=",billType);
			filterList.add(billTypeFilter);
		}
	}

	public static Map<String ,List<Map<Long, Voucher>>> getBilltypeAndVoucher(Map<Long, String> vchID2BillNo){
		// Voucher ids are joined into the SQL text. The numbers come from the values of
		// vchID2BillNo, and the operator comes from each tracker row.
		String joinids = StringUtils.join(vchID2BillNo.keySet().toArray(), ',');
		Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher = DB.query(DBRoute.of("gl"),"select fvoucherid,fbilltype,fsourcebillid,freoper from t_ai_daptracker "
				+ "where fvoucherid in (" + joinids + ")",new Object[] {},e ->{
					Map<String, List<Map<Long, Voucher>>> mapt = new HashMap<>();
					while (e.next()) {
						String billEntityNumber = e.getString("fbilltype");
						Long billID = e.getLong("fsourcebillid");
						String reoper = e.getString("freoper");
						List<Map<Long, Voucher>> newBillToVch = mapt.get(billEntityNumber);
						if(newBillToVch==null) {
							newBillToVch = new ArrayList<>();
							mapt.put(billEntityNumber, newBillToVch);
						}
						Voucher vch = new Voucher();
						vch.setId(e.getLong("fvoucherid"));
						vch.setVoucherNo(vchID2BillNo.get(vch.getId()));
						vch.setReoper(reoper);
						Map<Long, Voucher> idAndBillno = null;
						// A row goes into the first map of its bill type that lacks its bill id,
						// or else into a new map. For vouchers 1 and 2 of bill 7, then voucher 3
						// of bill 8, the result is [{7→v1, 8→v3}, {7→v2}].
						for (Map<Long, Voucher> voucher : newBillToVch) {
							if (!voucher.containsKey(billID)) {
								idAndBillno = voucher;
								break;
							}
						}
						if (idAndBillno == null) {
							idAndBillno = new HashMap<>();
						}
						idAndBillno.put(billID, vch);
						if (!newBillToVch.contains(idAndBillno)) {
							newBillToVch.add(idAndBillno);
						}
					}
					return mapt;
				});
		return billtypeAndVoucher;
	}
	public static void generateExceptionReport(Exception e, String billEntityNumber,List<Object> billids,String message,Object templateId,Object bookId,Boolean eventClass) {
		// Passes no stack text, so the trace is built from the exception.
		generateExceptionReport(e,billEntityNumber,billids,message,templateId,bookId,eventClass,null);
	}

	/**
	 * 生成异常报告
	 * @param e
	 */
	public static void generateExceptionReport(Exception e, String billEntityNumber,List<Object> billids,String message,Object templateId,Object bookId,Boolean eventClass,Object exceptionstack) {
		// Uses the current time as the start time.
		generateExceptionReport(e,billEntityNumber,billids,message,templateId,bookId,eventClass,exceptionstack,new Date());
	}

	/**
	 * 生成异常报告
	 * @param e
	 * @param billEntityNumber
	 * @param billids
	 * @param message
	 * @param templateId
	 * @param bookId
	 * @param eventClass
	 * @param exceptionstack
	 * @param start  作为记录传递日志的开始时间
	 */
	public static void generateExceptionReport(Exception e, String billEntityNumber,List<Object> billids,String message,Object templateId,Object bookId,Boolean eventClass,Object exceptionstack,Date start) {
		// With no bill ids, a single report with no bill is written instead.
		if(billids.isEmpty()){
			generateNewExceptionReport(e,billEntityNumber,message,templateId==null?null:String.valueOf(templateId),exceptionstack);
			return;
		}
		// Event bill types read the "number" field. Other types use the bill-number field named in
		// their metadata.
		String billNo = eventClass?"number":getBillNoFormBill(billEntityNumber);
		// source单据参数
		String selectcol = eventClass?"id, number":"id,"+getBillNoFormBill(billEntityNumber);
		// Bill numbers are looked up only for the first 2000 ids. A report is still made for every
		// id, but ids past 2000 find no number in idAndNo.
		List<Long> collect = billids.stream().limit(2000)
				.map(v -> Long.parseLong(v.toString()))
				.collect(Collectors.toList());
		Map<Object, String> idAndNo = new HashMap<>(collect.size());
		try(final DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil", billEntityNumber,
				selectcol, new QFilter[]{new QFilter("id", "in", collect)}, null)) {
			for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				Object id = row.get("id");
				String no = row.getString(billNo);
				idAndNo.put(id, no);
			}
		}
		// The lock covers only building and saving the records. The bill-number query above runs
		// outside it.
		synchronized (DapVoucherUtil.class) {
			try {
				String printError;
				// When no stack text is passed, the exception's stack trace is used. Otherwise the
				// given object's text is used.
				if(StringUtils.isBlank(exceptionstack)){
					printError = ExceptionUtils.getExceptionStackTraceMessage(e);
				}else{
					printError=exceptionstack.toString();
				}
				log.info(printError);
				DynamicObject[] result = new DynamicObject[billids.size()];
				List<DynamicObject> resultNew = new ArrayList<>(billids.size());
				int index = 0;
				Long userId = Long.parseLong(RequestContext.get().getUserId());
				String traceId = RequestContext.get().getTraceId();
				String userName = getUserNameById(userId);
				String sourceBillName = getBillTypeNameById(billEntityNumber);
				for (Object id : billids) {
					DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
					report.set("sourcebill", billEntityNumber);
					report.set("sourcebillno", idAndNo.get(id));
					message = message != null ? (message.length() > 199 ? "" : message) : "";
					report.set("errorresult", message);
					report.set("buildstate", "1");
					report.set("createtime", new Date());
					report.set("creator", Long.parseLong(RequestContext.get().getUserId()));
					report.set("vchtemplate", templateId);
					report.set("isexceptionreport", Boolean.TRUE);
					// Caps the stored stack text at 8000 characters. After the first pass the cut
					// no longer changes anything.
					if (null != printError && printError.length() > 8000) {
						printError = printError.substring(0, 8000);
					}
					report.set("exceptioninfo", printError);
					report.set("accountbookid", bookId);
					report.set("fsourcebillid", id);
					report.set("traceid", traceId);
					result[index] = report;
					index++;
					DynamicObject queryNew = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
					queryNew.set(SOURCEBILL, sourceBillName);
					queryNew.set(SOURCEBILLNUMBER, billEntityNumber);
					message =message != null ? (message.length() > 199 ? "" : message) : "";
					queryNew.set(ERRORRESULT, message);
					queryNew.set(BUILDSTATE, "1");
					queryNew.set(OPDATE, new Date());
					queryNew.set(USERNAME, userName);
					queryNew.set("traceid", traceId);
					if (templateId != null) {
						// A non-null template id must be a String holding a long. Otherwise the
						// cast or the parse fails and the whole batch of reports is skipped.
						Long tempId = Long.parseLong((String) templateId);
						//获取凭证模板名称
						Tuple<String, String> tuple = getVchTemplateById(tempId);
						queryNew.set(VCHTEMPLATEID, templateId);
						if (tuple != null) {
							queryNew.set(VCHTEMPLATE, tuple.item1);
							queryNew.set(VCHTEMPLATENO, tuple.item2);
						}
					}
					queryNew.set(ISEXCEPTIONREPORT, "1");
					queryNew.set(EXCEPTIONINFO, printError);
					queryNew.set(ACCOUNTBOOKID, bookId);
					queryNew.set(SOURCEBILLID, id);
					queryNew.set(SOURCEBILLNO, idAndNo.get(id));
					resultNew.add(queryNew);
				}
				// Saves one ai_buildreport record and one head record per bill id.
				saveExceptionReport(result,resultNew);
			} catch (Exception exc) {
				log.error(ExceptionUtils.getExceptionStackTraceMessage(exc));
			}
		}
	}
	/**
	 * Builds a single report with no bill attached. The same 199-character message rule and
	 * 8000-character stack cap apply.
	 */
	public static void generateNewExceptionReport(Exception e, String billEntityNumber,String message,String templateId,Object exceptionstack) {
		synchronized (DapVoucherUtil.class) {
			try {
				String traceId = RequestContext.get().getTraceId();
				String printError;
				if(StringUtils.isBlank(exceptionstack)){
					printError = ExceptionUtils.getExceptionStackTraceMessage(e);
				}else{
					printError=exceptionstack.toString();
				}
				log.info(printError);
				DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
				report.set("sourcebill", billEntityNumber);
				message = message != null ? (message.length() > 199 ? "" : message) : "";
				report.set("errorresult", message);
				report.set("buildstate", "1");
				report.set("createtime", new Date());
				report.set("creator", Long.parseLong(RequestContext.get().getUserId()));
				report.set("traceid", traceId);
				report.set("vchtemplate", templateId);
				report.set("isexceptionreport", Boolean.TRUE);
				if (null != printError && printError.length() > 8000) {
					printError = printError.substring(0, 8000);
				}
				report.set("exceptioninfo", printError);
				DynamicObject queryNew = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
				String sourceBillName = getBillTypeNameById(billEntityNumber);
				queryNew.set(SOURCEBILL, sourceBillName);
				queryNew.set(SOURCEBILLNUMBER, billEntityNumber);
				message =message != null ? (message.length() > 199 ? "" : message) : "";
				queryNew.set(ERRORRESULT, message);
				queryNew.set(BUILDSTATE, "1");
				queryNew.set(OPDATE, new Date());
				Long userId = Long.parseLong(RequestContext.get().getUserId());
				queryNew.set(USERNAME, getUserNameById(userId));
				queryNew.set("traceid", traceId);
				// An empty or null template id skips the template name lookup.
				if (StringUtils.isNotEmpty(templateId)) {
					Long id = Long.parseLong(templateId);
					//获取凭证模板名称
					Tuple<String, String> tuple = getVchTemplateById(id);
					queryNew.set(VCHTEMPLATEID, templateId);
					if (tuple != null) {
						queryNew.set(VCHTEMPLATE, tuple.item1);
						queryNew.set(VCHTEMPLATENO, tuple.item2);
					}
				}
				queryNew.set(ISEXCEPTIONREPORT, "1");
				queryNew.set(EXCEPTIONINFO, printError);
				List<DynamicObject> resultNew = new ArrayList<>(1);
				resultNew.add(queryNew);
				saveExceptionReport(new DynamicObject[] { report },resultNew);
			} catch (Exception exc) {
				log.error(ExceptionUtils.getExceptionStackTraceMessage(exc));
			}
		}
	}

	public static void generateNewExceptionReport(Exception e, String billEntityNumber,String message,String templateId){
		// Passes empty stack text, so the stack trace is taken from the exception.
		generateNewExceptionReport( e,  billEntityNumber,  message,  templateId,"");
	}
	/**
	 * 通过单据类型获取单据编号字段名
	 * @param billtype
	 * @return
	 */
	public static String getBillNoFormBill(String billtype) {
		// The field name is cached in ThreadCache, keyed by the bill type string itself. It falls
		// back to "billno" when the bill type has no metadata.
		String billno = "billno";
		if(ThreadCache.exists(billtype)) {
			 billno = (String) ThreadCache.get(billtype);
		}else {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billtype);
			if(dataEntityType!=null) {
				BillEntityType bnt =(BillEntityType) dataEntityType;
				billno = bnt.getBillNo();
			}
			ThreadCache.put(billtype, billno);
		}
		return billno;
	}

	/**
	 * 通过用户Id获取用户名字
	 * @param id
	 * @return
	 */
	public static String getUserNameById(Long id) {
		// A user with no name is written to the cache as well, but the isNotEmpty check sends the
		// next call back to the database.
		LocalCacheKey cacheKey =   LocalCacheKey.getCacheKey(CacheKeyPrefix.USER,BuildreportConfigContainer, id);
		String userName = LocalCacheHelper.get(cacheKey, String.class);
		if (StringUtils.isNotEmpty(userName)) {
			return userName;
		}
		DynamicObject object = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[] { new QFilter("id", "=", id) });
		if (object != null) {
			userName = (String) object.get("name");
		}
		LocalCacheHelper.put(cacheKey, userName);
		return userName;
	}
	/**
	 * 通过模板Id获取模板名字
	 * @param id
	 * @return
	 */
	public static Tuple<String, String> getVchTemplateById(Long id) {
		// The cached tuple holds the template's name and then its number. It is null when no
		// template has that id.
		LocalCacheKey cacheKey =   LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE,BuildreportConfigContainer, id);
		Tuple<String, String> tuple = LocalCacheHelper.get(cacheKey, Tuple.class);
		if (StringUtils.isNotBlank(tuple)) {
			return tuple;
		}
		DynamicObject object = QueryServiceHelper.queryOne("ai_vchtemplate", "id,name,number", new QFilter[] { new QFilter("id", "=", id) });
		if (object != null) {
			tuple = new Tuple<String, String>(object.getString("name"),object.getString("number"));
		}
		LocalCacheHelper.put(cacheKey,tuple);
		return tuple;
	}
	/**
	 * 通过单据编码获取单据名字
	 * @param id
	 * @return
	 */
	public static String getBillTypeNameById(String id) {
		// Looks up the display name of the entity whose number equals the given id, caching it
		// like the user name lookup.
		LocalCacheKey cacheKey =   LocalCacheKey.getCacheKey(CacheKeyPrefix.BILLTYPE,BuildreportConfigContainer, id);
		String billTypeName = LocalCacheHelper.get(cacheKey, String.class);
		if (StringUtils.isNotEmpty(billTypeName)) {
			return billTypeName;
		}
		DynamicObject object = QueryServiceHelper.queryOne("bos_entityobject", "number,name", new QFilter[] { new QFilter("number", "=", id) });
		if (object != null) {
			billTypeName = (String) object.get("name");
		}
		LocalCacheHelper.put(cacheKey, billTypeName);
		return billTypeName;
	}
	//获取已生成凭证单据
	public static DataSet queryBillId_VchGenerated(String billType, Collection<Long> orgId, Long periodId) {
		// Same query as queryBillIdVchWithLimitId, with no bill-id range.
		return queryBillIdVchWithLimitId(billType, orgId, periodId, null, null);
	}

	/**
	 * 查询已生成凭证的单据id，可限定单据id范围
	 *
	 * @param billType
	 * @param orgId
	 * @param periodId
	 * @param smallBillId
	 * @param bigBillid
	 * @return
	 */
	public static DataSet queryBillIdVchWithLimitId(String billType, Collection<Long> orgId, Long periodId, Long smallBillId, Long bigBillid) {
		// UNION, which removes duplicates, of ai tracker bill ids and fah tracker bill ids. On the
		// fah side, status "4" and reverse flag "0" always apply, and org and period are taken
		// from the joined header table. The caller owns the returned DataSet and must close it.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fsourcebillid billid from t_ai_daptracker where fbilltype = ?", new Object[] { billType });
		sql.appendIn(" and forgid ", orgId.toArray());
		if (null != periodId) {
			sql.append(" and fperiodid = ?", new Object[] { periodId });
		}
		// The ai tracker side filters on the reverse flag only when this system parameter is
		// "true".
		if("true".equalsIgnoreCase(SysParamConfig.get("ai.dap.open.reverse.voucher"))){
			sql.append(" and freverseflag = ? ",new Object[]{String.valueOf('0')});
		}
		// The range applies only when both bounds are given, and both ends are inclusive.
		if (null != smallBillId && null != bigBillid) {
			sql.append(" and fsourcebillid >= ?", new Object[] { smallBillId });
			sql.append(" and fsourcebillid <= ?", new Object[] { bigBillid });
		}
		sql.append(" union ");
		sql.append("select t1.fsrc_billid billid from t_fah_evt_tracker t1 join t_fah_ae_headers t2 on t1.fxla_header_id = t2.fid");
		sql.append(" where t1.fsrc_billtype = ? ", new Object[] { billType });
		sql.append(" and t1.fstatus = ?", new Object[] { "4" });
		sql.append(" and t1.fReverseFlag = ?",new Object[]{"0"});
		if (null != periodId) {
			sql.append(" and t2.fperiodid = ?", new Object[] { periodId });
		}
		sql.appendIn(" and t2.forgid ", orgId.toArray());
		if (null != smallBillId && null != bigBillid) {
			sql.append(" and t1.fsrc_billid >= ?", new Object[] { smallBillId });
			sql.append(" and t1.fsrc_billid <= ?", new Object[] { bigBillid });
		}
		return DB.queryDataSet("queryBillId_VchGenerated", DBRoute.of("ai"), sql);
	}

}
