/*
 * Edits the parameters of a business-rule operation that sends inventory bill messages. The form
 * holds a receiver combo filled from the host form's base-data fields, an entry-field value, a
 * separator, and a grid where each row has a send flag, field name, field key and display name.
 * afterCreateNewData fills the combo first, then rebuilds the form from any saved parameter;
 * checkParameter requires the entry field and the separator; getParameter serializes the form back
 * to JSON. Clicking a field-name cell opens a modal field picker, and closedCallBack writes the
 * picked field into the first selected grid row.
 */
package kd.bos.ext.scmc.plugin.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.scmc.paramentity.bizrule.SendInvBillMsgParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

public class SendInvBillMsgOpBizRulePlugin extends AbstractOpBizRuleParameterEdit {

	// 实体Key
	private static final String KEY_ENTRYENTITY = "entryentity";
	// 是否发送
	private static final String KEY_ISSEND = "issend";
	// 当前字段名称
	private static final String KEY_CURFIELDNAME = "curfieldname";
	// 当前字段标识
	private static final String KEY_CURFIELDNUMBER = "curfieldnumber";
	// 显示字段名称
	private static final String KEY_SHOWFIELDNAME = "showfieldname";
	// 分隔符
	private static final String KEY_SEPARATOR = "separator";
	// 分录字段
	private static final String KEY_ENTRYFIELDCOUNT = "entryfieldcount";
	// 接收人
	private static final String KEY_RECEICER = "receiver";

