/*
 * Forwards a configured operation to the operation named by its realoperation setting on the
 * current view, with an optional permission check and a confirm step for deletes. initialize
 * parses the operation's JSON parameter into opParameter, and invokeOperation and isDelete read
 * from it. A delete first shows a confirm box through beforeDelete and returns a failed result;
 * the real delete runs only when the operation re-enters from that box's callback. Callers are
 * sorted into portal, mall or ERP by the request query string and the main view's entity id, and
 * ERP callers skip the permission service.
 */
package kd.bos.ext.occ.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DispatchServiceHelper;

public class VirtualOperation extends DefaultEntityOperate {

    /**
     * Holds realoperation and checkpermission as parsed in initialize; invokeOperation and
     * isDelete read realoperation from here on every call.
     */
    private Map<String, Object> opParameter = new HashMap<>(16);


    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        // The metadata's nested parameter map carries the settings as a JSON string under its own
        // "parameter" key.
        Map<String, Object> parameters = (Map<String, Object>) opMeta.get("parameter");

        // 默认不校验操作权限
        opParameter.put("checkpermission", false);
        // With an empty map only the checkpermission default of false is stored.
        if (!parameters.isEmpty()) {
            String parameterString = (String) parameters.get("parameter");
            // Only non-null JSON values override, so a missing checkpermission keeps the false
            // default set above.
            Map<String, Object> jsonMap = (Map<String, Object>) SerializationUtils.fromJsonString(parameterString, Map.class);
            if (jsonMap != null && !jsonMap.isEmpty()) {
                Object realOperation = jsonMap.get("realoperation");
                if (realOperation != null) {
                    opParameter.put("realoperation", realOperation);
                }

                Object checkPermission = jsonMap.get("checkpermission");
                if (checkPermission != null) {
                    opParameter.put("checkpermission", checkPermission);
                }
            }
        }
    }

    public OperationResult invokeOperation() {
        String realOperationKey = opParameter.get("realoperation").toString();
        OperateOption option = getOption();

        // The check runs only when checkpermission is configured true, and hasRight always returns
        // true for ERP callers, so only portal and mall callers can be refused here.
        if ((boolean) opParameter.get("checkpermission") && !hasRight()) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有%s操作的权限,请联系管理员开通权限。",
                    "VirtualOperation_0", "bos-ext-occ", getOperateName().getLocaleValue()));
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            return operationResult;
        }

        // This test ignores case, while isDelete needs an exact lowercase "delete".
        boolean isDelete = "delete".equalsIgnoreCase(realOperationKey);
        // A MessageCallBackType source means the call came back from the confirm box that
        // beforeDelete opened.
        boolean isConfirm = "MessageCallBackType".equals(this.getParameter().get("sourceName"));
        // 当是删除操作 且 是点击删除的confirm框确定按钮才走正式的删除操作
        if (isDelete && isConfirm) {
            OperationResult operationResult = this.getView().invokeOperation(realOperationKey, this.getOption());
            return operationResult;
        }

        OperationResult operationResult;
        // On a list view, cp_new and cp_copy return a silent success without invoking any real
        // operation.
        if ((this.getView() instanceof IListView)  &&
                (("cp_new".equalsIgnoreCase(this.getOperateKey())) || ("cp_copy".equalsIgnoreCase(this.getOperateKey())))) {
            operationResult = new OperationResult();
            operationResult.setSuccess(true);
            operationResult.setShowMessage(false);
        } else {
            // For portal and mall callers, the hasRight page cache entry and the isOnlyValidator
            // and ishasright option variables are set before the real operation is invoked.
            if (!isFromERP()) {
                this.getView().getPageCache().put("hasRight", "true");
                this.getOption().setVariableValue("isOnlyValidator", "true");
                option.setVariableValue("ishasright", "true");
            }

            if (isDelete) {
                // An unconfirmed delete only opens the confirm box; the real delete waits for the
                // callback.
                return beforeDelete();
            } else {
                operationResult = this.getView().invokeOperation(realOperationKey, option);
            }
        }

        // A null result from the view becomes an empty result that shows no message.
        if (operationResult == null) {
            operationResult = new OperationResult();
            operationResult.setShowMessage(false);
        }
        // 清空交互上下文
        operationResult.setInteractionContext(null);
        return operationResult;
    }

    /**
     * Only a delete asks for selected rows.
     */
    public boolean needSelectData() {
        return this.isDelete();
    }

    private boolean isDelete() {
        String realOperationKey = opParameter.get("realoperation").toString();
        return realOperationKey.equals("delete");
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // 删除操作的批量提交数量设为1万
        if (this.isDelete()) {
            getOption().setVariableValue("batchop_batchsize", "10000");
        }
        return super.beforeInvokeOperation(result);
    }

    /**
     * Gives the app id and form id for the permission lookup. By default both come from the view's
     * show parameter. A portal list with custom param type=list uses the list's bill form id and
     * app "ocbmall". A non-portal view whose model type contains "mobile" uses the entity type id
     * and the root view's app id.
     */
    private FormInfo getFormId() {
        FormInfo formInfo = new FormInfo();
        formInfo.setFormId(this.getView().getFormShowParameter().getFormId());
        formInfo.setAppId(this.getView().getFormShowParameter().getAppId());

        if (isFromPortal()) {
            // 来自portal列表 参数化
            Object type = this.getView().getFormShowParameter().getCustomParams().get("type");
            if (type != null && type.toString().equalsIgnoreCase("list")) {
                // The cast relies on a type=list view being opened with a ListShowParameter.
                formInfo.setFormId((((ListShowParameter) this.getView().getFormShowParameter())).getBillFormId());
                formInfo.setAppId("ocbmall");
            }
        } else {
            if (this.getView().getFormShowParameter().getFormConfig().getModelType().indexOf("mobile") >= 0) {
                // 来自移动端
                formInfo.setFormId(this.getView().getFormShowParameter().getFormConfig().getEntityTypeId());
                formInfo.setAppId(getRootView(this.getView()).getFormShowParameter().getFormConfig().getAppId());
            }
        }
        return formInfo;
    }

    private boolean hasRight() {
        if (isFromERP())
            return true;

        FormInfo formInfo = getFormId();
        // The permission service receives the current user id, app id, form id and this
        // operation's own key, not the realoperation key.
        return (Boolean) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "PermService",
                "isAuthorized",
                new Object[]{RequestContext.get().getCurrUserId(), formInfo.getAppId(), formInfo.getFormId(), this.getOperateKey()});
    }

    @Override
    protected boolean isShowMessage(OperationResult operationResult) {
        // A message shows only when the base class allows it, the result is non-null and the
        // success message is not blank.
        Boolean showMessage = super.isShowMessage(operationResult);
        if (!showMessage)
            return false;


        if (operationResult == null) {
            return false;
        } else {
            if (this.getSuccessMsg() == null || StringUtils.isBlank(this.getSuccessMsg().toString())) {
                return false;
            }

            return true;
        }
    }

    private IFormView getRootView(IFormView view) {
        // Looks up the root page's view without its plugins, using the root page id of this view's
        // show parameter.
        return view.getViewNoPlugin(this.getView().getFormShowParameter().getRootPageId());
    }

    private boolean isFromPortal() {
        String queryString = RequestContext.get().getQueryString();
        String mainViewId = this.getView().getMainView() != null ? this.getView().getMainView().getEntityId() : "";
        // A portal caller has "_p=occ" in the query string or a main view entity of b2b_main; with
        // no main view the id is "", so only the query string can match.
        return (queryString != null && !queryString.trim().equals("") && queryString.indexOf("_p=occ") >= 0)
                || mainViewId.equalsIgnoreCase("b2b_main");
    }

    private boolean isFromMall() {
        String mainViewId = this.getView().getMainView() != null ? this.getView().getMainView().getEntityId() : "";
        return mainViewId.equalsIgnoreCase("b2b_mall");
    }

    private boolean isFromERP() {
        // Any caller that is neither mall nor portal counts as ERP.
        return !isFromMall() && !isFromPortal();
    }

    private OperationResult beforeDelete() {
        // The count in the message comes from the billlistap list's selected rows, or 0 when that
        // control is absent.
        BillList billList = this.getView().getControl("billlistap");
        String message = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
                "VirtualOperation_1", "bos-ext-occ", billList != null ? billList.getSelectedRows().size() : 0);

        this.setConfirmMessage(message);
        this.setConfirmTypes(ConfirmTypes.Delete);
        OperationResult operationResult = new OperationResult();

        // The callback id is contentChange with this operation as listener, and its option carries
        // ishasright=true.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
        String confirmTip = "" + getConfirmMessage();
        confirmCallBacks.getOperateOption().put("ishasright", "true");
        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, getConfirmTypes(), confirmCallBacks);

        // A false result stops the current call; the delete goes ahead only when the user
        // confirms.
        operationResult.setSuccess(false);

        return operationResult;
    }

    /**
     * Pairs the app id and form id handed from getFormId to hasRight.
     */
    private static class FormInfo {
        private String appId;
        private String formId;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }
    }
}
