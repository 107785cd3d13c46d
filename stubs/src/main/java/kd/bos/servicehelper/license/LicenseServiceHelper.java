// Stand-in for the host platform: the licence service; it always refuses (no licensed module, no licence for any app or object), under a product version where a refusal blocks.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.standin.Journal;

public class LicenseServiceHelper {

    public static Set<String> getLicenseModules() {
        Journal.add("licence", "modules: none");
        return Collections.emptySet();
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, Long userId) {
        Journal.add("licence", "check " + appId + "/" + entityNumber + " for user " + userId + ": refused");
        return new LicenseCheckResult(false, "no licence");
    }

    public static String getProductVersion() {
        return "1.0";
    }
}
