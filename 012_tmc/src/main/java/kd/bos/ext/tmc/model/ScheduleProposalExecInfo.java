/*
 * Tracks the progress of one scheduled scheme run and shares it through the distributed cache as
 * JSON, keyed by scheme id. Counters are fed through setOperTC, setExceOperInfo, appendRecordTC,
 * appendExecRecord and setOperTCC. execInfoWriteCache rebuilds the progress text and stores the
 * object. getInstance reads it back and treats entries not updated today as absent, and
 * removeScheduleExecInfo deletes the entry. exceOperInfo must be set before the append methods,
 * execInfoWriteCache, or getPercent with a nonzero operTC, since each dereferences it.
 */
package kd.bos.ext.tmc.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.tmc.enums.ScheduleExecuteStatus;
import kd.bos.ext.tmc.utils.DateUtil;
import kd.bos.ext.tmc.utils.helper.ScheduleCacheHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 智能方案类
 */
public class ScheduleProposalExecInfo implements Serializable {
    private static final Log LOGGER = LogFactory.getLog(ScheduleProposalExecInfo.class);

    /**
     * 智能方案ID
     */
    private long schemaId;

    /**
     * 方案执行状态
     *
     * @see ScheduleExecuteStatus
     */
    private ScheduleExecuteStatus executeStatus;

    /**
     * 是否正在进行中
     */
    private boolean isProgress;
    /**
     * 总操作进度 0/100
     */
    private int percent;

    /**
     * 方案总操作数
     */
    private int operTC;

    /**
     * 方案完成操作数
     */
    private int operTCC;

    /**
     * 当前操作下总记录数
     */
    private int recordTC;

    /**
     * 执行成功记录数
     */
    private int recordTSC;

    /**
     * 执行失败记录数
     */
    private int recordTFC;

    /**
     * 执行进度说明
     */
    private String execDetails;

    /**
     * 当前正在执行的操作
     */
    private ScheduleExceOperInfo exceOperInfo;

    /**
     * 最后更新时间
     */
    private Date lastUpdateDate;


    /**
     * Leaves every field at its default, so lastUpdateDate stays null and exceOperInfo unset until
     * assigned.
     */
    public ScheduleProposalExecInfo() {
    }

    /**
     * Stamps lastUpdateDate with the current time, which getInstance later compares with today.
     */
    public ScheduleProposalExecInfo(long schemaId) {
        this.schemaId = schemaId;
        this.isProgress = false;
        this.lastUpdateDate = new Date();
    }

