/*
 * Runs the settings form for a function that takes a customer id. A click on the customerid
 * control opens the botp_selectfield form as a modal, passing the variable tree as JSON. Its close
 * callback, whose action id is the control key, writes the chosen value back into customerid.
 * checkSetting rejects a blank customer id, and getSetting builds the function expression from the
 * function id and the customer id.
 */
package kd.bos.ext.occ.plugin.func;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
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

/**
 * 按客户id取渠道的函数参数设置插件
 *
 */
public class GetChannelByCustomerIdPlugIn extends AbstractFuncParamPlugIn {
    private static final String KEY_CUSTOMERID = "customerid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never fires for the customerid control.
        this.addClickListeners(new String[]{"customerid"});
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();

        if ("customerid".equals(key)) {
            showSelectFieldForm(key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // A form closed without a choice returns null and leaves the field unchanged.
        if (returnData == null) {
            return;
        }

        String actionId = e.getActionId();
        // The action id equals the source control key that showSelectFieldForm passed to
        // CloseCallBack.
        if ("customerid".equals(actionId)) {
            getModel().setValue(actionId, returnData);
        }
    }

    public Boolean checkSetting(StringBuilder msgBuilder) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String customerId = dataEntity.getString("customerid");

        // A null, empty or whitespace-only id fails, and the message is appended to the caller's
        // builder.
        if (StringUtils.isBlank(customerId)) {
            msgBuilder.append(ResManager.loadKDString("请填写客户id。", "GetChannelByCustomerIdPlugIn_0", "bos-ext-occ"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public String getSetting() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String customerId = dataEntity.getString("customerid");
        // For example, function id "fn" and customer id "c1" give "fn(c1)".
        return String.format("%s(%s)", this.getFuncId(), customerId);
    }

    private void showSelectFieldForm(String sourceCtrlKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_selectfield");

        // 字段信息
        TreeNode treeNode = getVarNodes();

        // The variable tree is sent as a JSON string in the treenodes custom param.
        String node = SerializationUtils.toJsonString(treeNode);
        parameter.getCustomParams().put("treenodes", node);
        parameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }
}
