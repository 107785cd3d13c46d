/*
 * Edits the parameter of a custom "bill exists" validation as a grid, where each row names a
 * business bill entity and an optional header-field condition. showValidation parses the stored
 * JSON list into rows, and returnValidation writes the rows back as a JSON list of maps. The F7
 * filter stops a bill from being chosen twice, and changing a row's bill clears its condition.
 * Clicking "filter" opens botp_condition modally for the current row; the "condition" callback
 * stores the expression text in "filter" and the raw JSON in "filterstr_tag", which becomes the
 * "formula" passed the next time the editor opens.
 */
package kd.bos.ext.scmc.plugin.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.validation.CustValidation;
import kd.bos.metadata.entity.validation.CustValidationParamPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据存在校验修改表单
 */
public class BillExistValidatorEdit extends CustValidationParamPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		// The base class registers its own listeners first; this form only adds the "filter" click
		// and the bill F7 hook.
		super.registerListener(e);

		this.addClickListeners("filter");

		((BasedataEdit)this.getControl("bizbillobj")).addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		switch (name) {
			case "bizbillobj":
				beforeSelectBizBillObj(e);
				break;
			default:
				break;
		}
	}

	private void beforeSelectBizBillObj(BeforeF7SelectEvent e) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// Numbers are gathered from every row, including the one being edited, so an already
		// chosen bill is left out of the list.
		Set<String> number = new HashSet<>(16);
		for (DynamicObject entry : entryEntity) {
			DynamicObject bizbillobj = entry.getDynamicObject("bizbillobj");
			if (bizbillobj != null) {
				number.add(bizbillobj.getString("number"));
			}
		}
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		// setFilter sets the list's filter to this "not in" condition.
		showParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", number));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		switch (propName) {
			case "bizbillobj":
				changeBizBillObj(e.getChangeSet());
				break;
			case "filter":
				changeFilter(e.getChangeSet());
				break;
			default:
				break;
		}
	}

	private void changeFilter(ChangeData[] changeSet) {

		IDataModel model = this.getModel();
		model.beginInit();

		for (ChangeData changeData : changeSet) {
			int i = changeData.getRowIndex();
			// Only a condition emptied by the user clears the hidden text and JSON columns; a
			// non-empty edit keeps them.
			if (StringUtils.isEmpty((String)changeData.getNewValue())) {
				model.setValue("filterstr", null, i);
				model.setValue("filterstr_tag", null, i);
			}
		}

		// The writes sit between beginInit and endInit, and updateView refreshes the grid so the
		// cleared cells are shown.
		model.endInit();
		this.getView().updateView("entryentity");
	}

	private void changeBizBillObj(ChangeData[] changeDatas) {
		IDataModel model = this.getModel();
		model.beginInit();

		// A new bill makes the old condition meaningless, so all three condition columns are
		// cleared for each changed row.
		for (ChangeData changeData : changeDatas) {
			int i = changeData.getRowIndex();
			model.setValue("filter", null, i);
			model.setValue("filterstr", null, i);
			model.setValue("filterstr_tag", null, i);
		}

		model.endInit();
		this.getView().updateView("entryentity");
	}

	@Override
	public void click(EventObject evt) {

		String controlEventKey = ((Control)evt.getSource()).getKey();
		if ("filter".equals(controlEventKey)) {

			// The condition editor works on the grid's focused row; closedCallBack reads the
			// focused row again to store the result.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			Object conditionJson = this.getModel().getValue("filterstr_tag", rowIndex);
			DynamicObject value = (DynamicObject)this.getModel().getValue("bizbillobj", rowIndex);
			// The condition editor needs the bill's number to list fields, so a row without a bill
			// stops here with a business message.
			if (value == null) {
				throw new KDBizException(ResManager.loadKDString("请先选择“业务单据”。", "BOSEXT-W-688611",
						"bos-ext-scmc"));
			}

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("botp_condition");
			showParameter.setCloseCallBack(new CloseCallBack(this, "condition"));
			showParameter.addCustPlugin(ConditionHiddenPlugin.class.getName());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The row's previous condition JSON, possibly null, preloads the editor;
			// "onlyheadfield" and ConditionHiddenPlugin limit it to header fields.
			showParameter.getCustomParams().put("formula", conditionJson);
			showParameter.getCustomParams().put("entitynumber", value.getString("number"));
			showParameter.getCustomParams().put("onlyheadfield", String.valueOf(true));
			this.getView().showForm(showParameter);
		}
		// The base click runs for every control, including "filter".
		super.click(evt);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("condition".equals(e.getActionId())) {
			String returnData = (String)e.getReturnData();
			// A null return means the editor closed without confirming, so the row keeps its
			// condition.
			if (returnData == null) {
				return;
			}

			CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");

			IDataModel model = this.getModel();
			String exprTran = condition.getExprTran();
			model.setValue("filter", exprTran, rowIndex);
			// An empty expression clears the tag, so no stale JSON is kept for an empty condition.
			if (StringUtils.isNotEmpty(exprTran)) {
				model.setValue("filterstr_tag", returnData, rowIndex);
			} else {
				model.setValue("filterstr_tag", null, rowIndex);
			}
		}
		super.closedCallBack(e);
	}

	@Override
	protected void showValidation(CustValidation v) {
		// 获取参数
		List<Map<String, Object>> param = Collections.emptyList();
		String paramValue = v.getParameter();
		if (StringUtils.isNotBlank(paramValue)) {
			param = (List<Map<String, Object>>)SerializationUtils.fromJsonString(paramValue, List.class);
		}

		// 将参数列表填写到单据体中
		IDataModel model = this.getModel();
		model.beginInit();
		model.deleteEntryData("entryentity");
		for (Map<String, Object> paramEntry : param) {
			String billObjId = (String)paramEntry.get("billObjEntityId");
			// Maps without a bill id are skipped; returnValidation writes such empty maps for rows
			// that have no bill, so those rows are dropped on reload.
			if (StringUtils.isEmpty(billObjId)) {
				continue;
			}

			int i = model.createNewEntryRow("entryentity");
			// The bill reference is built in memory from the stored id, number and name, not
			// loaded from the database.
			DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
			entityObj.set("id", billObjId);
			entityObj.set("number", paramEntry.get("billObjEntityNumber"));
			entityObj.set("name", paramEntry.get("billObjEntityName"));
			model.setValue("bizbillobj", entityObj, i);
			model.setValue("filter", paramEntry.get("filter"), i);
			model.setValue("filterstr_tag", paramEntry.get("filterstr_tag"), i);
		}
		model.endInit();
	}

	@Override
	protected void returnValidation(CustValidation v) {
		// 将页面数据填写到参数字段中
		List<Map<String, Object>> param = new ArrayList<>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entryEntity) {
			Map<String, Object> mapParam = new HashMap<>();
			DynamicObject bizObject = entry.getDynamicObject("bizbillobj");
			if (bizObject != null) {
				mapParam.put("billObjEntityId", bizObject.getString("id"));
				mapParam.put("billObjEntityNumber", bizObject.getString("number"));
				mapParam.put("billObjEntityName", bizObject.getString("name"));
				String filter = entry.getString("filter");
				mapParam.put("filter", filter);
				mapParam.put("filterstr_tag", entry.getString("filterstr_tag"));
			}
			// A row without a bill still adds an empty map, which keeps the list the same length
			// as the grid.
			param.add(mapParam);
		}
		String paramValue = SerializationUtils.toJsonString(param);
		v.setParameter(paramValue);
	}

}