    public static ScheduleProposalExecInfo getInstance(long schemaId) {
        // Key comes from getCacheKey, so reads, writes and removal all address the same entry; no
        // entry means null.
        String intellExecInfoStr = ScheduleCacheHelper.getDistributeCache().get(getCacheKey(schemaId));
        if (Objects.isNull(intellExecInfoStr)) {
            return null;
        }
        try {
            // A parse failure is logged and ends in the same null as a missing or stale entry, so
            // callers cannot tell these cases apart.
            ScheduleProposalExecInfo intelSchemelExecInfo = SerializationUtils.fromJsonString(intellExecInfoStr, ScheduleProposalExecInfo.class);
            // 当天执行有效
            if (!DateUtil.isSameDay(intelSchemelExecInfo.getLastUpdateDate(), new Date())) {
                // An entry last stamped on an earlier day counts as absent.
                return null;
            }
            return intelSchemelExecInfo;
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return null;
    }

    public static void execInfoWriteCache(ScheduleProposalExecInfo schemeInfo) {
        ScheduleExceOperInfo exceOperInfo = schemeInfo.getExceOperInfo();

        String executeDetails;
        // No records fetched yet for the current operation, so the text only says data is being
        // prepared.
        if (exceOperInfo.getOperRTC() == 0) {
            executeDetails = String.format(ResManager.loadKDString("准备执行“%1$s”操作，数据准备中。", "ScheduleProposalExecInfo_1", "bos-ext-tmc"), exceOperInfo.getOperName());
        } else {
            // Shows the larger of fetched and processed counts so the total never reads below
            // success plus failure: fetched 100, success 60, failure 50 shows 110.
            int totalCount = Math.max(exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC() + exceOperInfo.getOperRTFC());
            executeDetails = String.format(ResManager.loadKDString("正在执行“%1$s”操作，共获取%2$s条数据，目前成功%3$s条，失败%4$s条。", "ScheduleProposalExecInfo_2", "bos-ext-tmc"), exceOperInfo.getOperName(), totalCount, exceOperInfo.getOperRTSC(), exceOperInfo.getOperRTFC());
        }
        schemeInfo.setExecDetails(executeDetails);
        // Only positive ids are cached; otherwise only execDetails changes. lastUpdateDate is not
        // refreshed here and keeps whatever value was set.
        if (schemeInfo.getSchemaId() > 0) {
            try {
                // A serialization or cache error is logged together with toString() and not
                // rethrown.
                ScheduleCacheHelper.getDistributeCache().put(getCacheKey(schemeInfo.getSchemaId()), SerializationUtils.toJsonString(schemeInfo));
            } catch (Exception e) {
                LOGGER.info("schemeInfo: {}", schemeInfo);
                LOGGER.error(e);
            }
        }
    }

    public static void removeScheduleExecInfo(long schemaId) {
        ScheduleCacheHelper.getDistributeCache().remove(getCacheKey(schemaId));
    }

    public static String getCacheKey(long schemaId) {
        // Scheme id 1001 gives "iep_intell_1001".
        return "iep_intell_" + schemaId;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public ScheduleExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ScheduleExecuteStatus executeStatus) {
        // Every branch ends with the given status stored; the STOP and current-PROCESSING checks
        // only return earlier.
        if (ScheduleExecuteStatus.STOP == executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }

        if (ScheduleExecuteStatus.PROCESSING == this.executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }

        this.executeStatus = executeStatus;
    }

    public boolean isProgress() {
        return isProgress;
    }

    public void setProgress(boolean progress) {
        isProgress = progress;
    }

    public int getPercent() {
        ScheduleExceOperInfo operInfo = this.exceOperInfo;

        // Returns the stored percent when there are no operations or the current one has no
        // records yet; operTC is tested first, so exceOperInfo is only read when operTC is
        // nonzero.
        if (this.getOperTC() == 0 || operInfo.getOperRTC() == 0) {
            return percent;
        }

        // Integer share of fully completed operations, then the current operation adds its
        // processed fraction of one operation's share. With 4 operations, 1 done, and 90 + 10 of
        // 200 records processed: 25 + 100*100.0/200/4 = 12.5, truncated to 12, total 37.
        int operPercent = getOperTCC() * 100 / getOperTC();
        int curOperPercent = (int) ((operInfo.getOperRTSC() + operInfo.getOperRTFC()) * 100.00 / operInfo.getOperRTC() / this.getOperTC());
        // Written back so the fallback above returns the last computed value.
        percent = operPercent + curOperPercent;
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getRecordTC() {
        return recordTC;
    }

    public void appendRecordTC(int recordTC) {
        // recordTC accumulates across operations, while the current operation is given only this
        // call's count.
        this.recordTC += recordTC;
        this.exceOperInfo.setOperRTC(recordTC);
    }

    public int getRecordTSC() {
        return recordTSC;
    }

    public int getRecordTFC() {
        return recordTFC;
    }

    public void appendExecRecord(int successCount, int failCount) {
        // Run totals accumulate; the current operation is handed only this batch's counts.
        this.recordTSC += successCount;
        this.recordTFC += failCount;

        this.exceOperInfo.setOperRTSC(successCount);
        this.exceOperInfo.setOperRTFC(failCount);
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public ScheduleExceOperInfo getExceOperInfo() {
        return exceOperInfo;
    }

    public void setExceOperInfo(ScheduleExceOperInfo exceOperInfo) {
        this.exceOperInfo = exceOperInfo;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateTime) {
        this.lastUpdateDate = lastUpdateTime;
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

    public void setOperTCC() {
        // Takes no argument: each call marks one more operation complete, raising the completed
        // share in getPercent.
        this.operTCC++;
    }

    @Override
    public String toString() {
        // Omits executeStatus and exceOperInfo.
        return "ScheduleExecInfo{" +
                "schemaId=" + schemaId +
                ", isProgress=" + isProgress +
                ", operTotC=" + operTC +
                ", operComC=" + operTCC +
                ", percent=" + percent +
                ", recordTotC=" + recordTC +
                ", recordSucC=" + recordTSC +
                ", recordFaiC=" + recordTFC +
                ", execDetails='" + execDetails + '\'' +
                ", lastUpdateDate=" + lastUpdateDate +
                '}';
    }
}
