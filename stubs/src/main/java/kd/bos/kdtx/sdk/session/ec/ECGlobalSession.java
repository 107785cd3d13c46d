// Stand-in for the host platform: the eventual-consistency global session of the current thread; every call is journaled.
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.standin.Journal;

public class ECGlobalSession {
    private static final ThreadLocal<String> SCENE = new ThreadLocal<>();

    public static boolean isExistDtx() {
        return SCENE.get() != null;
    }

    public static void begin(String scenesCode, DBRoute dbRoute) {
        SCENE.set(scenesCode);
        Journal.add("ec", "begin " + scenesCode + " route=" + (dbRoute == null ? null : dbRoute.getRouteKey()));
    }

    public static void register(String cloudId, String appId, String serviceName, Param param,
            String branchScenesCode, List<String> bizIds) {
        Journal.add("ec", "register " + cloudId + "." + appId + "." + serviceName + " branch=" + branchScenesCode
                + " ids=" + bizIds + " in " + SCENE.get());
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
}
