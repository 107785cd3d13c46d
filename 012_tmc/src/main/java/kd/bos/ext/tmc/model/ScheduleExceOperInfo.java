package kd.bos.ext.tmc.model;

import java.io.Serializable;

/**
 * The operation a schedule scheme is running: its name, the records fetched (RTC), succeeded (RTSC)
 * and failed (RTFC), and the scheme's log.
 */
public class ScheduleExceOperInfo implements Serializable {
    private String operName;
    private int operRTC;
    private int operRTSC;
    private int operRTFC;
    private Long sumLogId;

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public int getOperRTC() {
        return operRTC;
    }

    public void setOperRTC(int operRTC) {
        this.operRTC = operRTC;
    }

    public int getOperRTSC() {
        return operRTSC;
    }

    public void setOperRTSC(int operRTSC) {
        this.operRTSC = operRTSC;
    }

    public int getOperRTFC() {
        return operRTFC;
    }

    public void setOperRTFC(int operRTFC) {
        this.operRTFC = operRTFC;
    }

    public Long getSumLogId() {
        return sumLogId;
    }

    public void setSumLogId(Long sumLogId) {
        this.sumLogId = sumLogId;
    }
}
