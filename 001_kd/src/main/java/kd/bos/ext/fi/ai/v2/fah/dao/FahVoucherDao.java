/*
 * Reads and writes the tracking tables that link source bills to generated accounting vouchers,
 * mostly through direct SQL built with SqlBuilder and run by DB.queryDataSet, plus a few ORM
 * lookups through QueryServiceHelper. Most methods walk t_fah_evt_tracker in one direction or
 * both: from source bill ids to fgl_header_id voucher ids, and from voucher ids back to the bill
 * ids and types that share them. There is no instance state, and every method is static. Several
 * methods fill collections the caller passes in instead of returning a result, so those
 * collections keep what earlier calls added. insertErrorInfo is the only write, and it runs in a
 * new transaction of its own.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 凭证相关直连dao
 */
public class FahVoucherDao {

    /**
     * Used only by insertErrorInfo, to log a failed batch insert.
     */
    private static Log logger = LogFactory.getLog(FahVoucherDao.class);

    /**
     * 查询单据已生成的会计凭证id
     */
    public static List<Long> queryVoucherId(String billType, Set<Long> deleteIds) {
        // Returned as-is when billType is blank or deleteIds is empty, so callers get an empty
        // list rather than null. deleteIds itself must be non-null, because isEmpty is called on
        // it.
        List<Long> result = new ArrayList<>();
        if (StringUtils.isBlank(billType) || deleteIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // The bill type is a bound parameter and the ids go in through appendIn, and only tracker
        // rows whose fstatus is '4' count. Because of distinct, a voucher shared by several of the
        // given bills appears once: bills 1 and 2 both on voucher 100 give [100].
        sql.append("select distinct fgl_header_id from t_fah_evt_tracker where fstatus = '4' and fsrc_billtype = ",new Object[0])
            .append("?",new Object[]{billType}).append(" and ",new Object[0]).appendIn("fsrc_billid",deleteIds.toArray());
        DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao", DBRoute.of("fi"), sql);
        // Try-with-resources closes the DataSet after iteration, even if reading a row throws.
        try (DataSet dataSet = queryDataSet){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                Long fglHeaderId = row.getLong("fgl_header_id");
                result.add(fglHeaderId);
            }
        }
        return result;
    }

    /**
     * 查询已生成凭证的单据id
     */
    public static void queryHasVoucherBillId(String billType, List<Long> deleteIds, List<Long> hasVoucherBillIds) {
        // Uses the same filter as queryVoucherId but selects the bill ids. Results are appended to
        // the caller's hasVoucherBillIds without clearing it, so ids from earlier calls stay.
        if (StringUtils.isBlank(billType) || deleteIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fsrc_billid from t_fah_evt_tracker where fstatus = '4' and fsrc_billtype = ",new Object[0])
                .append("?",new Object[]{billType}).append(" and ",new Object[0]).appendIn("fsrc_billid",deleteIds.toArray());
        DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao", DBRoute.of("fi"), sql);
        try (DataSet dataSet = queryDataSet){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                Long fsrcBillid = row.getLong("fsrc_billid");
                hasVoucherBillIds.add(fsrcBillid);
            }
        }
    }

    /**
     * 根据单据id查询单据编号
     */
    public static void queryBillNumber(String billType, List<Long> billIds, Map<Long, String> billIdAndNumberMap) {
        if (StringUtils.isBlank(billType) || billIds.isEmpty()) {
            return;
        }
        String billNumber = null;
        // The ai_event entity reads its code from the field "number". Any other type takes the
        // name of its bill-number field from the cached entity metadata.
        if ("ai_event".equals(billType)) {
            billNumber = "number";
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
            if (dataEntityType != null) {
                BillEntityType bnt = (BillEntityType) dataEntityType;
                billNumber = bnt.getBillNo();
            }
        }
        // If no number field can be resolved, the caller's map is left untouched.
        if (StringUtils.isBlank(billNumber)) {
            return;
        }
        // Ids are queried batch by batch, as returned by splitbatch with size 2000. Each result
        // row puts id → bill number into the caller's map and overwrites any existing entry for
        // the same id.
        List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(billIds, 2000);
        for (List<Long> spIds : splitbatch) {
            DynamicObjectCollection dataCol = QueryServiceHelper.query(billType, billNumber + ",id", new QFilter("id", "in", spIds).toArray());
            for (DynamicObject data : dataCol) {
                billIdAndNumberMap.put(data.getLong("id"), data.getString(billNumber));
            }
        }
    }

