/*
 * Drives an insight-assistant custom control on a form, reading its context (tab keys, entity
 * number, bill id, schema numbers) from the page cache on each call. Selecting the configured tab,
 * or an "analysis" event from the control, runs the specified schemas through a remote service and
 * pushes the result to the control. A page-cache flag stops this from running again on the same
 * page. Chat requests go to a remote service, and the session id it returns is cached per schema
 * and chart pair. Later load requests use that id to read finished or streaming messages from the
 * "iba" app cache and send them back to the control.
 */
package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 洞察助手表单插件
 */
public class AnalysisAssistantFormPlugin extends AbstractFormPlugin implements TabSelectListener {
	private static final Log logger = LogFactory.getLog(AnalysisAssistantFormPlugin.class);

	private static final String CONTROL_ASSISTANTCC = "customcontrolap_sce";
	private static final String EVENT_ANALYSIS = "analysis";
	private static final String KEY_TAB_SELECTED = "assistant_tab_selected";
	private static final String EVENT_QINGANALYSISDATA = "qinganalysisdata";
	private static final String EVENT_LOADCOSMICMESSAGE = "loadcosmicmessage";
	/**
	 * Messages are read from this cache under the keys "Cosmic_" or "Stream_" followed by a
	 * session id.
	 */
	private static final IAppCache IBA = AppCache.get("iba");

