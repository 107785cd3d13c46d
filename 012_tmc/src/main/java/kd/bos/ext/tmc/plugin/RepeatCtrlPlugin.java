/*
 * Edits the parameter of an operation business rule through a form with a filter grid.
 * getParameter saves the fields rdctrlnote, destentity, srcbillidfield, destbillidfield and
 * message plus the filter grid condition under "filter_tag" as JSON. afterCreateNewData reads
 * those same keys back from the rule and refills the form and grid. Changing rdctrlnote or
 * destentity rebinds the filter grid to the chosen target entity and clears its condition.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;
import kd.bos.metadata.entity.operation.OpBizRuleElement;

public class RepeatCtrlPlugin extends AbstractOpBizRuleParameterEdit {

	@Override
	public String getParameter() {
		// Keys copied from the model as they are; afterCreateNewData expects destentity back as a
		// map holding "id" and "number".
		List<String> ParamList = Arrays.asList(new String[] { "rdctrlnote","destentity" ,"srcbillidfield", "destbillidfield","message"});
		Map<String, Object> params = new HashMap(ParamList.size());
		for (String param : ParamList) {
			
			params.put(param, this.getModel().getValue(param));
		}
		// The filter condition is serialized on its own first, so the result holds JSON text
		// inside JSON.
		params.put("filter_tag", this.getFilterTag());
		return SerializationUtils.toJsonString(params);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		switch (property) {
		// The rdctrlnote case has no break, so both it and destentity reach initFilterGrid; other
		// properties do nothing.
		case "rdctrlnote":
			
		case "destentity":
	
		   this.initFilterGrid();
		default:
		}		
	}
	
	
	@Override
	public void afterCreateNewData(EventObject event) {
		
		OpBizRuleElement opbiz = this.getOpBizRule();
		// With no rule or a blank parameter the form keeps its defaults.
		if (opbiz == null || StringUtils.isBlank(opbiz.getParameter())) {
			return;
		}
		Map<String, Object> parameters = SerializationUtils.fromJsonString(opbiz.getParameter(), Map.class);
		if (parameters.containsKey("rdctrlnote")) {
			String rdCtrlNote = (String) parameters.get("rdctrlnote");
			this.getModel().setValue("rdctrlnote", rdCtrlNote);
		}
		
		if (parameters.get("destentity") != null) {
			Map destEntity = (Map) parameters.get("destentity");
			String id = (String) destEntity.get("id");
			String number = (String) destEntity.get("number");
			this.getModel().setValue("destentity", id);
			// The grid is bound to the target entity here, before the saved condition is applied
			// below, since binding resets the condition to empty.
			this.initFilterByDataSource("filtergrid", number);
			
		}
		if (parameters.containsKey("srcbillidfield")) {
			String srcBillIdField = (String) parameters.get("srcbillidfield");
			this.getModel().setValue("srcbillidfield", srcBillIdField);
					
		}
		if (parameters.containsKey("destbillidfield")) {
			String srcBillIdField = (String) parameters.get("destbillidfield");
			this.getModel().setValue("destbillidfield", srcBillIdField);
					
		}
		if (parameters.containsKey("filter_tag")) {
			String filter = (String) parameters.get("filter_tag");
			// A present but null filter_tag leaves the grid with whatever condition it already
			// holds.
			if (filter != null) {
				FilterCondition filterCondition = SerializationUtils.fromJsonString(filter,
						FilterCondition.class);
				if (filterCondition != null) {
					FilterGrid filterControl = this.getView().getControl("filtergrid");
					filterControl.SetValue(filterCondition);
				}
			}
		}
		if (parameters.containsKey("message")) {
			String message = (String) parameters.get("message");
			this.getModel().setValue("message", message);
		}
	}
	
	/*
	 * 目标数据源变更时，更新自定义过滤条件字段内容
	 */
	private void initFilterGrid() {
		
		// With no target entity selected, the grid is bound to a null entity number.
		DynamicObject dataSource = (DynamicObject) this.getModel().getValue("destentity");
		if (dataSource != null) {
			String number = dataSource.getString("number");
			this.initFilterByDataSource("filtergrid", number);
		}else {
			this.initFilterByDataSource("filtergrid", null);
		}
	}
	
	/**
	 * Binding to a data source always installs an empty FilterCondition, discarding any earlier
	 * condition, and updateView refreshes the control.
	 */
	private void initFilterByDataSource(String filterProp, String dataSourceNumber) {
	
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterProp);
		filterGrid.setEntityNumber(dataSourceNumber);
		filterGrid.SetValue(new FilterCondition());
		this.getView().updateView(filterProp);
	}
	
	/**
	 * Returns the grid's current condition as JSON, the string afterCreateNewData parses back into
	 * a FilterCondition.
	 */
	private String getFilterTag() {		
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		return SerializationUtils.toJsonString(filterGridState.getFilterCondition());
		
	}



}
