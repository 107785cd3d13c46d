// Stand-in for the host platform: a form-side operation; invokeOperate() runs the host's flow: plug-ins' beforeDoOperation, beforeInvokeOperation, invokeOperation (base: the server operation), afterInvokeOperation, plug-ins' afterDoOperation, afterOperationClose.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Journal;

public class FormOperate extends AbstractOperate {
    private String confirmMessage;
    private ConfirmTypes confirmTypes = ConfirmTypes.Default;

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    /** Runs the server operation of the same key on the view's data (a bill its entity, a list its selected rows). */
    protected OperationResult invokeOperation() {
        IFormView view = getView();
        String entity = getEntityId();
        if (entity == null || entity.isEmpty()) {
            return new OperationResult();
        }
        if (view instanceof IListView) {
            Object[] ids = ((IListView) view).getSelectedRows().getPrimaryKeyValues();
            // The option "selectedRows" (the rows as JSON) narrows the run to those rows, as the host's list does.
            String rows = getOption().getVariableValue("selectedRows");
            if (rows != null) {
                ids = com.alibaba.fastjson.JSON.parseArray(rows).stream()
                        .map(r -> ((com.alibaba.fastjson.JSONObject) r).get("primaryKeyValue")).toArray();
            }
            return OperationServiceHelper.executeOperate(getOperateKey(), entity, ids, getOption());
        }
        DynamicObject d = view.getModel().getDataEntity(true);
        return OperationServiceHelper.executeOperate(getOperateKey(), entity,
                d == null ? new DynamicObject[0] : new DynamicObject[] { d }, getOption());
    }

    /** After the server operation: the result is shown here (nothing in this base). */
    protected void afterInvokeOperation(OperationResult result) {
    }

    /** After the plug-ins' afterDoOperation. */
    protected void afterOperationClose(OperationResult result) {
    }

    protected boolean isShowMessage(OperationResult operationResult) {
        return operationResult == null || operationResult.isShowMessage();
    }

    public LocaleString getSuccessMsg() {
        Object m = opMeta.get("successMsg");
        return m == null ? null : new LocaleString(m.toString());
    }

    public String getConfirmMessage() { return confirmMessage; }
    public void setConfirmMessage(String confirmMessage) { this.confirmMessage = confirmMessage; }
    public ConfirmTypes getConfirmTypes() { return confirmTypes; }
    public void setConfirmTypes(ConfirmTypes confirmTypes) { this.confirmTypes = confirmTypes; }

    /** The host's flow for one run of this operation; null when it stops before invokeOperation. */
    public OperationResult invokeOperate() {
        IFormView view = getView();
        if (needSelectData() && view instanceof IListView && ((IListView) view).getSelectedRows().isEmpty()) {
            view.showTipNotification("请先选择数据。");
            return null;
        }
        FormView formView = (FormView) view;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        before.setListSelectedData(getListSelectedData());
        formView.fireBeforeDoOperation(before);
        if (before.isCancel()) {
            Journal.add("operate", getOperateKey() + " cancelled by a plug-in" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return null;
        }
        if (!beforeInvokeOperation(new OperationResult())) {
            Journal.add("operate", getOperateKey() + " stopped in beforeInvokeOperation");
            return null;
        }
        OperationResult result = invokeOperation();
        afterInvokeOperation(result);
        formView.fireAfterDoOperation(new AfterDoOperationEventArgs(this, getOperateKey(), result));
        afterOperationClose(result);
        return result;
    }

    /** The rows selected in the list the operation runs on (none on other views). */
    public ListSelectedRowCollection getListSelectedData() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }
}
