/*
 * Finds the vouchers produced for a set of source bills and deletes them, mapping every failure
 * back to the bills that produced them. voucherDeleteDataCollect fills two voucher-to-bill maps
 * held by the request task, in batches. One map comes from t_ai_daptracker and the other from
 * t_fah_evt_tracker. deleteVoucherOperation takes maps of that shape. It deletes the dap vouchers,
 * plus the event vouchers that share no bill with another voucher, in one call. Each cluster of
 * event vouchers linked through shared bills, found by repeatArrangeAlgorithm, is deleted in its
 * own new transaction. Errors come back as OperateErrorInfo entries whose pk value is a bill id.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahDeleteVoucherRequestTask;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;

public class NewVoucherUtils {

    public static final String SOURCE_OF_BILL = "source_of_bill";
    /**
     * Set to "true" as an operation variable on the option used by every delete that
     * deleteVoucherOperation issues.
     */
    public static final String SOURCE_OF_BILL_OPERATION = "source_of_bill_operation";

    private static Log logger = LogFactory.getLog(NewVoucherUtils.class);

    /**
     * Returns without touching the maps when there are no bill ids or no bill type. Otherwise
     * results are added to the two maps the task already holds.
     */
    public static void voucherDeleteDataCollect(FahDeleteVoucherRequestTask requestTask) {
        // 查询要删除的凭证
        if (requestTask.getBillIds().isEmpty() || StringUtils.isBlank(requestTask.getBillType())) return;
        // With the ai_event type, the ids are first grouped by the bill type that
        // ExtDataQueryHelper.groupByBillType returns for them. Each group is then looked up under
        // that type rather than under ai_event.
        if ("ai_event".equals(requestTask.getBillType())) {
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(requestTask.getBillIds());
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                List<Long> subIdList = billTypeGroup.getValue();
                String aiEventBillType = billTypeGroup.getKey();
                // Ids reach queryVoucherData in the lists that splitbatch returns for a size of
                // 2000, so each query's IN list is built from one such list.
                List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(subIdList, 2000);
                for (List<Long> spIds : splitbatch) {
                    queryVoucherData(spIds, aiEventBillType,
                        requestTask.getVoucherAndBillIdMap_dap(), requestTask.getVoucherAndBillIdMap_event());
                }
            }
        } else {
            // Any other bill type looks up all ids under the type given in the request.
            List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(requestTask.getBillIds(), 2000);
            for (List<Long> spIds : splitbatch) {
                queryVoucherData(spIds, requestTask.getBillType(),
                    requestTask.getVoucherAndBillIdMap_dap(), requestTask.getVoucherAndBillIdMap_event());
            }
        }
    }

    /**
     * Adds to both maps the vouchers of one batch of bills of one type. The dap map is keyed by
     * fvoucherid from t_ai_daptracker, and the event map is keyed by fgl_header_id from
     * t_fah_evt_tracker. Each value lists source bill ids, and both queries run on the fi route. A
     * blank type or an empty batch adds nothing.
     */
    private static void queryVoucherData(List<Long> billIds, String billType,
                                           Map<Long, List<Long>> voucherAndBillIdMap_dap,
                                           Map<Long, List<Long>> voucherAndBillIdMap_event) {
        if (billIds.isEmpty() || StringUtils.isBlank(billType)) return;

        SqlBuilder sql_dap = new SqlBuilder();
        sql_dap.append("select fsourcebillid,fvoucherid from t_ai_daptracker where fbilltype = ?", new Object[]{billType})
                .append(" and ")
                .appendIn("fsourcebillid", billIds.toArray());

        //反冲凭证需进行过滤
        if("true".equalsIgnoreCase(SysParamConfig.get("ai.dap.open.reverse.voucher"))){
            // When the system parameter ai.dap.open.reverse.voucher is "true" in any letter case,
            // only tracker rows whose freverseflag is "0" are collected.
            sql_dap.append("and freverseflag = ?", new Object[]{"0"});
        }

        try (DataSet queryDataSet_dap = DB.queryDataSet("kd.bos.ext.fi.ai.operation.DeleteVoucherValidator", DBRoute.of("fi"), sql_dap) ) {
            for (Row row : queryDataSet_dap) {
                Long fsourcebillid = row.getLong("fsourcebillid");
                Long fvoucherid = row.getLong("fvoucherid");
                // A voucher made from several bills collects all of them. This query has no
                // distinct, so a repeated tracker row also repeats the bill id in the list.
                voucherAndBillIdMap_dap.computeIfAbsent(fvoucherid, v->new ArrayList<>()).add(fsourcebillid);
            }
        }
        // 智能财务支持凭证删除的调整
        {
            SqlBuilder sql = new SqlBuilder();
            // Only tracker rows with fstatus "4" count, and distinct drops repeated header and
            // bill pairs before they reach the event map.
            sql.append("select distinct fgl_header_id,fsrc_billid from t_fah_evt_tracker where fsrc_billtype = ?", new Object[]{billType})
                    .append(" and fstatus = ? ", new Object[]{"4"})
                    .appendIn("and fsrc_billid", billIds.toArray());
            try (DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao", DBRoute.of("fi"), sql)) {
                for (Row row : queryDataSet) {
                    Long fglHeaderId = row.getLong("fgl_header_id");
                    Long fsrcBillid = row.getLong("fsrc_billid");
                    voucherAndBillIdMap_event.computeIfAbsent(fglHeaderId, v -> new ArrayList<>()).add(fsrcBillid);
                }
            }
        }

    }

    // 删除凭证
    public static List<OperateErrorInfo> deleteVoucherOperation(Map<Long, List<Long>> voucherAndBillIdMap_dap,
                                                                Map<Long, List<Long>> voucherAndBillIdMap_event){
        // Same as the three-argument form, with no vouchers held back from deletion.
        return deleteVoucherOperation(voucherAndBillIdMap_dap, voucherAndBillIdMap_event, new ArrayList<>());
    }

    // 删除凭证
    public static List<OperateErrorInfo> deleteVoucherOperation(Map<Long, List<Long>> voucherAndBillIdMap_dap,
                                                                Map<Long, List<Long>> voucherAndBillIdMap_event,List<Long> notPushVoucher){

        List<OperateErrorInfo> result = new ArrayList<>();
        // With both maps empty, nothing is deleted and an empty list is returned.
        if(!(voucherAndBillIdMap_dap.isEmpty() && voucherAndBillIdMap_event.isEmpty())){
            List<Long> directDelete = new ArrayList<>();
            List<List<Long>> groupDelete = new ArrayList<>();
            if(!voucherAndBillIdMap_dap.isEmpty()){
                directDelete.addAll(voucherAndBillIdMap_dap.keySet());
            }

            if(!voucherAndBillIdMap_event.isEmpty()){
                // Event vouchers that share a bill with another event voucher are moved into
                // clusters in groupDelete. Only the rest join the direct batch alongside every dap
                // voucher.
                directDelete.addAll(repeatArrangeAlgorithm(voucherAndBillIdMap_event,groupDelete));
            }

            OperateOption op = OperateOption.create();
            // This one option object, with these three variables, is used for the direct delete
            // and for every group delete.
            op.setVariableValue("mechanism","true");   //删除之前，调用传一个参数为true
            op.setVariableValue("ishasright", String.valueOf(true));
            op.setVariableValue(SOURCE_OF_BILL_OPERATION,String.valueOf(true));
            // A single voucher id is used to ask BuildVoucherService for the entity name, and that
            // name is used for every delete call below. groupDelete cannot be empty on the else
            // path. With an empty dap map the event map is non-empty, so repeatArrangeAlgorithm
            // either returns all of its keys or adds at least one cluster.
            Long voucherId = 0L;
            if(!directDelete.isEmpty()){
                voucherId = directDelete.get(0);
            }else{
                voucherId = groupDelete.get(0).get(0);
            }
            String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService"
                ,"getVoucherEntity",new Object[]{voucherId});
            // Held-back vouchers are dropped only after the entity lookup, so the looked-up id may
            // be one of them. They are never sent to delete, and if nothing remains the direct
            // delete is skipped.
            directDelete.removeAll(notPushVoucher);
            if(!directDelete.isEmpty()){
                // All direct vouchers go through one delete call that is not wrapped in
                // TX.requiresNew, unlike the clusters below. Ids reported as successful are parsed
                // to Long for the follow-up step.
                OperationResult operationResult = OperationServiceHelper.executeOperate("delete", entity, directDelete.toArray(), op);
                // 以下处理逻辑为凭证删除成功后的回调。
                VoucherOperateionSubsequentProcess.deleteVoucherSSP(operationResult.getSuccessPkIds().stream().map(m->{
                    return Long.parseLong(m.toString());
                }).collect(Collectors.toList()));

                if(operationResult != null){

                    // Each error or validation entry becomes one error per bill of its voucher.
                    // Entries whose pk value is not a Long are only logged.
                    for(IOperateInfo error : operationResult.getAllErrorOrValidateInfo()){
                        OperateInfo operror = (OperateInfo) error;
                        if(!(operror.getPkValue() instanceof Long)){
                            logger.info("OperateInfo.pkValue not instanceof Long, pk: {}, msg: {}", operror.getPkValue(), operror.getMessage());
                            continue;
                        }

                        Long pkValue = (Long) operror.getPkValue();
                        // A voucher id found in the dap map takes its bills from there; otherwise
                        // they come from the event map.
                        List<Long> billids = voucherAndBillIdMap_dap.containsKey(pkValue)?voucherAndBillIdMap_dap.get(pkValue):voucherAndBillIdMap_event.get(pkValue);
                        for(Long id : billids){
                            OperateErrorInfo errorInfo = new OperateErrorInfo();
                            errorInfo.setLevel(ErrorLevel.Error);
                            errorInfo.setMessage(operror.getMessage());
                            errorInfo.setPkValue(id);
                            errorInfo.setTitle(ResManager.loadKDString("删除凭证","DeleteVoucherService_4","bos-ext-fi"));
                            result.add(errorInfo);
                        }
                    }
                }
            }

            // Each cluster is deleted all or nothing. It gets a new transaction that is marked for
            // rollback on failure, so one undeletable voucher keeps its linked vouchers in place.
            if(!groupDelete.isEmpty()){
                for(List<Long> batchVoucher : groupDelete){
                    // Removing held-back vouchers changes the list inside groupDelete itself. A
                    // cluster left empty is skipped.
                    batchVoucher.removeAll(notPushVoucher);
                    if(batchVoucher.isEmpty()) continue;
                    try(TXHandle h = TX.requiresNew()){
                        try{
                            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", entity, batchVoucher.toArray(), op);
                            // 以下处理逻辑为凭证删除成功后的回调。
                            VoucherOperateionSubsequentProcess.deleteVoucherSSP(operationResult.getSuccessPkIds().stream().map(m->{
                                return Long.parseLong(m.toString());
                            }).collect(Collectors.toList()));

                            // A failed result rolls back the whole cluster. Vouchers with their
                            // own error get that message once per bill, and the vouchers without
                            // one remain in relatVoucher.
                            if(!operationResult.isSuccess()){
                                h.markRollback();
                                List<Long> relatVoucher = new ArrayList<>(batchVoucher);
                                for(IOperateInfo error : operationResult.getAllErrorOrValidateInfo()){
                                    OperateInfo operror = (OperateInfo) error;
                                    if(!(operror.getPkValue() instanceof Long)){
                                        logger.info("OperateInfo.pkValue not instanceof Long, pk: {}, msg: {}", operror.getPkValue(), operror.getMessage());
                                        continue;
                                    }

                                    Long pkValue = (Long) operror.getPkValue();
                                    relatVoucher.remove(pkValue);
                                    List<Long> billids = voucherAndBillIdMap_event.get(pkValue);
                                    for(Long id : billids){
                                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                                        errorInfo.setLevel(ErrorLevel.Error);
                                        errorInfo.setMessage(operror.getMessage());
                                        errorInfo.setPkValue(id);
                                        errorInfo.setTitle(ResManager.loadKDString("删除凭证","DeleteVoucherService_4","bos-ext-fi"));
                                        result.add(errorInfo);
                                    }
                                }

                                // Vouchers that did not fail themselves are still reported once
                                // per bill, with the message that another voucher failed, because
                                // the rollback undoes their deletion too.
                                if(!relatVoucher.isEmpty()){
                                    for(Long vid : relatVoucher){
                                        List<Long> billids = voucherAndBillIdMap_event.get(vid);
                                        for(Long id : billids){
                                            OperateErrorInfo errorInfo = new OperateErrorInfo();
                                            errorInfo.setLevel(ErrorLevel.Error);
                                            errorInfo.setMessage(ResManager.loadKDString("当前单据存在删除失败的凭证，故当前凭证无法删除。","NewVoucherUtils_0","bos-ext-fi"));
                                            errorInfo.setPkValue(id);
                                            errorInfo.setTitle(ResManager.loadKDString("删除凭证","DeleteVoucherService_4","bos-ext-fi"));
                                            result.add(errorInfo);
                                        }
                                    }
                                }
                            }
                        }catch (Exception e){
                            h.markRollback();
                            // An exception here is logged, the group is rolled back, and every
                            // bill of the group gets an error entry.
                            logger.info("--NewVoucherUtils--executeOperate--Exception:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                            for(Long vid : batchVoucher){
                                List<Long> billids = voucherAndBillIdMap_event.get(vid);
                                if(billids == null) continue;
                                for(Long id : billids){
                                    OperateErrorInfo errorInfo = new OperateErrorInfo();
                                    errorInfo.setLevel(ErrorLevel.Error);
                                    errorInfo.setMessage(e.getMessage());
                                    errorInfo.setPkValue(id);
                                    errorInfo.setTitle(ResManager.loadKDString("删除凭证","DeleteVoucherService_4","bos-ext-fi"));
                                    result.add(errorInfo);
                                }
                            }
                        }
                    }
                }
            }

            // Held-back vouchers still go through the post-delete callback, although no delete ran
            // for them here.
            if(!notPushVoucher.isEmpty()){
                VoucherOperateionSubsequentProcess.deleteVoucherSSP(notPushVoucher);
            }
        }
        return result;
    }

    // 查找合并凭证的算法
    private static List<Long> repeatArrangeAlgorithm(Map<Long, List<Long>> voucherAndBillIdMap_event, List<List<Long>> groupDelete){
        // Splits the event map's vouchers into clusters connected through shared bills and adds
        // each cluster to groupDelete. It returns the vouchers that share no bill with any other
        // voucher.
        List<Long> result = new ArrayList<>();
        //收集单据ID对应多个凭证ID集合Map
        Map<Long, List<Long>> billAndVoucherMap = new HashMap<>();
        voucherAndBillIdMap_event.entrySet().forEach(data->{
            data.getValue().forEach(f->{
                // Inverting the map gives each bill the list of vouchers it produced.
                billAndVoucherMap.computeIfAbsent(f, v->new ArrayList<>()).add(data.getKey());
            });
        });

        // The number of distinct bills caps the expansion rounds below.
        int maxSize = billAndVoucherMap.size();
        Set<Long> repeatVoucher = new HashSet<>();
        // Any voucher tied to a bill that has more than one voucher needs grouped deletion.
        billAndVoucherMap.entrySet().forEach(data->{
            if(data.getValue().size()>1){
                repeatVoucher.addAll(data.getValue());
            }
        });

        //将需要合并的凭证进行合并
        if(repeatVoucher.isEmpty()){
            // Without shared bills, groupDelete stays unchanged and every event voucher is deleted
            // directly.
            result.addAll(voucherAndBillIdMap_event.keySet());
            return result;
        }
        // Starting from a voucher not yet in a cluster, the search alternates between bills and
        // vouchers. Take A from bill 1, B from bills 1 and 2, C from bill 2 and D from bill 3.
        // Starting at A, round one adds A and B through bill 1 and finds bill 2 unvisited. Round
        // two adds C, and no new bills remain. The cluster is A, B and C; B and C are skipped
        // later, and D is returned for direct deletion.
        for(Long voucherId : repeatVoucher){
            if(groupDelete.stream().anyMatch(mat->{
                return mat.contains(voucherId);
            })){
                continue;
            }
            Set<Long> currVoucherGroup = new HashSet<>();
            currVoucherGroup.add(voucherId);
            Set<Long> hasCalculateBill = new HashSet<>();
            Set<Long> newBill = new HashSet<>();
            List<Long> bills = voucherAndBillIdMap_event.get(voucherId);
            newBill.addAll(bills);
            //逐层查找关联的单据，直到找到关联的所有凭证集合
            int currMaxSize = maxSize;
            // The loop runs while unvisited bills remain, for at most maxSize plus one rounds.
            // Each round visits at least one new bill, so the search ends before the cap is
            // reached.
            while(!newBill.isEmpty() && (currMaxSize--) >= 0){
                hasCalculateBill.addAll(newBill);
                for(Long bill : newBill){
                    currVoucherGroup.addAll(billAndVoucherMap.get(bill));
                }
                newBill.clear();
                for(Long currVoucherId : currVoucherGroup){
                    // The next round's bills are all bills of the vouchers gathered so far, minus
                    // the bills already visited.
                    Set<Long> newBills = new HashSet<>(voucherAndBillIdMap_event.get(currVoucherId));
                    newBills.removeAll(hasCalculateBill);
                    newBill.addAll(newBills);
                }
            }
            // Clusters follow HashSet iteration, so neither the order of the clusters nor the
            // order of vouchers inside a cluster is fixed.
            groupDelete.add(new ArrayList<>(currVoucherGroup));
        }

        // Vouchers in no cluster are returned for the direct delete call.
        for(Long data : voucherAndBillIdMap_event.keySet()){
            if(!(groupDelete.stream().anyMatch(mat->{
                return mat.contains(data);
            }))){
                result.add(data);
            }
        }

        return result;
    }

}