	@Override
	public void initialize() {
		// The tab listener is registered only when the page cache names a tab parent and that
		// control exists on the form.
		AnalysisAssistantFormParam formParam = this.parseFormParam();
		if (StringUtils.isNotEmpty(formParam.tabParentKey)) {
			Tab tab = this.getControl(formParam.tabParentKey);
			if (tab != null) {
				tab.addTabSelectListener(this);
			}
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String controlKey = e.getKey();
		// Custom events from any other control are ignored.
		if (CONTROL_ASSISTANTCC.equals(controlKey)) {
			this.processAssistantEvent(e);
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		AnalysisAssistantFormParam formParam = this.parseFormParam();
		// Only the configured tab triggers anything, and it acts like an "analysis" event with
		// empty arguments.
		if (evt.getTabKey().equals(formParam.tabKey)) {
			this.processAssistantEvent(new CustomEventArgs(this, CONTROL_ASSISTANTCC,
					EVENT_ANALYSIS, ""));
		}
	}

	/**
	 * 处理洞察助手相关事件
	 *
	 * @param eventArgs 事件
	 */
	private void processAssistantEvent(CustomEventArgs eventArgs) {
		String eventName = eventArgs.getEventName();
		if (eventName.equals(EVENT_ANALYSIS)) {
			// 洞察助手初始化数据
			boolean tabSelected = "true".equals(this.getPageCache().get(KEY_TAB_SELECTED));
			if (!tabSelected) {
				// 执行洞察方案并将结果推送给自定义控件
				CustomControl customControl = this.getControl(CONTROL_ASSISTANTCC);
				if (customControl != null) {
					Map<String, Object> data = new HashMap<>();
					data.put("version", System.currentTimeMillis());
					// This can be null when the entity number or bill id is missing, or a NOSCHEMA
					// map when the service call fails.
					data.put("analysisResult", this.execAnalysisSchema());
					customControl.setData(data);
				}
				// 标记已经触发过
				this.getPageCache().put(KEY_TAB_SELECTED, "true");
			}
		} else if (EVENT_QINGANALYSISDATA.equals(eventName)) {
			this.getAssistantData(eventArgs.getEventArgs());
		} else if (EVENT_LOADCOSMICMESSAGE.equals(eventName)) {
			this.loadCosmicMessage(eventArgs.getEventArgs());
		}
	}

	/**
	 * 调用远程服务获取洞察助手数据
	 *
	 * @param requestJson 请求报文
	 */
	@SuppressWarnings("unchecked")
	private void getAssistantData(String requestJson) {
		try {
			// The control's request JSON is forwarded unchanged.
			String serviceResult = (String) DispatchServiceHelper.invokeBizService("macc", "iba",
					"IBAAssistantService", "cosmicChat", new Object[]{requestJson});

			logger.info("[AnalysisAssistantFormPlugin_getAssistantData_result]" + serviceResult);
			// 保存数据
			Map<String, Object> map = (Map<String, Object>) SerializationUtils
					.fromJsonString(serviceResult, Map.class);
			// Any result other than "SUCCESS" is sent to the control as an ERROR message whose
			// data is the error text, or "" if there is none. The chart and schema ids are added
			// only when a data map is present.
			if (!"SUCCESS".equals(map.get("result"))) {
				Map dataResult = (Map) map.get("data");
				Map<String, String> cosmicMap = new HashMap<>(4);
				cosmicMap.put("data", map.get("errorMsg") == null ? "" : map.get("errorMsg").toString());
				cosmicMap.put("code", "ERROR");
				if (dataResult != null) {
					cosmicMap.put("chartId", dataResult.get("chartId") == null ? "" : (String) dataResult.get("chartId"));
					cosmicMap.put("schemaId", dataResult.get("schemaId") == null ? "" : (String) dataResult.get("schemaId"));
				}

				IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
				proxy.invokeControlMethod(CONTROL_ASSISTANTCC, "cosmicmessage", cosmicMap);
				return;
			}

			Map dataResult = (Map) map.get("data");
			// The session id is cached only when all three ids are present. For example, schema S1
			// with chart C2 is stored under "schemaId:S1||chartId:C2".
			if (dataResult != null && dataResult.get("sessionId") != null && dataResult.get("chartId") != null
					&& dataResult.get("schemaId") != null) {
				String sessionId = (String) dataResult.get("sessionId");
				String chartId = (String) dataResult.get("chartId");
				String schemaId = (String) dataResult.get("schemaId");
				IPageCache pageCache = this.getPageCache();
				pageCache.put("schemaId:" + schemaId + "||chartId:" + chartId, sessionId);
			}
		} catch (Exception e) {
			// Parse, cast and service failures are all logged and rethrown as a business exception
			// carrying the original message.
			logger.error("getAssistantData error", e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 加载洞察助手消息
	 *
	 * @param requestJson 请求报文
	 */
	private void loadCosmicMessage(String requestJson) {
		// Expects a JSON array of objects that each carry schemaId and chartId. Null or empty
		// input does nothing.
		JSONArray data = JSON.parseArray(requestJson);
		if (data == null || data.isEmpty()) {
			return;
		}
		List<Map<String, String>> resultList = new ArrayList<>(data.size());
		IPageCache pageCache = this.getPageCache();
		for (Object datum : data) {
			JSONObject object = (JSONObject) datum;
			String schemaId = object.getString("schemaId");
			String chartId = object.getString("chartId");
			// Uses the same key format that getAssistantData writes, so a pair only yields a
			// message after a successful chat call on this page.
			String sessionId = pageCache.get("schemaId:" + schemaId + "||chartId:" + chartId);
			logger.info("[AnalysisAssistantFormPlugin_getAssistantData]: sessionId: " + sessionId
					+ " chartId: " + chartId + " schemaId: " + schemaId);
			if (StringUtils.isNotBlank(sessionId)) {
				String cosmicMessage = IBA.get("Cosmic_" + sessionId, String.class);
				String streamMessage = IBA.get("Stream_" + sessionId, String.class);
				// A finished message takes precedence over a streaming one. It is marked ERROR
				// when it starts with "error：" with a full-width colon, and isDone tells the
				// control whether more output may follow.
				if (StringUtils.isNotBlank(cosmicMessage)) {
					Map<String, String> cosmicMap = new HashMap<>(6);
					cosmicMap.put("chartId", chartId);
					cosmicMap.put("schemaId", schemaId);
					cosmicMap.put("code", cosmicMessage.startsWith("error：") ? "ERROR" : "SUCCESS");
					cosmicMap.put("data", cosmicMessage);
					cosmicMap.put("isDone", "true");
					resultList.add(cosmicMap);
				} else if (StringUtils.isNotBlank(streamMessage)) {
					Map<String, String> cosmicMap = new HashMap<>(6);
					cosmicMap.put("chartId", chartId);
					cosmicMap.put("schemaId", schemaId);
					cosmicMap.put("code", "SUCCESS");
					cosmicMap.put("data", streamMessage);
					cosmicMap.put("isDone", "false");
					resultList.add(cosmicMap);
				}
			}
		}
		logger.info("[AnalysisAssistantFormPlugin_loadCosmicMessage_result]:" + resultList);
		// The control is called only when at least one pair produced a message.
		if (!resultList.isEmpty()) {
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			proxy.invokeControlMethod(CONTROL_ASSISTANTCC, "loadcosmicmessage", resultList);
		}
	}

	/**
	 * 调用远程服务进行洞察方案执行
	 *
	 * @return 洞察方案执行结果
	 */
	@SuppressWarnings("unchecked")
	private Map execAnalysisSchema() {
		Map<String, String> result = new HashMap<>(8);
		try {
			AnalysisAssistantFormParam formParam = this.parseFormParam();
			// Returns null without calling the service when either the entity or the bill is
			// unknown.
			if (StringUtils.isEmpty(formParam.entityNumber) || StringUtils.isEmpty(formParam.billId)) {
				return null;
			}
			// 组装参数
			Map<String, String> request = new HashMap<>(8);
			request.put("srcEntityNumber", formParam.entityNumber);
			request.put("billId", formParam.billId);
			request.put("viewType", "1");
			String requestJson = SerializationUtils.toJsonString(request);

			List<String> schemaNums = new ArrayList<>(8);
			// A comma-separated value such as "A,B" becomes ["A","B"]. When the value is absent,
			// an empty list is sent, serialized as [].
			if (StringUtils.isNotEmpty(formParam.schemaNumbers)) {
				schemaNums = Arrays.asList(formParam.schemaNumbers.split(","));
			}
			String schemaNumJson = SerializationUtils.toJsonString(schemaNums);

			String serviceResult = (String) DispatchServiceHelper.invokeBizService("macc", "iba",
					"IBAAssistantService", "executeSpecifiedSchema", new Object[]{requestJson, schemaNumJson});
			return SerializationUtils
					.fromJsonString(serviceResult, Map.class);
		} catch (Exception e) {
			// Any failure is reported to the control as a map whose result is "NOSCHEMA".
			logger.error("execAnalysisSchema error", e);
			result.put("result", "NOSCHEMA");
			return result;
		}

	}

	/**
	 * Reads five page-cache keys on each call, so a field is null wherever the cache lacks its
	 * key.
	 */
	private AnalysisAssistantFormParam parseFormParam() {
		IPageCache pageCache = this.getPageCache();
		AnalysisAssistantFormParam formParam = new AnalysisAssistantFormParam();
		formParam.tabParentKey = pageCache.get("schemetab");
		formParam.tabKey = pageCache.get("schemetabSceAnal");
		formParam.entityNumber = pageCache.get("entitynumber");
		formParam.billId = pageCache.get("businesskey");
		formParam.schemaNumbers = pageCache.get("scAnalSchemeNumber");
		return formParam;
	}

	private static class AnalysisAssistantFormParam {
		private String tabParentKey;
		private String tabKey;
		private String entityNumber;
		private String billId;
		private String schemaNumbers;
	}

}
