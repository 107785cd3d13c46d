/*
 * Edits a custom operation parameter that holds one "checkversion" flag. afterCreateNewData reads
 * a JSON string from the "Parameter" entry nested inside the form's "Parameter" custom param, and
 * loads the flag into the model. get() writes the model's current flag back as a one-key JSON
 * object on a new CustOperationParameter. Both methods use the same key, so the flag round-trips.
 */
package kd.bos.ext.hr.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;
import kd.bos.metadata.entity.operation.OperationParameter;

public class HRBillTplConfigPlugin extends CustOpParameterPlugin {

	private static final String CHECK_VERSION = "checkversion";

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		@SuppressWarnings("unchecked")
		Map<String, Object> parameterMap = (Map<String, Object>) customParams.get("Parameter");
		// A form opened without the outer "Parameter" entry gets an empty map, so the lookup below
		// falls back to its default.
		if (parameterMap == null) {
			parameterMap = new HashMap<>(16);
		}
		IDataModel model = this.getModel();
		Map<String, Object> map;
		// With no stored JSON, "{}" parses to an empty map, so checkversion starts as false.
		String parameter = parameterMap.getOrDefault("Parameter", "{}").toString();
		map = JSONObject.parseObject(parameter, Map.class);
		model.setValue(CHECK_VERSION, map.getOrDefault(CHECK_VERSION, Boolean.FALSE));
	}

	@Override
	public OperationParameter get() {
		CustOperationParameter parameter = new CustOperationParameter();
		Boolean checkVersion = (Boolean) getModel().getValue(CHECK_VERSION);
		Map<String, Object> map = new HashMap<>(16);
		map.put(CHECK_VERSION, checkVersion);
		parameter.setParameter(JSONObject.toJSONString(map));
		return parameter;
	}
}
