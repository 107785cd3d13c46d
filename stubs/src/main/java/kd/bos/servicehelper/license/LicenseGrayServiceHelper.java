// Stand-in for the host platform: grey-release licence checks; the stand-in's licence service always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.standin.Journal;

public class LicenseGrayServiceHelper {
    public static LicenseCheckResult checkGrayLicense(String feature) {
        Journal.add("licence", "grey licence " + feature + " refused");
        return new LicenseCheckResult(false, "no licence");
    }
}
