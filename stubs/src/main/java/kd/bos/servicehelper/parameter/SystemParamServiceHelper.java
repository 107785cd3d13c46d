// Stand-in for the host platform: app parameters, read from the scenario's "appParams" section.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.standin.Scenario;

/**
 * "appParams": {"<appId>": {"<param>": value, ...}, "<appId>@<orgId>": {...}}. An entry for the
 * app and the asked org wins over the app's entry; an app with neither gives null.
 */
public class SystemParamServiceHelper {

	public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
		JSONObject section = Scenario.section("appParams");
		JSONObject params = section.getJSONObject(appParam.getAppId() + "@" + appParam.getOrgId());
		if (params == null) {
			params = section.getJSONObject(appParam.getAppId());
		}
		return params == null ? null : new HashMap<>(params);
	}

	/** "billParams": {"<entity>": {"<param>": value}}; a parameter not given there is null. */
	public static Object getBillParameter(String entityNumber, String paramKey) {
		JSONObject params = Scenario.section("billParams").getJSONObject(entityNumber);
		return params == null ? null : params.get(paramKey);
	}

	/** One app parameter (null when not given). */
	public static Object loadAppParameterFromCache(AppParam appParam, String key) {
		Map<String, Object> params = loadAppParameterFromCache(appParam);
		return params == null ? null : params.get(key);
	}

	/** "appCustomParams": {"<appId>": {"<param>": "value"}}; the asked keys only when keys are given; empty when none. */
	public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
		JSONObject params = Scenario.section("appCustomParams").getJSONObject(param.getAppId());
		Map<String, String> values = new HashMap<>();
		if (params != null) {
			params.forEach((k, v) -> {
				if (param.getSearchKeySet() == null || param.getSearchKeySet().contains(k)) values.put(k, v == null ? null : String.valueOf(v));
			});
		}
		return values;
	}
}
