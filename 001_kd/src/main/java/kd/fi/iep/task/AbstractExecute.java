package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDaoNew;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.IntellExecuteUtil;

/**
 * One step of an intelligent accounting scheme run: finds the step's bills, runs its operation on
 * them batch by batch, and logs each bill's outcome in the execution detail log.
 */
public abstract class AbstractExecute {

    protected final Log logger = LogFactory.getLog(getClass());

    protected final IntellExecuteContext ctx;

    public AbstractExecute(IntellExecuteContext ctx) {
        this.ctx = ctx;
    }

    public abstract void doExecute();

    protected abstract OperationResult invokeOperation(Object[] ids, OperateOption option);

    /**
     * The step's data filter, if it has one.
     */
    protected List<QFilter> getExceDataCollectionFilter() {
        List<QFilter> filters = new ArrayList<>(2);
        QFilter datafilter = ctx.getSchemeExecInfo().getExceOperInfo().getDatafilter();
        if (datafilter != null) {
            filters.add(datafilter);
        }
        return filters;
    }

    /**
     * The fields the step's bills are grouped by ("groupbyscoll", comma separated), none when blank.
     */
    protected String[] getGroupbys() {
        String groupbys = ctx.getSchemeExecInfo().getExceOperInfo().getGroupbyscoll();
        if (StringUtils.isBlank(groupbys)) {
            return new String[0];
        }
        return groupbys.trim().split("\\s*,\\s*");
    }

    /**
     * Bills of this step that already failed under this scheme (detail log status "3"), as column
     * "srcbillid"; the flag is set when there are any.
     */
    public static DataSet removeFailBillId(IntellExceOperInfo exceOperInfo, AtomicBoolean isExistFailBill) {
        QFilter filter = failLogFilter(exceOperInfo);
        if (QueryServiceHelper.exists("iep_intellexecdetaillog", filter.toArray())) {
            isExistFailBill.set(true);
        }
        return QueryServiceHelper.queryDataSet(AbstractExecute.class.getName(), "iep_intellexecdetaillog", "srcbillid",
                filter.toArray(), null);
    }

    /**
     * Drops from idSet those of billIds that already failed under this scheme; true when any did.
     */
    public static boolean removeFailBillId(Set<Long> idSet, Set<Long> billIds, String bussiness,
            IntellExceOperInfo exceOperInfo) {
        QFilter filter = new QFilter("intelschemaid", "=", exceOperInfo.getSchemaId())
                .and(new QFilter("bussiness", "=", bussiness))
                .and(new QFilter("oper", "=", exceOperInfo.getOper()))
                .and(new QFilter("execstatus", "=", ExecuteStatus.FAIL.getStatus()))
                .and(new QFilter("srcbillid", "in", billIds));
        Set<Long> failed = new HashSet<>();
        QueryServiceHelper.query("iep_intellexecdetaillog", "srcbillid", filter.toArray())
                .forEach(x -> failed.add(x.getLong("srcbillid")));
        idSet.removeAll(failed);
        return !failed.isEmpty();
    }

    private static QFilter failLogFilter(IntellExceOperInfo exceOperInfo) {
        return new QFilter("intelschemaid", "=", exceOperInfo.getSchemaId())
                .and(new QFilter("bussiness", "=", exceOperInfo.getBussiness()))
                .and(new QFilter("oper", "=", exceOperInfo.getOper()))
                .and(new QFilter("execstatus", "=", ExecuteStatus.FAIL.getStatus()));
    }

    /**
     * Runs the step's operation on one batch of bills with the step's parameters as options, logs
     * the bills that passed (status "2") and those that failed (status "3", with their messages),
     * counts them into the scheme's progress and gives FAIL when any bill failed, STOP when the run
     * was stopped meanwhile, else FINISH.
     */
    protected ExecuteStatus startExecOperation(long intelschemaId, int count, Date execstartdate,
            IntellExceOperInfo exceOperInfo, StringBuffer errorMessage, List<Long> ids) {
        OperateOption option = OperateOption.create();
        if (exceOperInfo.getParams() != null) {
            exceOperInfo.getParams().forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        Set<Object> successIds = new HashSet<>(ids);
        Map<Object, String> pkErrorMap = new HashMap<>(8);
        try {
            OperationResult result = invokeOperation(ids.toArray(), option);
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Object pk = info.getPkValue() == null ? null : Long.valueOf(String.valueOf(info.getPkValue()));
                pkErrorMap.merge(pk, info.getMessage(), (a, b) -> a + "; " + b);
            }
            if (!result.isSuccess() && pkErrorMap.isEmpty() && StringUtils.isNotEmpty(result.getMessage())) {
                ids.forEach(id -> pkErrorMap.put(id, result.getMessage()));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            ids.forEach(id -> pkErrorMap.put(id, e.getMessage()));
        }
        if (pkErrorMap.containsKey(null)) {
            // An error that names no bill fails the whole batch.
            String msg = pkErrorMap.remove(null);
            ids.forEach(id -> pkErrorMap.merge(id, msg, (a, b) -> a));
        }
        successIds.removeAll(pkErrorMap.keySet());
        pkErrorMap.values().forEach(msg -> errorMessage.append(msg).append('\n'));
        IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, execstartdate, successIds.toArray(),
                ExecuteStatus.FINISH.getStatus(), (String) null, ctx.getTraceId());
        IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, execstartdate, pkErrorMap.keySet().toArray(),
                ExecuteStatus.FAIL.getStatus(), pkErrorMap, ctx.getTraceId());
        exceOperInfo.addFilSrcBillId(pkErrorMap.keySet());
        IntellSchemeExecInfo execInfo = ctx.getSchemeExecInfo();
        synchronized (execInfo) {
            execInfo.appendExecRecord(successIds.size(), pkErrorMap.size(), 0);
            IntellSchemeExecInfo.execInfoWriteCache(execInfo);
        }
        if (IntellExecuteUtil.isStopExcute(execInfo)) {
            return ExecuteStatus.STOP;
        }
        return pkErrorMap.isEmpty() ? ExecuteStatus.FINISH : ExecuteStatus.FAIL;
    }
}