	@Override
	public void registerListener(EventObject e) {
		TextEdit curFieldEdit = (TextEdit) this.getControl(KEY_CURFIELDNAME);
		// Registering the click listener is what lets click fire for the field-name text edit;
		// without it the field picker never opens.
		curFieldEdit.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取已配置的参数
		Object oriParameter = this.getOriParameter();
		// 加载接收人下拉项
		this.buildEntryFieldCombo();
		SendInvBillMsgParameter param = new SendInvBillMsgParameter();
		// Values are restored only when a saved parameter exists, and only after
		// buildEntryFieldCombo, so the saved receiver replaces the first-item default that the
		// combo build sets.
		if (!ObjectUtils.isEmpty(oriParameter)) {
			// Round-trips through JSON to turn the stored object into the typed
			// SendInvBillMsgParameter.
			String json = SerializationUtils.toJsonString(oriParameter);
			param = SerializationUtils.fromJsonString(json, SendInvBillMsgParameter.class);
			// 设置参数
			this.getModel().setValue(KEY_SEPARATOR, param.getSeparator());// 分隔符
			this.getModel().setValue(KEY_ENTRYFIELDCOUNT, param.getEntryFieldCount());// 分录字段
			this.getModel().setValue(KEY_RECEICER, param.getReceiver());// 接收人
			List<Map<String, Object>> entry = param.getFields();
			// 删除分录中的数据
			this.getModel().deleteEntryData(KEY_ENTRYENTITY);
			// Existing rows are cleared first, then one row is created per saved field map; each
			// returned row index is also used as the list position, e.g. three saved fields give
			// rows 0, 1, 2 filled from entry.get(0..2).
			int[] rowIndexs = this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, entry.size());// 新增
			for (int index : rowIndexs) {
				Map<String,Object> map = entry.get(index);
				this.getModel().setValue(KEY_ISSEND, map.get(KEY_ISSEND), index);// 是否发送
				this.getModel().setValue(KEY_CURFIELDNAME, map.get(KEY_CURFIELDNAME), index);// 当前字段名称
				this.getModel().setValue(KEY_CURFIELDNUMBER, map.get(KEY_CURFIELDNUMBER), index);// 当前字段标识
				this.getModel().setValue(KEY_SHOWFIELDNAME, map.get(KEY_SHOWFIELDNAME), index);// 显示字段名称
			}
		}
	}

	@Override
	public boolean checkParameter() {
		// 检查分录字段
		if (StringUtils.isBlank(this.getModel().getValue(KEY_ENTRYFIELDCOUNT))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择分录字段。", "SendInvBillMsgOpBizRulePlugin_0",
					"bos-ext-scmc", new Object[0]));
			return false;
		}
		// 检查分隔符
		if (StringUtils.isBlank(this.getModel().getValue(KEY_SEPARATOR))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择分隔符。", "SendInvBillMsgOpBizRulePlugin_1",
					"bos-ext-scmc", new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public String getParameter() {
		SendInvBillMsgParameter parameter = new SendInvBillMsgParameter();
		parameter.setEntryFieldCount((String) this.getModel().getValue(KEY_ENTRYFIELDCOUNT));// 分录字段
		parameter.setSeparator((String) this.getModel().getValue(KEY_SEPARATOR));// 分隔符
		
		List<Map<String,Object>> fields = new ArrayList<Map<String,Object>>();
		int entryRowCount = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
		if(entryRowCount > 0) {
			for (int i = 0; i < entryRowCount; i++) {
				Object curNumber = this.getModel().getValue(KEY_CURFIELDNUMBER,i);// 当前字段标识
				// Rows with a blank field key are skipped, so a cleared row is not saved; e.g.
				// three rows with the second one blank produce two maps.
				if(StringUtils.isNotBlank(curNumber)) {
					Map<String,Object> map = new HashMap<String, Object>();
					map.put(KEY_ISSEND, this.getModel().getValue(KEY_ISSEND,i));// 是否发送
					map.put(KEY_CURFIELDNAME, this.getModel().getValue(KEY_CURFIELDNAME,i));// 当前字段名称
					map.put(KEY_CURFIELDNUMBER, curNumber);// 当前字段标识
					map.put(KEY_SHOWFIELDNAME, this.getModel().getValue(KEY_SHOWFIELDNAME,i));// 显示字段名称
					
					fields.add(map);
				}
			}
		}
		parameter.setFields(fields);
		// The receiver is read from the data entity as a string, unlike the other values, which
		// come from getValue.
		parameter.setReceiver(this.getModel().getDataEntity().getString(KEY_RECEICER));// 接收人

		String para = SerializationUtils.toJsonString(parameter);
		return para;
	}
	
	@Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        // A null control key becomes an empty string, because a switch on a null String throws
        // NullPointerException.
        String key = control.getKey() == null ? "" : control.getKey();
        switch (key) {
            case KEY_CURFIELDNAME:
                this.openSelectField(key);
                break;
            default:
                break;
        }
    }
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Null return data means the picker closed without a selection, and the grid is left
		// unchanged.
		if (e.getReturnData() != null) {
			String actionId = e.getActionId();
			if (KEY_CURFIELDNAME.equals(actionId)) {
				Map<String,Object> data = (Map<String,Object>) e.getReturnData();
				Map<String,Object> field = (Map<String,Object>) data.get("field");
				EntryGrid entryGrid = this.getControl("entryentity");
				int[] selectRows = entryGrid.getSelectRows();
				// Only the first selected row is updated; with no row selected, the returned field
				// is discarded.
				if (selectRows!= null && selectRows.length > 0) {
					int row = selectRows[0];
					if (field != null) {
						this.getModel().setValue(KEY_CURFIELDNAME, field.get("fieldname"), row);
						// The display name starts out equal to the picked field's name.
						this.getModel().setValue(KEY_SHOWFIELDNAME, field.get("fieldname"), row);
						this.getModel().setValue(KEY_CURFIELDNUMBER, field.get("fieldkey"), row);
					}else {
						this.getModel().setValue(KEY_CURFIELDNAME, "", row);
						this.getModel().setValue(KEY_SHOWFIELDNAME, "", row);
						this.getModel().setValue(KEY_CURFIELDNUMBER, "", row);
					}
				}
			}
		}
	}

	/**
	 * 初始化接收人下拉项
	 */
	private void buildEntryFieldCombo() {
		List<List<Map<String, Object>>> formContext = this.getFormContext();

		// 获取基础资料字段
		List<ComboItem> operateParamItems = new ArrayList<ComboItem>();
		// Only the first list of the form context is scanned, matched case-insensitively on
		// BaseDataField; each field map must carry non-null "_Type_", "Name" and "Key", or
		// toString throws.
		for (Map<String, Object> field : formContext.get(0)) {
			String fieldType = field.get("_Type_").toString();
			if (fieldType.equalsIgnoreCase("BaseDataField")) {			
				operateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()), field.get("Key").toString()));
			}
		}
		// With no base-data field, the combo items are not replaced and no default receiver is
		// set.
		if (operateParamItems.size() > 0) {
			// 接收人
            ComboEdit combo = (ComboEdit) getControl(KEY_RECEICER);
            combo.setComboItems(operateParamItems);
            this.getModel().setValue(KEY_RECEICER, operateParamItems.get(0).getValue());
        }	
		
	}
	
    private void openSelectField(String fieldKey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The host entity key is taken from the first object of the first array in the MetaContext
        // custom parameter and passed to the picker as currentnumber.
        JSONArray metaContext = (JSONArray) formShowParameter.getCustomParam("MetaContext");
        JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);
        String currentNumber = metaData.getString("Key");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("scmc_fieldselect");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("currentnumber", currentNumber);
        // The callback action id is the clicked control's key, which closedCallBack compares with
        // KEY_CURFIELDNAME to route the result.
        parameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        this.getView().showForm(parameter);
    }
}
