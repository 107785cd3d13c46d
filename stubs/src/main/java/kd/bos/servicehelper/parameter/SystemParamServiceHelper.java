// Stand-in for the host platform: app parameters, read from the scenario's "appParams" section.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppCustomParam;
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

	/** An app's custom parameters (the asked keys, all when none are asked) from "appParams"; an app not given there has none. */
	public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
		JSONObject params = Scenario.section("appParams").getJSONObject(param.getAppId());
		Map<String, String> values = new HashMap<>();
		for (String key : param.getSearchKeys() != null ? param.getSearchKeys() : params != null ? params.keySet() : new java.util.HashSet<String>()) {
			if (params != null && params.containsKey(key)) {
				values.put(key, params.getString(key));
			}
		}
		return values;
	}
}
