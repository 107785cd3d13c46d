// Stand-in for the host platform: the SDK's check-item context handed to SDK check plug-ins (a plain bean).
package kd.sdk.fi.fcm.extpoint.checkitem;

import java.util.Date;
import java.util.Map;

public class CheckContext {
    private final Long orgId;
    private final String bizAppId;
    private final String subBizAppId;
    private final Long periodId;
    private final Date periodStartDate;
    private final Date periodEndDate;
    private Map<String, Object> pluginDefineParams;

    public CheckContext(Long orgId, String bizAppId, String subBizAppId, Long periodId, Date periodStartDate,
            Date periodEndDate) {
        this.orgId = orgId;
        this.bizAppId = bizAppId;
        this.subBizAppId = subBizAppId;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    public void setPluginDefineParams(Map<String, Object> pluginDefineParams) {
        this.pluginDefineParams = pluginDefineParams;
    }
}
