/*
 * Runs batch SQL on the ai route to delete or update integration rows tied to general ledger
 * voucher ids. deleteDapTrackerAndBizVch removes tracker rows and can also remove interface
 * voucher rows. deleteNewEventVoucherProcess resets the event status of source bills before
 * passing the ids to the subsequent delete process. updateBizVchAndTrackerByVchId copies the
 * period and dates onto interface vouchers and the period onto trackers. The methods share no
 * state.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.VoucherOperateionSubsequentProcess;
import kd.bos.ext.fi.ai.v2.fah.FahVoucherWriteBackSqlExecutor;
import kd.bos.ext.fi.ai.v2.fah.constant.FormConstant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * FAH与AI交互时共用的SQL。
 * 
 */
public class FahAiTrackerDao {
	private static final Log logger = LogFactory.getLog(FahAiTrackerDao.class);

	/**
	 *  删除集成凭证跟踪表，可选删除接口序时薄
	 *
	 * @param orgId 组织，为空时不按组织过滤
	 * @param voucherIds 总账凭证id集合
	 * @param delBizVoucherFlag 是否删除接口序时薄
	 */
	public static void deleteDapTrackerAndBizVch(Long orgId, Collection<Long> voucherIds,boolean delBizVoucherFlag) {
		// 删除接口序时薄
        String bizSubSql = "delete from t_ai_bizvouchersubentry where fentryid in "
        		+ "(select fentryid from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where %1$s ))";
        String bizEntrySql = "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where %1$s )";
        String bizBizSql = "delete from t_ai_bizvoucher where %1$s ";
        // 删除集成凭证跟踪表
        String traEntrySql = "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where %1$s )";
        String traSql = "delete from t_ai_daptracker where %1$s ";
        
        // One parameter row per voucher id, bound by each of the statements below; a null
        // voucherIds fails here.
        List<Object[]> params = new ArrayList<>(voucherIds.size());
        String columnName = "fglvoucherid = ?";
        String colTraName = "fvoucherid = ?";
        if(null == orgId){
        	for (Long voucherId : voucherIds) {
				params.add(new Object[] {voucherId});
			}
        }else{
        	// With an org, both filter templates gain a leading org condition, so each row becomes
        	// {orgId, voucherId} to match the two placeholders.
        	columnName = "forgid = ? and " + columnName;
        	colTraName = "forgid = ? and " + colTraName;
        	for (Long voucherId : voucherIds) {
				params.add(new Object[] {orgId, voucherId});
			}
        }
        if(delBizVoucherFlag){
            // Children go first: sub entries and entries are found through their parent header's
            // fid, so deleting the header first would leave them unmatched.
            DB.executeBatch(FormConstant.AI, String.format(bizSubSql, columnName), params);
            DB.executeBatch(FormConstant.AI, String.format(bizEntrySql, columnName), params);
            DB.executeBatch(FormConstant.AI, String.format(bizBizSql, columnName), params);
        }
        // Tracker tables filter on fvoucherid instead of fglvoucherid but bind the same parameter
        // rows, again deleting entries before their header.
        DB.executeBatch(FormConstant.AI, String.format(traEntrySql, colTraName), params);
        DB.executeBatch(FormConstant.AI, String.format(traSql, colTraName), params);
        logger.info("FahAiTrackerDao.deleteDapTrackerAndBizVch end......");
	}

    public static void deleteNewEventVoucherProcess(List<Long> voucherIds){
        Map<String, List<Long>> billtypeAndBillIdMap = new HashMap<>(8);
        SqlBuilder sql = new SqlBuilder();
        // Only tracker rows in status "4" for the given header ids are picked up.
        sql.append(" select fsrc_billtype,fsrc_billid from t_fah_evt_tracker where", new Object[0]);
        sql.appendIn(" FGL_HEADER_ID ", voucherIds.toArray());
        sql.append(" and fstatus = ?", new Object[]{"4"});
        try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", DBRoute.of("ai"), sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Groups source bill ids by bill type; a bill that appears on several tracker rows
                // is added once per row.
                billtypeAndBillIdMap.computeIfAbsent(row.getString("fsrc_billtype"), k -> new ArrayList<>()).add(row.getLong("fsrc_billid"));
            }
        }
        for (Map.Entry<String, List<Long>> entry : billtypeAndBillIdMap.entrySet()) {
            // One executor per bill type resets the listed bills to the NEW event status.
            FahVoucherWriteBackSqlExecutor fahVoucherWriteBackSqlExecutor = new FahVoucherWriteBackSqlExecutor(entry.getKey());
            fahVoucherWriteBackSqlExecutor.execute("deleteVoucherService",
                    FahVoucherWriteBackSqlExecutor.FahBillEvtStatusBaseDataEnum.NEW, entry.getValue());
        }
        // Runs after the status reset, with every given voucher id, including ids that had no
        // matching tracker row.
        VoucherOperateionSubsequentProcess.deleteVoucherSSP(voucherIds);
    }
	
	/**
	 * FAH总账凭证修改的时候，集成凭证也要修改，此方法帮助修改相关集成凭证的数据
	 */
	public static void updateBizVchAndTrackerByVchId(List<Object[]> dapParams){
		// Each row must be {periodId, bookedDate, bizDate, glVoucherId} in that order to match the
		// placeholders.
		String bizVoucherSql = "update t_ai_bizvoucher set fperiodid = ?,fbookeddate = ?,fbizdate = ? where fglvoucherid = ?";
		DB.executeBatch(FormConstant.AI, bizVoucherSql, dapParams);
		List<Object[]> trackerList = new ArrayList<>(dapParams.size());
		for (Object[] param : dapParams) {
			// Reuses slots 0 and 3: a row {p, d1, d2, 100} gives the tracker row {p, 100}.
			trackerList.add(new Object[]{param[0],param[3]});	
		}
		String dapSql = "update t_ai_daptracker set fperiodid = ? where fvoucherid = ?";
		DB.executeBatch(FormConstant.AI, dapSql, trackerList);
		logger.info("FahAiTrackerDao.updateBizVchAndTrackerByVchId end......");
	}
}
