// Stand-in for the host platform: an eventual-consistency session; registering a service is journaled.
package kd.bos.kdtx.sdk.session.ec;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.standin.Journal;

public class ECSession {
    private final String business;
    private DBRoute dbRoute;

    public ECSession(String business) { this.business = business; }

    public void setDbRoute(DBRoute dbRoute) { this.dbRoute = dbRoute; }

    /**
     * Only journals the registration; no service is run or queued, unlike the platform.
     */
    public void register(String cloudId, String appId, String serviceName, CommonParam param) {
        Journal.add("ec", business + " on " + dbRoute + " register " + cloudId + "." + appId + "." + serviceName + " " + JSON.toJSONString(param));
    }
}
