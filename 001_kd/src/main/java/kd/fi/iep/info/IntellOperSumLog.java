/*
 * Per-step result record for a scheme run. The copying constructor takes the step's log id, status
 * code, details, operation and business-module fields from an IntellExceOperInfo at the moment of
 * the call, so later changes to that step object do not reach this record. The no-argument
 * constructor leaves every field null, to be filled through the setters.
 */
package kd.fi.iep.info;

public class IntellOperSumLog {

    /**
     * 执行ID
     */
    private Long id;

    /**
     * 执行状态
     */
    private String execstatus;

    /**
     * 执行详情
     */
    private String execdetail;

    /**
     * 操作标识
     */
    private String oper;

    /**
     * 操作
     */
    private String opername;
    /**
     * 业务模块
     */
    private String bussiness;
    /**
     * 业务模块名称
     */
    private String bussinessName;

    /**
     * The status is read through getExecuteStatus().getStatus(), so a step whose execute status is
     * still null makes this constructor throw a NullPointerException.
     */
    public IntellOperSumLog(IntellExceOperInfo intellExceOperInfo) {
        this.id = intellExceOperInfo.getOperLogId();
        this.execstatus = intellExceOperInfo.getExecuteStatus().getStatus();
        this.execdetail = intellExceOperInfo.getExecDetails();
        this.oper = intellExceOperInfo.getOper();
        this.opername = intellExceOperInfo.getOperName();
        this.bussiness = intellExceOperInfo.getBussiness();
        this.bussinessName = intellExceOperInfo.getBussinessName();
    }

    public IntellOperSumLog() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExecstatus() {
        return execstatus;
    }

    public void setExecstatus(String execstatus) {
        this.execstatus = execstatus;
    }

    public String getExecdetail() {
        return execdetail;
    }

    public void setExecdetail(String execdetail) {
        this.execdetail = execdetail;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getOpername() {
        return opername;
    }

    public void setOpername(String opername) {
        this.opername = opername;
    }

    public String getBussiness() {
        return bussiness;
    }

    public void setBussiness(String bussiness) {
        this.bussiness = bussiness;
    }

    public String getBussinessName() {
        return bussinessName;
    }

    public void setBussinessName(String bussinessName) {
        this.bussinessName = bussinessName;
    }
}
