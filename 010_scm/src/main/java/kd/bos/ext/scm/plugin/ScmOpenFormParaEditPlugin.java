/*
 * Edits the parameter of a custom operation that opens a form: header settings (modeltype, form,
 * showtype, targetkey) plus an entryentity grid where each row holds a key, a formula, a formula
 * description and a multi flag. showParameter turns the stored JSON into header values and grid
 * rows, and returnParameter rebuilds the JSON from the model. Clicking a row's formula box opens
 * the ide_preconditiondesign form modally, loaded with that row's current formula and description.
 * When that form closes, closedCallBack writes the returned condition and description back into
 * the same row, which it identifies through the callback action id.
 */
package kd.bos.ext.scm.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.scm.operation.CustomParamItem;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class ScmOpenFormParaEditPlugin extends CustOpParameterPlugin {

    private static final String VALUE = "value";
    private static final String CONTEXT = "context";
    private static final String META_TYPE = "metaType";

    @Override
    public void registerListener(EventObject e) {
        // Assumes the form has a formula control; registering this listener is what routes clicks
        // on it to click below.
        super.registerListener(e);
        TextEdit formulaEdit = (TextEdit)this.getControl("formula");
        formulaEdit.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Other clickable controls get only the base-class handling; just the formula text box
        // opens the designer.
        boolean flag = evt.getSource() instanceof TextEdit && ((TextEdit)evt.getSource()).getKey().equals("formula");
        if (flag) {
            this.getView().showForm(getFormShowParameter());
        }
    }

    /**
     * Reads the focused entry row so the designer edits that row's formula. The row index is
     * appended to the callback id, so focus row 2 gives "ide_preconditiondesign&2", which
     * closedCallBack parses to find the row to update.
     */
    private FormShowParameter getFormShowParameter() {
        AbstractGrid entryGrid = this.getView().getControl("entryentity");
        // 获取选中的行索引值
        int entrySelRow = entryGrid.getEntryState().getFocusRow();
        // context and metaType are taken from the grandparent view's custom parameters and passed
        // on to the designer.
        Map<String, Object> clientParams = getView().getParentView().getParentView().getFormShowParameter().getCustomParams();
        Map<String, Object> para = new HashMap<>();
        Map<String, Object> currentPreDate = new HashMap<String, Object>();
        currentPreDate.put("RuleCondition",getModel().getValue("formula", entrySelRow));
        currentPreDate.put("RuleDescription", getModel().getValue("formuladesc", entrySelRow));
        para.put("formId","ide_preconditiondesign");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        String msg = ResManager.loadKDString("表达式设置", "ScmOpenFormParaEditPlugin_0", "bos-ext-scm", new Object[0]);
        showParameter.setCaption(msg);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "ide_preconditiondesign&"+entrySelRow));
        showParameter.setCustomParam(VALUE,currentPreDate);
        showParameter.setCustomParam(CONTEXT,clientParams.get(CONTEXT));
        showParameter.setCustomParam(META_TYPE,clientParams.get(META_TYPE));
        showParameter.setCustomParam("ruleFormId",getView().getFormShowParameter().getFormId());
        return showParameter;
    }

    /**
     * Performs no validation, so any entered values pass.
     */
    public boolean check(StringBuilder msgBuilder) {
        return true;
    }

    @Override
    protected void showParameter(CustOperationParameter v) {
        super.showParameter(v);
        String paramValue = v.getParameter();
        if (StringUtils.isNotEmpty(paramValue)) {
            Map<String, Object> paramMap = SerializationUtils.fromJsonString(paramValue, Map.class);
            if (paramMap != null) {
                getModel().setValue("modeltype", paramMap.get("modeltype"));
                getModel().setValue("form", paramMap.get("form"));
                getModel().setValue("showtype", paramMap.get("showtype"));
                getModel().setValue("targetkey", paramMap.get("targetkey"));
                getModel().setValue("multi", paramMap.get("multi"));
                // Grid rows are replaced only when the JSON has a customParams list, so a
                // parameter without one keeps the grid's current rows.
                List<Map<String, Object>> customParamItems = (List<Map<String, Object>>)paramMap.get("customParams");
                TableValueSetter vs = new TableValueSetter(new String[0]);
                int index = 0;
                 if (customParamItems != null) {
                     getModel().deleteEntryData("entryentity");
                     for (Map<String, Object> customParamItem : customParamItems) {
                         // The index is incremented only on the last set, so all four fields of
                         // one item land in the same row: items 0 and 1 fill rows 0 and 1. The
                         // JSON key formulaDesc feeds the grid field formuladesc.
                         vs.set("formula", customParamItem.get("formula"), index);
                         vs.set("formuladesc", customParamItem.get("formulaDesc"), index);
                         vs.set("multi", customParamItem.get("multi"), index);
                         vs.set("key", customParamItem.get("key"), index++);
                     }
                     ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", vs);
                 }

            }
        }
    }

    @Override
    protected void returnParameter(CustOperationParameter v) {
        super.returnParameter(v);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("modeltype", getModel().getValue("modeltype"));
        // The header form value is read from the form_id property and stored under the key form.
        paramMap.put("form", getModel().getValue("form_id"));
        paramMap.put("showtype", getModel().getValue("showtype"));
        paramMap.put("targetkey", getModel().getValue("targetkey"));
        DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
        List<CustomParamItem> customParamItems = new ArrayList<>();
        // Rows with an empty key or formula are dropped, so blank grid lines never reach the
        // stored parameter.
        for (DynamicObject entry : entryCol) {
            if (StringUtils.isNotEmpty(entry.getString("key")) && StringUtils.isNotEmpty(entry.getString("formula"))) {
                CustomParamItem customParamItem = new CustomParamItem();
                customParamItem.setFormula(entry.getString("formula"));
                customParamItem.setFormulaDesc(entry.getString("formuladesc"));
                customParamItem.setKey(entry.getString("key"));
                customParamItem.setMulti(entry.getBoolean("multi"));
                customParamItems.add(customParamItem);
            }
        }
        paramMap.put("customParams", customParamItems);
        v.setParameter(SerializationUtils.toJsonString(paramMap));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Callbacks from other child forms are ignored by checking the action id prefix.
        if(!closedCallBackEvent.getActionId().startsWith("ide_preconditiondesign")) {
            return;
        } else {
            Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
            // Null return data leaves the row untouched; otherwise element 1 of the "&" split is
            // the row index saved when the designer was opened.
            if (returnData != null) {
                int rowIndex = Integer.parseInt(closedCallBackEvent.getActionId().split("&")[1]);
                this.getModel().setValue("formula",returnData.get("RuleCondition"), rowIndex);
                this.getModel().setValue("formuladesc",returnData.get("RuleDescription"), rowIndex);
            }
        }

    }
}
