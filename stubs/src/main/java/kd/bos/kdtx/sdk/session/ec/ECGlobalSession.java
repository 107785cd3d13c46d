// Stand-in for the host platform: the eventual-consistency global session of the current transaction; every call is journaled.
package kd.bos.kdtx.sdk.session.ec;

import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;
import kd.bos.standin.Journal;

public class ECGlobalSession {
    /** {transaction, scene code} of the session begun on this thread; it lasts as long as that transaction. */
    private static final ThreadLocal<Object[]> SESSION = new ThreadLocal<>();

    public static boolean isExistDtx() {
        Object[] s = SESSION.get();
        return s != null && s[0] != null && s[0] == TX.currentTransaction();
    }

    public static void begin(String scenesCode, DBRoute dbRoute) {
        SESSION.set(new Object[] {TX.currentTransaction(), scenesCode});
        Journal.add("ec", "begin " + scenesCode + " route=" + (dbRoute == null ? null : dbRoute.getRouteKey()));
    }

    public static void begin(String scenesCode, DBRoute dbRoute, boolean async) {
        begin(scenesCode, dbRoute);
        setAsync(async);
    }

    /**
     * Unlike the platform, where a registered branch service is later run, this only writes a
     * journal line with the session's scene code (null when no session belongs to the current
     * transaction).
     */
    public static void register(String cloudId, String appId, String serviceName, Param param) {
        Journal.add("ec", "register " + cloudId + "." + appId + "." + serviceName + " " + com.alibaba.fastjson.JSON.toJSONString(param)
                + " in " + (isExistDtx() ? SESSION.get()[1] : null));
    }

    public static void register(String cloudId, String appId, String serviceName, Param param,
            String branchScenesCode, List<String> bizIds) {
        Journal.add("ec", "register " + cloudId + "." + appId + "." + serviceName + " branch=" + branchScenesCode
                + " ids=" + bizIds + " in " + (isExistDtx() ? SESSION.get()[1] : null) + " " + com.alibaba.fastjson.JSON.toJSONString(param));
    }

    public static void setBusinessType(String businessType) {
        Journal.add("ec", "businessType " + businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        Journal.add("ec", "businessInfo " + businessInfo);
    }

    public static void setAsync(boolean async) {
        Journal.add("ec", "async " + async);
    }

    /**
     * The propagation argument is ignored here: each begin replaces any session this thread holds,
     * so REQUIRED never joins a running one.
     */
    public static void begin(String scenesCode, DBRoute dbRoute, Propagation propagation) {
        begin(scenesCode, dbRoute);
    }

    public static void begin(String scenesCode, DBRoute dbRoute, GlobalSessionType type) {
        begin(scenesCode, dbRoute);
    }

    public static void register(String cloudId, String appId, String serviceName, Param param,
            String branchScenesCode, String bizId) {
        register(cloudId, appId, serviceName, param, branchScenesCode, bizId == null ? null : Collections.singletonList(bizId));
    }
}
