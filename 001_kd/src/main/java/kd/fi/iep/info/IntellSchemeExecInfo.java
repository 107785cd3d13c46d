/*
 * Tracks the progress of one scheme run and shares it through the distributed cache as JSON under
 * the key from getCacheKey. execInfoWriteCache writes it and getInstance reads it back, dropping
 * entries whose lastUpdateDate is not today. The scheme-wide record counters only ever accumulate,
 * while each append also hands the batch counts to the current step object. setExceOperInfo must
 * come before appendRecordTC, appendExecRecord and execInfoWriteCache, and before getPercent once
 * operTC is non-zero, because those methods dereference the step.
 */
package kd.fi.iep.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntellCacheHelper;

/**
 * 方案执行信息
 */
public class IntellSchemeExecInfo implements Serializable {

    private static final Log LOGGER = LogFactory.getLog(IntellSchemeExecInfo.class);

    private long schemaId; // 方案ID

    private ExecuteStatus executeStatus;   // 方案执行状态

    private boolean isProgress; // 方案执行情况

    /**
     * Holds the last computed or set value; getPercent recomputes it only when both the step count
     * and the current step's record count are non-zero.
     */
    private int percent;

    private int operTC; // 所有操作步骤执行总次数（或取决于需要执行哪些操作步骤）

    private int operTCC; // 所有操作步骤执行执行过的总次数

    private int recordTC;// TC-TotalCount //获取的数据总数

    private int recordTSC;// TSC-TotalSuccessCount //总成功数量

    private int recordTFC;// TFC-TotalFailCount //总失败数量

    private int recordTFSC;// TFSC-TotalFailSubCount //存在子分录的总失败数量

    private String execDetails; // 执行详情

    /**
     * 详见{@link IntellOperSumLog}
     */
    private List<IntellOperSumLog> operSumLogs = new ArrayList<>(4);

    /**
     * 执行明细
     */
    private List<IntellExecDetailLog> execDetailLogs = new ArrayList<>(4);

    /**
     * 当前执行步骤信息
     */
    private IntellExceOperInfo exceOperInfo;

    private Date lastUpdateDate; //存入或更新时要填

    private Date execStartDate;  //执行开始时间

    public IntellSchemeExecInfo() {
    }

    /**
     * Stamping lastUpdateDate with the current time lets a freshly written instance pass the
     * same-day check in getInstance.
     */
    public IntellSchemeExecInfo(long schemeId) {
        this.schemaId = schemeId;
        this.isProgress = false;
        this.lastUpdateDate = new Date();
    }

    /**
     * For example, scheme 42 maps to the key "iep_intell_42", shared by the read, write and remove
     * methods.
     */
    public static String getCacheKey(long schemaId) {
        return "iep_intell_" + schemaId;
    }

