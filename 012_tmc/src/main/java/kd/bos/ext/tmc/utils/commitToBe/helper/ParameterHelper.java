/*
 * Reads application parameters from the system parameter cache. The string and Boolean getters,
 * and the check for committing business bills, all build their request from an application id, an
 * organization id and the fixed view type. getBizBillCommitBeParam turns the "bei001" value into
 * an int, and isBizBillCommitBe tests that int against zero. Custom parameters are looked up by
 * application only.
 */
package kd.bos.ext.tmc.utils.commitToBe.helper;

import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @description 参数帮助类
 */
public class ParameterHelper {
    // 参数使用范围
    private final static String viewType = "08";

    /**
     * 获取应用参数
     *
     * @param appId
     * @param orgId
     * @param key
     * @return
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(appId);
        param.setOrgId(orgId);
        param.setViewType(viewType);

        // Returns the raw cached value; callers cast or parse it according to the parameter's
        // type.
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        return value;
    }

    /**
     * 判断业务单据是否提交到BE
     *
     * @param orgId
     * @return
     */
    public static boolean isBizBillCommitBe(long orgId) {
        // True when the parameter is 0, missing or unparsable; a value such as "1" gives false.
        return getBizBillCommitBeParam(orgId) == 0;
    }

    public static int getBizBillCommitBeParam(long orgId) {
        try {
            // 参数未配置或无法解析时返回0
            Object bizParam = getAppParameter(TmcAppEnum.BEI.getId(), orgId, "bei001");
            // An empty string would make parseInt throw, so it is mapped to 0 here before parsing.
            if (bizParam == null || bizParam.toString().length() == 0) {
                return 0;
            }
            return Integer.parseInt(bizParam.toString());
        } catch (Exception e) {
            // Any failure, including a non-numeric value such as "x" or an error loading the
            // parameter, gives 0, which isBizBillCommitBe reads as true.
            return 0;
        }
    }

    /**
     * 获取布尔参数
     *
     * @param orgId
     * @param key
     * @return
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(TmcAppEnum.BEI.getId());
        param.setOrgId(orgId);
        param.setViewType(viewType);

        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        if (value == null) {
            return false;
        }
        // A missing parameter is false, and any stored value is cast to Boolean.
        return ((Boolean)value).booleanValue();
    }

    public static String getAppStringParameter(String appId, long orgId, String key) {
        // The value is cast to String, so a missing parameter returns null.
        return (String)getAppParameter(appId, orgId, key);
    }

    /**
     * 获取附加参数
     *
     * @param appId
     * @param key
     * @return
     */
    public static String getAppCustomPatameterFromCache(String appId, String key) {
        AppCustomParam appCustomParam = new AppCustomParam();
        appCustomParam.setAppId(appId);
        Map<String, String> params = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        // Returns the value for key from the map loaded for the whole application; no organization
        // is involved.
        return params.get(key);
    }
}
