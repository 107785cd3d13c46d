/*
 * Carries what a check item runs against: the organization, the business app and sub-app, the
 * accounting period and its start and end dates, plus the plugin-defined parameters from parameter
 * settings. The constructor fills the six identity and period fields. pluginDefineParams stays
 * null until setPluginDefineParams is called, so it must be set before conversion if the SDK side
 * needs it. toSpiContext turns this object into the SDK extension-point CheckContext by passing
 * the six values to that type's constructor and then handing over the parameter map.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 检查项执行的上下文。
 *
 */
public class CheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;

    private String bizAppId;

    private String subBizAppId;

    private Long periodId;
    /**
     * 当前会计期间开始时间
     */
    private Date periodStartDate;
    /**
     * 当前会计期间结束时间
     */
    private Date periodEndDate;

    /**
     * 参数设置的定义参数
     */
    private Map<String, Object> pluginDefineParams;

    /**
     * Nothing is validated here; any argument, including periodId and both dates, may be null and
     * is stored as given.
     */
    public CheckContext(Long orgId, String bizAppId, String subBizAppId, Long periodId, Date periodStartDate, Date periodEndDate) {
        this.orgId = orgId;
        this.bizAppId = bizAppId;
        this.subBizAppId = subBizAppId;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    /**
     * 组织Id。
     *
     * @return
     */
    @SdkDeprecated
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 业务应用id
     *
     * @return
     */
    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    /**
     * 子业务应用id
     *
     * @return
     */
    public String getSubBizAppId() {
        return subBizAppId;
    }

    public void setSubBizAppId(String subBizAppId) {
        this.subBizAppId = subBizAppId;
    }

    /**
     * 期间Id
     *
     * @return
     */
    @SdkDeprecated
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    @Override
    public String toString() {
        // pluginDefineParams is left out of the text, so two contexts that differ only in those
        // parameters print the same string.
        return "CheckContext{"
                + "orgId=" + orgId
                + ", bizAppId='" + bizAppId + '\''
                + ", subBizAppId='" + subBizAppId + '\''
                + ", periodId=" + periodId
                + ", periodStartDate=" + periodStartDate
                + ", periodEndDate=" + periodEndDate
                + '}';
    }

    @SdkDeprecated
    public final Map<String, Object> getPluginDefineParams() {
        return pluginDefineParams;
    }

    public void setPluginDefineParams(Map<String, Object> pluginDefineParams) {
        this.pluginDefineParams = pluginDefineParams;
    }


    /**
     * Builds a new SDK context on every call from the values held at that moment. Reassigning
     * fields on this object afterwards does not change a context already returned.
     */
    public kd.sdk.fi.fcm.extpoint.checkitem.CheckContext toSpiContext() {
        kd.sdk.fi.fcm.extpoint.checkitem.CheckContext
                checkContext = new kd.sdk.fi.fcm.extpoint.checkitem.CheckContext(this.orgId, this.bizAppId, this.subBizAppId,
                this.periodId, this.periodStartDate, this.periodEndDate);
        // Set separately because the SDK constructor takes only the six identity and period
        // values.
        checkContext.setPluginDefineParams(this.pluginDefineParams);
        return checkContext;
    }
}