    /**
     * Returns null in three cases: the key is absent, the stored entry was last updated on a
     * different day, or parsing fails, which is logged rather than thrown.
     */
    public static IntellSchemeExecInfo getInstance(long schemaId) {
        String intellExecInfoStr = IntellCacheHelper.getDistributeCache().get(IntellSchemeExecInfo.getCacheKey(schemaId));
        if (Objects.isNull(intellExecInfoStr)) {
            return null;
        }
        try {
            IntellSchemeExecInfo intelSchemelExecInfo = SerializationUtils.fromJsonString(intellExecInfoStr, IntellSchemeExecInfo.class);
            // 非当天的缓存信息视为失效
            if (!DateUtil.isSameDay(intelSchemelExecInfo.getLastUpdateDate(), new Date())) {
                return null;
            }
            return intelSchemelExecInfo;
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return null;
    }

    /**
     * Requires a non-null current step. It rebuilds execDetails from the step counters but does
     * not refresh lastUpdateDate, so callers must do that for getInstance to keep accepting the
     * entry.
     */
    public static void execInfoWriteCache(IntellSchemeExecInfo schemeInfo) {
        IntellExceOperInfo exceOperInfo = schemeInfo.getExceOperInfo();
        String executeDetails;
        if (exceOperInfo.getOperRTC() == 0) {
            executeDetails = String.format(ResManager.loadKDString("准备执行操作“%1$s”，数据准备中。", "IntellAccountSchemaExecLogDao_6", "fi-iep-formplugin", new Object[0]),
                    exceOperInfo.getOperName());
        } else {
            // Shows at least the processed count, e.g. RTC 100 with 70 succeeded and 40 failed
            // displays 110.
            int totalCount = Math.max(exceOperInfo.getOperRTC(), (exceOperInfo.getOperRTSC() + exceOperInfo.getOperRTFC()));
            executeDetails = String.format(ResManager.loadKDString("正在执行“%1$s”操作，共获取%2$d条数据，目前成功%3$d条，失败%4$d条。", "IntellAccountSchemaExecLogDao_1", "fi-iep-formplugin", new Object[0]),
                    exceOperInfo.getOperName(), totalCount, exceOperInfo.getOperRTSC(), exceOperInfo.getOperRTFC());
        }
        schemeInfo.setExecDetails(executeDetails);
        // An instance with schemaId 0, such as one from the no-argument constructor, only gets its
        // text set and is never cached. A serialization failure is logged with the instance and
        // swallowed.
        if (schemeInfo.getSchemaId() > 0) {
            try {
                IntellCacheHelper.getDistributeCache().put(IntellSchemeExecInfo.getCacheKey(schemeInfo.getSchemaId()), SerializationUtils.toJsonString(schemeInfo));
            } catch (Exception e) {
                LOGGER.info("schemeInfo: {}", schemeInfo);
                LOGGER.error(e);
            }
        }
    }

    public static void removeIntellExecInfo(long schemaId) {
        IntellCacheHelper.getDistributeCache().remove(IntellSchemeExecInfo.getCacheKey(schemaId));
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public ExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    /**
     * Every branch stores the argument unchanged, so the effect equals a plain assignment whatever
     * the current status is.
     */
    public void setExecuteStatus(ExecuteStatus executeStatus) {
        if (ExecuteStatus.STOP == executeStatus) {
            this.executeStatus = executeStatus;
        } else if (ExecuteStatus.PROCESSING == this.executeStatus) {
            this.executeStatus = executeStatus;
        } else {
            this.executeStatus = executeStatus;
        }
    }

    public boolean isProgress() {
        return isProgress;
    }

    public void setProgress(boolean progress) {
        isProgress = progress;
    }

    /**
     * Computes finished steps as a share of all steps, plus the current step's progress scaled
     * down by the step count. For example, with 4 steps, 1 finished, and 100 of 200 records
     * processed, operPercent is 25 and curOperPercent is 12.5 truncated to 12, giving 37. The
     * short-circuit avoids touching the step when operTC is 0.
     */
    public int getPercent() {
        IntellExceOperInfo operInfo = this.exceOperInfo;
        if (this.getOperTC() != 0 && operInfo.getOperRTC() != 0) {
            int operPercent = this.getOperTCC() * 100 / this.getOperTC();
            int curOperPercent = (int) ((operInfo.getOperRTSC() + operInfo.getOperRTFC()) * 100.0 / operInfo.getOperRTC() / this.getOperTC());
            this.percent = operPercent + curOperPercent;
        }
        return this.percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getRecordTC() {
        return recordTC;
    }

    /**
     * Adds the batch to the scheme-wide total but gives the step only this batch's count through
     * setOperRTC.
     */
    public void appendRecordTC(int recordTC) {
        this.recordTC = this.recordTC + recordTC;
        this.exceOperInfo.setOperRTC(recordTC);
    }

    public int getRecordTSC() {
        return recordTSC;
    }

    public int getRecordTFC() {
        return recordTFC;
    }

    public int getRecordTFSC() {
        return recordTFSC;
    }

    /**
     * failCountSum goes only into recordTFSC; the step receives just the success and failure
     * counts of this batch.
     */
    public void appendExecRecord(int successCount, int failCount, int failCountSum) {
        this.recordTSC = this.recordTSC + successCount;
        this.recordTFC = this.recordTFC + failCount;
        this.recordTFSC = this.recordTFSC + failCountSum;
        this.exceOperInfo.setOperRTSC(successCount);
        this.exceOperInfo.setOperRTFC(failCount);
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public List<IntellOperSumLog> getOperSumLogs() {
        return operSumLogs;
    }

    public void setOperSumLogs(List<IntellOperSumLog> operSumLogs) {
        this.operSumLogs = operSumLogs;
    }

    public void addOperSumLog(IntellOperSumLog operSumLog) {
        this.operSumLogs.add(operSumLog);
    }

    public List<IntellExecDetailLog> getExecDetailLogs() {
        return execDetailLogs;
    }

    public void setExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        this.execDetailLogs = execDetailLogs;
    }

    /**
     * The size is checked before adding, so the list can pass 10000 by one batch: 9999 entries
     * plus a batch of 500 leaves 10499.
     */
    public void addAllExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        // 明细达到上限后不再追加
        if (this.execDetailLogs.size() < 10000) {
            this.execDetailLogs.addAll(execDetailLogs);
        }
    }

    public IntellExceOperInfo getExceOperInfo() {
        return exceOperInfo;
    }

    public void setExceOperInfo(IntellExceOperInfo exceOperInfo) {
        this.exceOperInfo = exceOperInfo;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateTime) {
        this.lastUpdateDate = lastUpdateTime;
    }

    public Date getExecStartDate() {
        return execStartDate;
    }

    public void setExecStartDate(Date execStartDate) {
        this.execStartDate = execStartDate;
    }

    public int getOperTC() {
        return operTC;
    }

    public void setOperTC(int operTC) {
        this.operTC = operTC;
    }

    public int getOperTCC() {
        return operTCC;
    }

    /**
     * Each call raises the completed-step count by one, so it should be called once per finished
     * step for getPercent to stay within 100.
     */
    public void setOperTCC() {
        this.operTCC++;
    }

    /**
     * Used by the failure log in execInfoWriteCache. It leaves out the execute status, both log
     * lists and the current step.
     */
    @Override
    public String toString() {
        return "IntellExecInfo{" +
                "schemaId=" + schemaId +
                ", isProgress=" + isProgress +
                ", operTotC=" + operTC +
                ", operComC=" + operTCC +
                ", percent=" + percent +
                ", recordTotC=" + recordTC +
                ", recordSucC=" + recordTSC +
                ", recordFaiC=" + recordTFC +
                ", recordFaiSC=" + recordTFSC +
                ", execDetails='" + execDetails + '\'' +
                ", lastUpdateDate=" + lastUpdateDate +
                ", execStartDate=" + execStartDate +
                '}';
    }
}
