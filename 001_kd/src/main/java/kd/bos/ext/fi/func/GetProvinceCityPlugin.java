/*
 * Settings form plugin for the GetProvinceCity function. Clicking the bebanknumber control opens
 * the botp_selectfield form as a modal, filled with the variable tree nodes as JSON. When that
 * form closes, the field it returns is written back into bebanknumber. checkSetting rejects a
 * blank selection and appends a message. getSetting builds the formula text from the function id,
 * the chosen field and the admindivisiontype value.
 */
package kd.bos.ext.fi.func;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.AbstractFuncParamPlugIn;

public class GetProvinceCityPlugin extends AbstractFuncParamPlugIn {

    public void initialize()
    {
        super.initialize();
        // Registers the click listener; without it click below would not run for bebanknumber.
        this.addClickListeners(new String[] { "bebanknumber" });
    }

    public Boolean checkSetting(StringBuilder msgBuilder)
    {
        String paramKey = (String)this.getModel().getValue("bebanknumber");
        if (StringUtils.isBlank(paramKey))
        {
            msgBuilder.append(ResManager.loadKDString("请选择“行名”字段和“行号”字段。", "GetProvinceCityPlugin_0", "bos-ext-fi"));
            // Returning false with the message appended stops the setting from being accepted.
            return Boolean.valueOf(false);
        }
        return Boolean.valueOf(true);
    }

    public void click(EventObject evt)
    {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equalsIgnoreCase(source.getKey(), "bebanknumber"))
        {
            showSelectFieldForm("bebanknumber");
        }
    }

    private void showSelectFieldForm(String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        TreeNode fieldNodes = getVarNodes();

        String nodesJson = SerializationUtils.toJsonString(fieldNodes);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The callback id is the source control key, and closedCallBack matches the action id
        // against it to find which field to fill.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        // Closing the selector without a choice gives null return data, and the current value is
        // kept.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), "bebanknumber"))
        {
            getModel().setValue("bebanknumber", closedCallBackEvent.getReturnData());
        }
    }

    public String getSetting()
    {
        String beBankNumber = (String)getModel().getValue("bebanknumber");
        if ( StringUtils.isBlank(beBankNumber) ) {
            // A blank field becomes null, which String.format writes as the text "null" in the
            // formula.
            beBankNumber = null;
        }
        String adminDivisionType = (String)getModel().getValue("admindivisiontype");

        // The field is inserted unquoted and the division type as a quoted literal. For example,
        // id "GetProvinceCity", field "bank" and type "city" give GetProvinceCity(bank, 'city').
        return String.format("%s(%s, '%s')", new Object[] { getFuncId(), beBankNumber, adminDivisionType });
    }
}
