/*
 * Runs a configured business operation over the bill IDs that match a scheme's filters, spreading
 * the work over a shared pool of worker threads. doExecute queries the matching IDs and, for
 * automatic runs, drops bills with earlier failed runs. It splits the rest by the grouping fields
 * into chunks of at most 1000 and submits one task per chunk. The dispatching thread holds syncObj
 * while submitting and waits on it once 20 tasks are in flight; each task lowers the counter when
 * done and wakes it. Each task cuts its chunk into sub-batches of the configured size, and task
 * statuses are merged with STOP ranking above FAIL above FINISH.
 */
package kd.fi.iep.task.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.AbstractExecute;
import kd.fi.iep.task.IntellExecuteContext;
import kd.fi.iep.util.IntellExecuteUtil;

public class GeneralExecute extends AbstractExecute {
    private static final int THREAD_TOTAL = 20;
    private static final int THREAD_DATA_LIMIT = 1000;
    private static final int THREAD_DATA_LIMIT_TOTAL = 10000;
    private final Object syncObj = new Object();
    /**
     * Counts tasks submitted but not yet finished, including ones still queued, since the pool has
     * only 5 threads while up to 20 tasks may be outstanding.
     */
    private int processThreadCount = 0;
    /**
     * Static, so every instance of this class shares the same 5 worker threads.
     */
    private static final ThreadPool threadPoolIntellPlan = ThreadPools.newFixedThreadPool("fi/iep/intellAccountingExecPlan", 5);
    /**
     * Set while failed bills are removed; read only when no data remains, to choose which message
     * to record.
     */
    private AtomicBoolean isExistFailBill = new AtomicBoolean(false);

    public GeneralExecute(IntellExecuteContext ctx) {
        super(ctx);
    }