    /**
     * 根据会计凭证id查询单据id
     */
    public static Map<String, List<Long>> queryBillIds(List<Long> voucherIds) {
        // Groups bill ids by source bill type. There is no fstatus filter here, so every tracker
        // row on the given vouchers counts. Example: voucher 100 tracked against bills 1 and 2 of
        // type A and bill 3 of type B yields {A:[1,2], B:[3]}.
        Map<String, List<Long>> result = new HashMap<>();
        if (voucherIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fsrc_billid,fsrc_billtype from t_fah_evt_tracker where ",new Object[0]).appendIn("fgl_header_id",voucherIds.toArray());
        DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao", DBRoute.of("fi"), sql);
        try (DataSet dataSet = queryDataSet){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                String fsrcBilltype = row.getString("fsrc_billtype");
                Long fsrcBillid = row.getLong("fsrc_billid");
                result.computeIfAbsent(fsrcBilltype, v->new ArrayList<>()).add(fsrcBillid);
            }
        }
        return result;
    }

    /**
     * 根据会计凭证id查询事件id
     */
    public static void queryEventData(List<Long> voucherIds, List<Long> eventIds, List<Long> xlaIds,List<Long> interfaceTableIds,List<Long> trackerId) {
        if (voucherIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Each tracker row adds exactly one value to xlaIds, one to interfaceTableIds (its
        // fgl_header_id) and one to trackerId. Entries at the same position therefore come from
        // the same row, as long as the lists start at equal length. No distinct is used, so ids
        // may repeat.
        sql.append("select fxla_header_id,fgl_header_id,fid from t_fah_evt_tracker where ",new Object[0]).appendIn("fgl_header_id",voucherIds.toArray());
        DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao", DBRoute.of("fi"), sql);
        try (DataSet dataSet = queryDataSet){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                Long fxlaHeaderId = row.getLong("fxla_header_id");
                xlaIds.add(fxlaHeaderId);
                Long fglHeaderId = row.getLong("fgl_header_id");
                interfaceTableIds.add(fglHeaderId);
                Long id = row.getLong("fid");
                trackerId.add(id);
            }
        }
        // The event lookup needs accounting header ids. If none were found, eventIds stays as it
        // was.
        if (xlaIds.isEmpty()) {
            return;
        }
        SqlBuilder sqlevent = new SqlBuilder();
        // Maps the collected header ids to their source event ids by matching them against
        // t_fah_ae_headers.fid.
        sqlevent.append("select fsrceventid from t_fah_ae_headers where ",new Object[0]).appendIn("fid",xlaIds.toArray());
        DataSet queryDataSet1 = DB.queryDataSet("kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao", DBRoute.of("fi"), sqlevent);
        try (DataSet dataSet = queryDataSet1){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                Long fsrceventid = row.getLong("fsrceventid");
                eventIds.add(fsrceventid);
            }
        }
    }

    /**
     * 删除单据是否匹配下游凭证
     */
    public static void getVoucherInfo(String billType, List<Long> billIds, Map<Long, Set<Long>> vchIdAndBillIds, List<Long> hasReverseBills) {
        // Convenience overload that discards the list of voucher ids absent from t_gl_voucher.
        getVoucherInfo(billType,billIds,vchIdAndBillIds,hasReverseBills, new ArrayList<>());
    }

