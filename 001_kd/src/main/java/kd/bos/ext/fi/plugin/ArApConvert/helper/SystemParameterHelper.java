/*
 * Every lookup goes through getAppParameter, which reads one org's cached parameter map for one
 * app. The batch method repeats that read per org, and the plan-settle check reads one key and
 * accepts several value types.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the receivable and payable apps' parameters of an org.
 */
public class SystemParameterHelper {

    public static final String AR_APP_ID = "ar";

    public static final String AP_APP_ID = "ap";

    /** The parameter that turns on settling by plan rows. */
    public static final String PLAN_SETTLE = "plansettle";

    public static Object getAppParameter(String appId, long orgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setOrgId(orgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return params == null ? null : params.get(key);
    }

    /**
     * Makes one cached read per org rather than a single query; repeated ids end up as one key.
     */
    public static Map<Long, Object> batchGetAppParameter(boolean isAr, List<Long> orgIds, String key) {
        Map<Long, Object> values = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            values.put(orgId, getAppParameter(isAr ? AR_APP_ID : AP_APP_ID, orgId, key));
        }
        return values;
    }

    public static boolean isPlanSettle(long orgId, boolean isAr) {
        Object value = getAppParameter(isAr ? AR_APP_ID : AP_APP_ID, orgId, PLAN_SETTLE);
        // True for Boolean true, the string "true", or any value whose text is "1"; null reads as
        // "null" and gives false.
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(String.valueOf(value));
    }
}
