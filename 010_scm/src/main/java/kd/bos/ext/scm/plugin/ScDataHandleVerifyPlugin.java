/*
 * Fills four selection lists on an operation business-rule parameter form and packs the chosen ids
 * into a JSON parameter. After new data is created, afterCreateNewData loads data-handle entries
 * from pbd_scdatahandle and scene definitions from pbd_scenedefine. The scdatahandlekey and
 * executescene lists hold only rows tied to the current entity, while verifyhandlekey and
 * checkscene are not filtered by entity. getParameter serializes whichever of the four values the
 * model defines, and checkParameter requires both scene values, showing a tip when either is
 * blank.
 */
package kd.bos.ext.scm.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ScDataHandleVerifyPlugin extends AbstractOpBizRuleParameterEdit {

	private static final String SC_DATA_HANDLE_KEY = "scdatahandlekey";
	private static final String SC_VERIFY_HANDLE_KEY = "verifyhandlekey";
	private static final String EXECUTESCENE = "executescene";
	private static final String CHECKSCENE = "checkscene";

	/**
	 * Each combo list is rebuilt from the database whenever new form data is created, so the
	 * choices come from current records rather than a stored list.
	 */
	@Override
	public void afterCreateNewData(EventObject event) {
		super.afterCreateNewData(event);
		initDataHandleKeys();
		initVerifyDataHandleKeys();
		initExecuteSceneValues();
		initCheckSceneValues();
	}

	private void initExecuteSceneValues() {
		ComboEdit executeScene = (ComboEdit) this.getControl(EXECUTESCENE);
		// If the form has no such control, nothing is loaded for it.
		if (executeScene != null) {
			executeScene.setComboItems(assembleSceneValues(true));
		}
	}

	private void initCheckSceneValues() {
		ComboEdit checkScene = (ComboEdit) this.getControl(CHECKSCENE);
		if (checkScene != null) {
			checkScene.setComboItems(assembleSceneValues(false));
		}
	}

	/**
	 * Builds one combo item per pbd_scenedefine row, ordered by id, with the id as the value and
	 * "name(number)" as the label; for example, name Sale and number S01 give "Sale(S01)". The
	 * isNotNull filter on id admits every row, and when filterEntity is true the rows are narrowed
	 * to scenes whose entity equals this form's entity number. The capacity of 100 only presizes
	 * the list.
	 */
	private List<ComboItem> assembleSceneValues(Boolean filterEntity) {
		List<ComboItem> comboItems = new ArrayList<>(100);
		QFilter qFilter = QFilter.isNotNull("id");
		if (filterEntity) {
			qFilter.and(new QFilter("entity", "=", this.getEntityNumber()));
		}
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbd_scenedefine",
				"id,number,name", new QFilter[] { qFilter }, "id")) {
			ComboItem datahandlekey = null;
			String id, number, name;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				id = row.getString("id");
				number = row.getString("number");
				name = row.getString("name");
				datahandlekey = new ComboItem(new LocaleString(name + "(" + number + ")"), id);
				comboItems.add(datahandlekey);
			}
		}
		return comboItems;
	}

	private void initVerifyDataHandleKeys() {
		ComboEdit verifyhandlekey = (ComboEdit) this.getControl(SC_VERIFY_HANDLE_KEY);
		if (verifyhandlekey != null) {
			verifyhandlekey.setComboItems(assembleHandleKeys(false));
		}
	}

	private void initDataHandleKeys() {
		ComboEdit datahandlekey = (ComboEdit) this.getControl(SC_DATA_HANDLE_KEY);
		if (datahandlekey != null) {
			datahandlekey.setComboItems(assembleHandleKeys(true));
		}
	}

	/**
	 * Uses the same item layout as assembleSceneValues but reads pbd_scdatahandle, always keeping
	 * only rows whose enable field is "1", plus the entity match when filterEntity is true.
	 */
	private List<ComboItem> assembleHandleKeys(Boolean filterEntity) {
		List<ComboItem> comboItems = new ArrayList<>(100);
		QFilter qFilter = new QFilter("enable", "=", "1");
		if (filterEntity) {
			qFilter.and(new QFilter("entity", "=", this.getEntityNumber()));
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbd_scdatahandle",
				"id,number,name", new QFilter[] { qFilter }, "id")) {
			ComboItem datahandlekey = null;
			String id, number, name;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				id = row.getString("id");
				number = row.getString("number");
				name = row.getString("name");
				datahandlekey = new ComboItem(new LocaleString(name + "(" + number + ")"), id);
				comboItems.add(datahandlekey);
			}
		}
		return comboItems;
	}

	/**
	 * Only properties that exist in the model are written, so an absent field is left out of the
	 * JSON instead of appearing as a key. A field that exists but is unset is still written, with
	 * whatever getValue returns.
	 */
	public String getParameter() {
		Map<String, Object> parameter = new HashMap<>(2);
		String executeScene, checkScene, scdatahandlekey, scverifydatahandlekey;
		if (this.getModel().getProperty(EXECUTESCENE) != null) {
			executeScene = (String) this.getModel().getValue(EXECUTESCENE);
			parameter.put(EXECUTESCENE, executeScene);
		}
		if (this.getModel().getProperty(CHECKSCENE) != null) {
			checkScene = (String) this.getModel().getValue(CHECKSCENE);
			parameter.put(CHECKSCENE, checkScene);
		}
		if (this.getModel().getProperty(ScDataHandleVerifyPlugin.SC_DATA_HANDLE_KEY) != null) {
			scdatahandlekey = (String) this.getModel().getValue(ScDataHandleVerifyPlugin.SC_DATA_HANDLE_KEY);
			parameter.put(ScDataHandleVerifyPlugin.SC_DATA_HANDLE_KEY, scdatahandlekey);
		}
		if (this.getModel().getProperty(ScDataHandleVerifyPlugin.SC_VERIFY_HANDLE_KEY) != null) {
			scverifydatahandlekey = (String) this.getModel().getValue(ScDataHandleVerifyPlugin.SC_VERIFY_HANDLE_KEY);
			parameter.put(ScDataHandleVerifyPlugin.SC_VERIFY_HANDLE_KEY, scverifydatahandlekey);
		}
		return SerializationUtils.toJsonString(parameter);
	}

	/**
	 * Both scene fields are checked before reporting, so one tip notification can list both
	 * missing values, each followed by a tab and a newline. The method returns true only when both
	 * are non-blank.
	 */
	public boolean checkParameter() {
		boolean verify = true;
		String executeScene = (String) this.getModel().getValue(ScDataHandleVerifyPlugin.EXECUTESCENE);
		String checkScene = (String) this.getModel().getValue(ScDataHandleVerifyPlugin.CHECKSCENE);
		StringBuilder verifyMessage = new StringBuilder();
		if (StringUtils.isBlank(executeScene)) {
			verifyMessage
					.append(ResManager.loadKDString("请设置数据处理标识。", "ScDataHandleVerifyPlugin_0", "bos-ext-scm",
							new Object[0]))
					.append("\t\n");
			verify = false;
		}

		if (StringUtils.isBlank(checkScene)) {
			verifyMessage
					.append(ResManager.loadKDString("请设置校验处理操作。", "ScDataHandleVerifyPlugin_1", "bos-ext-scm",
							new Object[0]))
					.append("\t\n");
			verify = false;
		}
		if (!verify) {
			this.getView().showTipNotification(verifyMessage.toString());
		}
		return verify;
	}

}