    /**
     * 删除单据是否匹配下游凭证
     */
    public static void getVoucherInfo(String billType, List<Long> billIds,
                                      Map<Long, Set<Long>> vchIdAndBillIds,
                                      List<Long> hasReverseBills,
                                      List<Long> not_pushVoucherId) {
        // Step one finds the fstatus '4' vouchers of the given bills. Step two maps each such
        // voucher to every bill tracked against it. Step three reports the vouchers that have no
        // row in t_gl_voucher. A nonzero freverseflag puts that bill in hasReverseBills, and a
        // bill with several flagged vouchers is added once per voucher.
        if (billIds.isEmpty()) {
            return;
        }
        Set<Long> voucherIds = new HashSet<>();
        SqlBuilder sqlbd = new SqlBuilder();
        sqlbd.append("select distinct fsrc_billid,fgl_header_id,freverseflag from t_fah_evt_tracker where fstatus = '4' and fsrc_billtype = ",new Object[0])
                .append("?",new Object[]{billType}).append(" and ",new Object[0]).appendIn("fsrc_billid",billIds.toArray());
        DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.operation.DeleteVoucherValidator", DBRoute.of("fi"), sqlbd);
        try (DataSet dataSet = queryDataSet){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                Long fsourcebillid = row.getLong("fsrc_billid");
                Long fvoucherid = row.getLong("fgl_header_id");
                voucherIds.add(fvoucherid);
                int freverseflag = row.getInteger("freverseflag");
                if (freverseflag != 0) {
                    hasReverseBills.add(fsourcebillid);
                }
            }
        }
        if (voucherIds.isEmpty()) {
            return;
        }
        SqlBuilder sbd = new SqlBuilder();
        // Unlike step one, this query has no bill-type or status filter, so a voucher maps to all
        // of its source bills, including bills outside billIds. Example: deleting bill 1 on
        // voucher 100, which it shares with bill 7, gives {100:[1,7]}.
        sbd.append("select distinct fsrc_billid,fgl_header_id from t_fah_evt_tracker where ",new Object[0]).appendIn("fgl_header_id",voucherIds.toArray());
        DataSet queryDataSet1 = DB.queryDataSet("kd.bos.ext.fi.ai.operation.DeleteVoucherValidator", DBRoute.of("fi"), sbd);
        try (DataSet dataSet = queryDataSet1){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                Long fsourcebillid = row.getLong("fsrc_billid");
                Long fvoucherid = row.getLong("fgl_header_id");
                vchIdAndBillIds.computeIfAbsent(fvoucherid,v->new HashSet<>()).add(fsourcebillid);
            }
        }
        // Starts from all found vouchers and removes each fid present in t_gl_voucher. Example:
        // vouchers {100,101} with only 100 in t_gl_voucher leave 101 added. Entries already in the
        // caller's list remain.
        not_pushVoucherId.addAll(voucherIds);
        SqlBuilder sbdn = new SqlBuilder();
        sbdn.append("select fid from t_gl_voucher where ",new Object[0]).appendIn("fid",voucherIds.toArray());
        DataSet queryDataSet2 = DB.queryDataSet("kd.bos.ext.fi.ai.operation.DeleteVoucherValidator", DBRoute.of("fi"), sbdn);
        try (DataSet dataSet = queryDataSet2){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                // A long id cannot bind to remove(int), so this call resolves to
                // List.remove(Object) and deletes the first matching voucher id rather than an
                // element by index.
                not_pushVoucherId.remove(row.getLong("fid"));
            }
        }
    }

    /**
     * 批量插入失败单据信息
     */
    public static void insertErrorInfo(List<Object[]> params) {
        if (params.isEmpty()){
            return;
        }
        // Each params entry must hold seven values, in the column order fid, frequestid,
        // fbilltype, fsrcbillid, fmsg, fmsg_code, fsrcbillno.
        String sql = "insert into t_fah_task_fail_bills(fid, frequestid, fbilltype, fsrcbillid, fmsg, fmsg_code,  fsrcbillno) values" + " (?,?,?,?,?,?,?)";
        // requiresNew runs the batch in a transaction of its own, apart from the caller's. Any
        // exception is logged and swallowed, so the caller gets no signal that the insert failed.
        try(TXHandle h = TX.requiresNew()){
            try {
                DB.executeBatch(DBRoute.of("fi"), sql, params);
            } catch (Exception e) {
                logger.error("--FAH---FahDeleteVoucherRequestTask:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    /**
     * Expands missing bills to their full voucher groups. All ids in missBillMap are flattened,
     * their fstatus '4' vouchers are found, and every fstatus '4' bill on those vouchers whose
     * type equals billType is returned. Example: missing bill 1 on voucher 100, which also carries
     * bill 2 of billType and bill 3 of another type, gives [1,2]. The map keys play no part in the
     * first query.
     */
    public static List<Long> queryCompleteBillIds(Map<String, List<Long>> missBillMap, String billType) {
        List<Long> voucherIds = new ArrayList<>();
        List<Long> result = new ArrayList<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        // result briefly holds the flattened input ids, and it is cleared before being reused as
        // the output list.
        missBillMap.values().forEach(f->result.addAll(f));
        sqlBuilder.append("select distinct fgl_header_id from t_fah_evt_tracker where fstatus = '4'",new Object[0]).appendIn(" and fsrc_billid",result.toArray());
        DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.operation.DeleteVoucherValidator", DBRoute.of("fi"), sqlBuilder);
        try (DataSet dataSet = queryDataSet){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                voucherIds.add(row.getLong("fgl_header_id"));
            }
        }
        result.clear();
        if (voucherIds.isEmpty()) {
            return result;
        }
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select distinct fsrc_billid,fsrc_billtype from t_fah_evt_tracker where fstatus = '4'",new Object[0]).appendIn(" and fgl_header_id",voucherIds.toArray());
        DataSet queryDataSet1 = DB.queryDataSet("kd.bos.ext.fi.ai.operation.DeleteVoucherValidator", DBRoute.of("fi"), sbd);
        try (DataSet dataSet = queryDataSet1){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                String fsrcBilltype = row.getString("fsrc_billtype");
                Long fsrcBillid = row.getLong("fsrc_billid");
                if (billType.equals(fsrcBilltype)) {
                    result.add(fsrcBillid);
                }
            }
        }
        return result;
    }

    /**
     * Collects the fid values of t_fah_voucher_if rows for the given request id on the "ai" route,
     * in the order the query returns them.
     */
    public static List<Long> queryIfVoucherByRequestId(Long requestId) {
        List<Long> result = new LinkedList<>();
        String sql = "select fid from t_fah_voucher_if where fRequestId = " + requestId;
        try (DataSet dataSet = DB.queryDataSet("FahVoucherDao.queryIfVoucherByRequestId", DBRoute.of("ai"), sql)) {
            while (dataSet.hasNext()) {
                result.add(dataSet.next().getLong("fid"));
            }
        }
        return result;
    }

    /**
     * Returns true if the bills appear either in the ai_daptracker entity or in t_fah_evt_tracker
     * with an fstatus other than '9'. The ORM check runs first and returns as soon as it finds a
     * match. With isAiEvent set, billTypeGroups supplies the id lists per type and selectedBillIds
     * and billType are not read; otherwise it is the reverse.
     */
    public static boolean existGLVoucher(boolean isAiEvent, String billType, Set<Long> selectedBillIds, Map<String, List<Long>> billTypeGroups) {
        List<QFilter> qFilters1 = new ArrayList<>(2);
        if (isAiEvent) {
            // Starting from the always-false condition 1!=1 lets each type group be OR-ed on in
            // the same way. An empty billTypeGroups leaves only that condition, so nothing matches
            // in this step.
            QFilter qFilter = QFilter.of("1!=1");
            for (Map.Entry<String, List<Long>> billTypeEntry : billTypeGroups.entrySet()) {
                qFilter.or(new QFilter("sourcebillid", "in", billTypeEntry.getValue())
                    .and("billType", "=", billTypeEntry.getKey()));
            }
            qFilters1.add(qFilter);
        }else {
            qFilters1.add(new QFilter("sourcebillid","in",selectedBillIds));
            qFilters1.add(new QFilter("billtype","=",billType));
        }
        if (QueryServiceHelper.exists("ai_daptracker",qFilters1.toArray(new QFilter[]{}))){
            return true;
        }

        final SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_fah_evt_tracker where ",new Object[0]);
        if (isAiEvent) {
            // index places " or " only between groups. Two groups A and B give a condition of the
            // form ((fsrc_billtype = A and fsrc_billid in ...) or (fsrc_billtype = B and
            // fsrc_billid in ...)).
            int index = 1;
            sql.append("(",new Object[0]);
            for (Map.Entry<String, List<Long>> billTypeEntry : billTypeGroups.entrySet()) {
                sql.append("(fsrc_billtype = ?", new Object[]{billTypeEntry.getKey()});
                sql.appendIn("and fsrc_billid ",billTypeEntry.getValue().toArray());
                sql.append(")",new Object[0]);
                if (index < billTypeGroups.size()) {
                    sql.append(" or ",new Object[0]);
                }
                index++;
            }
            sql.append(")",new Object[0]);
        }else {
            sql.append("fsrc_billtype = ?", new Object[]{billType});
            sql.appendIn("and fsrc_billid ",selectedBillIds.toArray());
        }
        // Rows whose fstatus is '9' are excluded. Only the presence of a row matters, so hasNext
        // is checked and no values are read.
        sql.append("and fstatus != ?", new Object[]{"9"});
        try (final DataSet dataSet = DB.queryDataSet("existGLVoucher", DBRoute.of("ai"), sql)) {
            return dataSet.hasNext();
        }
    }

    /**
     * Collects the voucher header ids tracked against the bills, with no status filter, on the
     * "ai" route, and the Set drops ids repeated across rows. The per-type conditions are built as
     * in existGLVoucher and joined by or.
     */
    public static Set<Long> queryEvtTrackerInfo(boolean isAiEvent, String billType, Set<Long> selectedBillIds, Map<String, List<Long>> billTypeGroups) {
        final SqlBuilder sql = new SqlBuilder();
        sql.append("select fgl_header_id from t_fah_evt_tracker where ",new Object[0]);
        if (isAiEvent) {
            int index = 1;
            for (Map.Entry<String, List<Long>> billTypeEntry : billTypeGroups.entrySet()) {
                sql.append("(fsrc_billtype = ?", new Object[]{billTypeEntry.getKey()});
                sql.appendIn("and fsrc_billid ",billTypeEntry.getValue().toArray());
                sql.append(")",new Object[0]);
                if (index < billTypeGroups.size()) {
                    sql.append(" or ",new Object[0]);
                }
                index++;
            }
        }else {
            sql.append("fsrc_billtype = ?", new Object[]{billType});
            sql.appendIn("and fsrc_billid ",selectedBillIds.toArray());
        }
        Set<Long> result = new HashSet<>(1);
        try (final DataSet dataSet = DB.queryDataSet("existGLVoucher", DBRoute.of("ai"), sql)) {
            while (dataSet.hasNext()) {
                result.add(dataSet.next().getLong("fgl_header_id"));
            }
        }
        return result;
    }

}
