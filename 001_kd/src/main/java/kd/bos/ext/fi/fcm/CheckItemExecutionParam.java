/*
 * Bundles what a check-item run needs: the business app and sub-app codes, the organization, the
 * current period with its start and end dates, the ids of the items to execute and the triggering
 * operation id. The six-argument constructor refuses a missing period at once. The no-argument
 * constructor and the setters apply no such check, so fields stay null until they are set. Neither
 * constructor fills the period dates; they must be supplied through their setters. toString
 * renders the whole object as JSON.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 检查项执行需要的参数。
 *
 */
public class CheckItemExecutionParam implements Serializable {

    private static Log logger = LogFactory.getLog(CheckItemExecutionParam.class);
    private static final long serialVersionUID = 1L;

    /**
     * 业务应用id
     */
    private String bizAppId;
    /**
     * 子业务应用id
     */
    private String subBizAppCode;
    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 当前期间id
     */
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
     * 检查项id列表。
     */
    private List<Long> checkItemIds;

    /**
     * 操作Id
     */
    private String operationId;

    /**
     * 构造方法。
     */
    public CheckItemExecutionParam() {
    }

    /**
     * 构造方法。期间id为空或为0时抛出异常。
     *
     * @param operationId   操作Id。
     */
    public CheckItemExecutionParam(String bizAppId, String subBizAppCode, Long orgId,
                                      Long periodId, List<Long> checkItemIds, String operationId) {
        // A null period or the id 0 is rejected with a localized business exception before any
        // field is assigned. For example, periodId 0L throws and 1L passes. The null test comes
        // first, so the unboxing in the second test never sees null.
        if (periodId == null || periodId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("当前期间不存在，检查项无法执行。", "CheckItemExecutionParam_0", "bos-ext-fi"));
        }
        this.bizAppId = bizAppId;
        this.subBizAppCode = subBizAppCode;
        this.orgId = orgId;
        this.periodId = periodId;
        // The list reference is stored as given, so later changes the caller makes to that same
        // list show up here.
        this.checkItemIds = checkItemIds;
        this.operationId = operationId;
    }

    @Override
    public String toString() {
        try {
            // If JSON serialization fails, the error is logged and rethrown as a KDException with
            // the system error code. No fallback text is returned.
            return JSONUtils.toString(this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * @return 业务应用id
     */
    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }


    /**
     * 子业务应用id。
     *
     * @return subBizAppCode  子业务应用id
     */
    public String getSubBizAppCode() {
        return subBizAppCode;
    }

    public void setSubBizAppCode(String subBizAppCode) {
        this.subBizAppCode = subBizAppCode;
    }

    /**
     * 组织id。
     *
     * @return 组织id。
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 业务期间id。
     *
     * @return 期间id。
     */
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }


    /**
     * 获取检查项列表。
     *
     * @return checkItemIds
     */
    public List<Long> getCheckItemIds() {
        return checkItemIds;
    }

    public void setCheckItemIds(List<Long> checkItemIds) {
        this.checkItemIds = checkItemIds;
    }

    /**
     * 当前会计期间开始时间
     *
     * @return
     */
    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    /**
     * 当前会计期间结束时间
     *
     * @return
     */
    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }


    /**
     * 获取操作Id。
     *
     * @return 操作Id。
     */
    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }
}