    /**
     * @description: 执行方案批处理入口
     */
    @Override
    public void doExecute() {
        // Any exception is logged and swallowed here, so doExecute never throws and the operation
        // status at the end is then left unset.
        try {
            IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
            Long intelschemaId = exceOperInfo.getSchemaId();

            Date execstartdate = ctx.getExecstartdate();
            this.ctx.getSumLogId();

            IntellSchemeExecInfo execInfo;
            logger.info(intelschemaId + "开始获取目标数据...");
            // 获取过滤条件
            List<QFilter> dataFilter = getExceDataCollectionFilter();
            logger.info("过滤条件:" + dataFilter);
            String[] groupbys = getGroupbys();
            // "id" always comes first and duplicates are dropped; for grouping fields {"org","id"}
            // the field list is "id,org".
            String selectFields = Stream.concat(Stream.of("id"), Arrays.stream(groupbys)).distinct().collect(Collectors.joining(","));
            DataSet endData = QueryServiceHelper.queryDataSet("fi.iep.IntellAccountingExecPlan.getExceDataCollection", exceOperInfo.getBussiness(),
                    selectFields, dataFilter.toArray(new QFilter[0]), "id").distinct();
            // 自动执行时,去除执行失败的单据
            if (ExecuteType.AUTO == exceOperInfo.getExecuteType()) {
                // Also records in isExistFailBill whether any failed record was found.
                DataSet removeFailBillId = AbstractExecute.removeFailBillId(exceOperInfo, isExistFailBill);
                Set<Long> removeFailBillIds = new HashSet<>(16);
                removeFailBillId.forEach(x -> removeFailBillIds.add(x.getLong("srcbillid")));
                removeFailBillId.close();
                logger.info(" remove fail billid size {}", removeFailBillIds.size());
                // Keeps a row only if its id is not among the failed bills collected above.
                endData = endData.filter(new FilterFunction() {
                    private static final long serialVersionUID = -1593549109335713680L;

                    @Override
                    public boolean test(Row row) {
                        return !removeFailBillIds.contains(row.getLong("id"));
                    }
                });
            }
            List<List<Long>> idLists = new ArrayList<>(16);
            // Each group's IDs are chunked on their own, so a chunk never mixes rows from
            // different groups.
            DataSet[] dataSets = endData.splitByGroup(groupbys);
            for (DataSet idData : dataSets) {
                List<Long> idList = new ArrayList<>();
                idData.forEach(x -> idList.add(x.getLong("id")));
                int size = idList.size();
                // For a group of 2500 IDs: ceil(2.5) = 3 chunks, taken as [0,1000), [1000,2000)
                // and [2000,2500); an empty group yields none.
                int batchCount = (int) Math.ceil(size * 1.0 / THREAD_DATA_LIMIT);
                for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                    List<Long> curBatch;
                    // When the chunk would reach or pass the end, the else branch cuts it at size;
                    // with exactly 1000 IDs the single chunk is [0,1000). The chunks are subList
                    // views of idList, which is not changed afterwards.
                    if (THREAD_DATA_LIMIT * (batchIndex + 1) < size) {
                        curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, THREAD_DATA_LIMIT * (batchIndex + 1));
                    } else {
                        curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, size);
                    }
                    idLists.add(curBatch);
                }
            }
            int count = idLists.stream().mapToInt(List::size).sum();
            execInfo = this.ctx.getSchemeExecInfo();
            // The total is recorded before the zero check, so an empty run still records 0.
            execInfo.appendRecordTC(count);
            try {
                logger.info(intelschemaId + "目标数据" + count);
                // Both early returns pass through the finally below, which closes endData.
                if (count == 0) {
                    logger.info("智能核算主线程退出--批处理数据:0");
                    if (isExistFailBill.get()) {
                        String msg = ResManager.loadKDString("获取到数据已有智能方案执行失败记录，请在失败详情点击【重新执行】以重新执行这批数据",
                                "IepResManage_1", "bos-ext-fi");
                        execInfo.setExecDetails(msg);
                        return;
                    }
                    String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
                    String msg = String.format(ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。",
                                    "VoucherBatchBuildExecService_1", "bos-ext-fi"),
                            bussinessName, exceOperInfo.getOperName());
                    execInfo.setExecDetails(msg);
                    return;
                }

                List<Future<ExecuteStatus>> reulstAll = new ArrayList<>();
                // The dispatcher holds syncObj for the whole loop, so a worker can enter its own
                // synchronized(syncObj) block only while the dispatcher is waiting or after the
                // loop ends.
                synchronized (syncObj) {
                    for (List<Long> curBatch : idLists) {
                        if (processThreadCount >= THREAD_TOTAL) {
                            logger.info("智能核算主线程等待");
                            // Releases syncObj until a finishing task calls notifyAll, which
                            // happens once 10 or fewer tasks remain.
                            syncObj.wait();
                        }
                        logger.info("1000一批智能核算主线程开始分发子线程");
                        // The counter is raised before submitting, so a task that finishes at once
                        // cannot push it below the true count.
                        threadCountAdd();
                        Future<ExecuteStatus> future = mutiThreadExecOperation(intelschemaId, count, execstartdate, exceOperInfo, this, curBatch, getBatchSize(exceOperInfo), syncObj);
                        reulstAll.add(future);
                        // A stop request prevents further chunks from being submitted; tasks
                        // already submitted are still awaited below.
                        if (IntellExecuteUtil.isStopExcute(this.ctx.getSchemeExecInfo())) {
                            break;
                        }
                    }
                }
                Set<ExecuteStatus> operStatusSet = new HashSet<>(3);
                for (Future<ExecuteStatus> result : reulstAll) {
                    // Blocks until each task ends; call turns exceptions into FAIL, so get
                    // normally returns a status.
                    operStatusSet.add(result.get());
                }
                // Precedence: any STOP wins, otherwise any FAIL, otherwise FINISH.
                ExecuteStatus operstatus = ExecuteStatus.FINISH;
                if (operStatusSet.contains(ExecuteStatus.STOP)) {
                    operstatus = ExecuteStatus.STOP;
                } else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
                    operstatus = ExecuteStatus.FAIL;
                }
                ctx.getSchemeExecInfo().getExceOperInfo().setExecuteStatus(operstatus);
                logger.info("智能核算主线程运行完成");
            } catch (Exception e) {
                // Wrapped and rethrown only so the outer catch logs it, after the finally has
                // closed endData.
                throw new Exception(e);
            } finally {
                endData.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * 批量去除此次执行记录中执行失败的单据ID
     *
     * @param exceOperInfo exceOperInfo
     * @param endData      过滤后的 dataSet
     * @return 去除失败执行的数据
     */
    private Set<Long> batchRemoveFailBillId(IntellExceOperInfo exceOperInfo, DataSet endData) {
        // idSet collects every ID read, while billIds holds only the current window of up to 2000
        // IDs that is checked for failures.
        Set<Long> idSet = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        while (endData.hasNext()) {
            Row next = endData.next();
            Long id = next.getLong("id");
            idSet.add(id);
            if (ExecuteType.AUTO == this.ctx.getType()) {
                billIds.add(id);
                // 每2000条或获取到最后一条,从执行记录中去除执行失败的单据
                if (billIds.size() % 2000 == 0 || !endData.hasNext()) {
                    boolean isExist = removeFailBillId(idSet, billIds, exceOperInfo.getBussiness(), exceOperInfo);
                    // Once any window reports a failed bill, the flag stays true.
                    if (!isExistFailBill.get()) {
                        isExistFailBill.compareAndSet(false, isExist);
                    }
                    logger.info(" remove fail billid size {}", billIds.size());
                    billIds.clear();
                    // A stop request returns the IDs read so far, leaving the rest of endData
                    // unread.
                    if (IntellExecuteUtil.isStopExcute(this.ctx.getSchemeExecInfo())) {
                        return idSet;
                    }
                }
            }
            if (!endData.hasNext()) {
                break;
            }
        }
        return idSet;
    }

    /**
     * @description: 执行动态操作
     */
    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        // 执行动态操作调用
        IntellExceOperInfo exceOperInfo = this.ctx.getSchemeExecInfo().getExceOperInfo();
        // Runs the operation named in the scheme on its business entity for the given IDs.
        return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids, option);
    }

    private Future<ExecuteStatus> mutiThreadExecOperation(Long intelschemaId, int count, Date execstartdate, IntellExceOperInfo exceOperInfo, GeneralExecute intellAccountingExecPlan, List<Long> newList, int pointsDataLimit, Object syncObj) {
        // A local class that captures the call's arguments so each submitted task works on its own
        // chunk.
        class OperationRunnable implements Callable {
            private Long intelschemaId;
            private int count;
            private Date execstartdate;
            private IntellExceOperInfo exceOperInfo;
            private List<Long> newList;
            private int pointsDataLimit;
            private GeneralExecute intellAccountingExecPlan;
            private final Object syncObj;

            public OperationRunnable(Long intelschemaId, int count, Date execstartdate,
                                     IntellExceOperInfo exceOperInfo, List<Long> newList, int pointsDataLimit,
                                     GeneralExecute intellAccountingExecPlan, Object syncObj) {
                this.intelschemaId = intelschemaId;
                this.count = count;
                this.execstartdate = execstartdate;
                this.exceOperInfo = exceOperInfo;
                this.newList = newList;
                this.pointsDataLimit = pointsDataLimit;
                this.intellAccountingExecPlan = intellAccountingExecPlan;
                this.syncObj = syncObj;
            }

            @Override
            public ExecuteStatus call() {
                ExecuteStatus executeStatus = ExecuteStatus.FINISH;
                try {
                    // Copies the scheme's trace id into the worker thread's request context, so
                    // logs from pool threads carry the same trace.
                    RequestContext.get().setTraceId(ctx.getTraceId());
                    logger.info("智能核算进入单个线程调度:{};traceId:{}", intelschemaId, ctx.getTraceId());
                    long startTime = System.currentTimeMillis();
                    // Runs this chunk in sub-batches; see exeOperation.
                    executeStatus = exeOperation(newList, intelschemaId, count, execstartdate, exceOperInfo, pointsDataLimit);
                    logger.info("智能核算进行的线程数:{}", intellAccountingExecPlan.processThreadCount);
                    logger.info("智能核算完成单个线程调度: {};耗时:{}ms", intelschemaId, System.currentTimeMillis() - startTime);
                } catch (Exception e) {
                    logger.error("智能核算单个线程发生报错:" + e);
                    executeStatus = ExecuteStatus.FAIL;
                } finally {
                    // Runs even when the chunk fails, so a failing task still frees its slot and
                    // cannot leave the dispatcher waiting.
                    intellAccountingExecPlan.threadCountSub();
                    // The dispatcher is woken once the in-flight count is at or below
                    // THREAD_TOTAL / 2.
                    if (intellAccountingExecPlan.processThreadCount <= THREAD_TOTAL / 2) {
                        // Entered only when the dispatcher is waiting or has left its loop; a
                        // notify with nobody waiting has no effect.
                        synchronized (syncObj) {
                            logger.info("智能核算主线程唤醒");
                            syncObj.notifyAll();
                        }
                    }
                }
                return executeStatus;
            }
        }

        OperationRunnable runnable = new OperationRunnable(intelschemaId, count, execstartdate, exceOperInfo, newList, pointsDataLimit, intellAccountingExecPlan, syncObj);
        return threadPoolIntellPlan.submit(runnable);
    }

    /**
     * Locks the GeneralExecute instance rather than syncObj, so workers can decrement while the
     * dispatcher holds syncObj.
     */
    public synchronized void threadCountAdd() {
        processThreadCount++;
    }

    public synchronized void threadCountSub() {
        processThreadCount--;
    }

    /**
     * @description: 按批次执行动态操作
     */
    protected ExecuteStatus exeOperation(List<Long> operAllData, long intelschemaId, int count, Date execstartdate,
                                         IntellExceOperInfo exceOperInfo, int batchSize) {
        ExecuteStatus operstatus = ExecuteStatus.FINISH;
        // One buffer is shared by every sub-batch of this chunk, so errors from earlier
        // sub-batches carry into later calls.
        StringBuffer errorMessage = new StringBuffer();
        List<Long> processObj = null;
        Set<ExecuteStatus> operStatusSet = new HashSet<>(3);
        for (int i = 0; i < operAllData.size(); i++) {
            // A new list is started after each flush, so each startExecOperation call receives its
            // own list.
            processObj = Optional.ofNullable(processObj).orElseGet(ArrayList::new);
            processObj.add(operAllData.get(i));
            // With 1000 IDs and batch size 300, the flushes occur at 300, 300, 300 and a final
            // 100. If the batch size is 0 or negative, only the final flush fires and all IDs go
            // in one call. An empty list makes no call and returns FINISH.
            if (processObj.size() == batchSize
                    || i == operAllData.size() - 1) {
                operstatus = startExecOperation(intelschemaId, count, execstartdate, exceOperInfo, errorMessage, processObj);
                processObj = null;
                operStatusSet.add(operstatus);
            }
        }
        // Without STOP or FAIL, the status of the last sub-batch stands.
        if (operStatusSet.contains(ExecuteStatus.STOP)) {
            operstatus = ExecuteStatus.STOP;
        } else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
            operstatus = ExecuteStatus.FAIL;
        }
        return operstatus;
    }

    /**
     * Single mode sends one ID per call; otherwise the scheme's per-batch count is used as given.
     */
    private int getBatchSize(IntellExceOperInfo exceOperInfo) {
        if (exceOperInfo.isSingle()) {
            return 1;
        } else {
            // 非单张执行时,按每批单据数量执行
            return exceOperInfo.getEachbatchsize();
        }
    }
}
