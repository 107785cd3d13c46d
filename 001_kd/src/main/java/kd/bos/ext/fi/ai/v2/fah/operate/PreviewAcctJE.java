/*
 * Previews the subledger entries that the selected or open bill would produce, and offers to open
 * the existing voucher when they already exist. beforeInvokeOperation blocks unsaved bills and
 * stores the entity id in the page cache. afterInvokeOperation passes the result to
 * doDisposeResult. On success, doDisposeResult opens the preview that is stored in the "gl" app
 * cache under keys built from the page id. When the failure message says the bill already has a
 * subledger, it asks for confirmation, and confirmCallBack finds the voucher through ai_daptracker
 * and opens it. closedCallBack handles a template chosen in a "selecttmp" dialog by re-running the
 * preview operation and sending its result through the same doDisposeResult path.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PreviewAcctJE extends DefaultEntityOperate implements IConfirmCallBack, ICloseCallBack {
    /**
     * Custom-parameter key under which showPreVoucher passes the entity name to the subledger
     * form.
     */
    private static final String ENTITY_NAME = "entityname";
    private static final String IS_EVENT = "isevent";  //用于区分是否是事件模型
    /**
     * Page-cache key holding the entity id that beforeInvokeOperation writes and confirmCallBack
     * reads back.
     */
    private static final String CACHE_NAME = "cacheName";

    public PreviewAcctJE() {
    }

    @Override
    protected int getBatchSize() {
        // Returning the largest int means the whole selection is handled as one batch rather than
        // being split.
        return Integer.MAX_VALUE;
    }

    /**
     * 操作前 检查是否保存状态
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // The parent's checks run first, and any failure there stops the operation before the
        // save-state check.
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        // 单据未保存时不允许预览
        if (getView() instanceof IBillView) {
            IBillModel bModel = (IBillModel) this.getView().getModel();
            // A null primary key becomes an empty string, so both a missing key and the value 0
            // count as unsaved. For example, a new bill with pk 0 shows "请先保存<caption>" and
            // returns false. List views skip this check.
            String pk = bModel.getPKValue() == null ? "" : bModel.getPKValue().toString();
            if (StringUtils.isBlank(pk) || pk.equals("0")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先保存%1$s", "PreviewAcctJE_0", "bos-ext-fi", new Object[0]),
                        this.getView().getFormShowParameter().getCaption()));
                return false;
            }
        }
        //供确认回调读取实体标识
        this.getView().getPageCache().put(CACHE_NAME, this.getEntityId());
        return true;
    }

    @Override
    public OperateOption getOption() {
        OperateOption option = super.getOption();
        // The current page id travels with the operation as previewpageid. showPreVoucher later
        // reads app-cache entries keyed by that same page id.
        option.setVariableValue("previewpageid", this.getView().getPageId());
        return option;
    }

    /**
     * doDisposeResult compares this text with the operation's message to detect the
     * already-generated case, so the match must be exact, including the full stop.
     */
    static String getString() {
        return ResManager.loadKDString("单据已生成子分类账。", "PreviewAcctJE_2", "bos-ext-fi", new Object[0]);
    }

    /**
     * Text that is inserted into the look-up confirmation prompt.
     */
    static String getShowInfo() {
        return ResManager.loadKDString("已生成子分类账。", "PreviewAcctJE_3", "bos-ext-fi", new Object[0]);
    }

    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        doDisposeResult(getView(), opResult);
    }

    @Override
    protected void afterOperationClose(OperationResult result) {
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        List<IOperateInfo> averrors = result.getAllErrorOrValidateInfo();
        // When there are error infos and exactly one error-or-validate entry, the method returns
        // without a success message.
        if (errors != null && errors.size() > 0 && averrors != null && averrors.size() == 1) {
            return;
        }
        if (result.isSuccess()) {
            showSuccessMessage();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        // Reads the entity id that beforeInvokeOperation put in this page's cache.
        String billType = SessionManager.getCurrent().getView(this.getView().getPageId()).getPageCache().get(CACHE_NAME);
        if (MessageBoxResult.Yes.equals(result)) {
            long sourcebillId = 0;
            // In a list, only the first selected row is used. In a bill view, the current entity's
            // primary key is used. Both values are cast to Long.
            if (getView() instanceof IListView) {
                IListView listView = (IListView) getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                if (!selectedRows.isEmpty()) {
                    sourcebillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                }
            } else if (getView() instanceof BillView) {
                sourcebillId = (Long) getView().getModel().getDataEntity().getPkValue();
            }
            // Zero means no row was selected and no key was found, so nothing is opened.
            if (0 == sourcebillId) {
                return;
            }
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("sourcebillid", "=", sourcebillId));
            // For the event model, the concrete bill type is found by grouping this id and taking
            // the first key. If the group map is empty, billType stays "ai_event".
            if ("ai_event".equals(billType)) {
                Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(Collections.singleton(sourcebillId));
                //取出真正的billType
                if (billTypeGroup.size() > 0) {
                    billType = billTypeGroup.keySet().iterator().next();
                }
            }
            DapVoucherUtil.addBillTypeFilter(billType, filterList);
            // At most one tracker row is read, and only its voucherid is needed. A null result
            // opens nothing.
            DynamicObject daptrackers = QueryServiceHelper.queryOne("ai_daptracker",
                    "voucherid", filterList.toArray(new QFilter[0]));

            if (daptrackers != null) {
                showVoucher(daptrackers);
            }
        }
    }

    private void showVoucher(DynamicObject daptrackers) {
        long billId = daptrackers.getLong("voucherid");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setFormId("gl_voucher");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        long orgId = 0L;

        // Every returned row overwrites orgId, so the last row wins. If no voucher matches, orgId
        // stays 0.
        try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org", new QFilter[]{new QFilter("id", "=", billId)}, null)) {
            for (Row row : ds) {
                orgId = row.getLong("org");
            }
        }

        //查询凭证实体
        String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "getVoucherEntity", new Object[]{billId});
        //判断权限
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // A return value of 1 is treated as permitted. Any other value forces view-only mode.
        int i = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", entity, "4715a0df000000ac");
        //是否启用业务凭证
        Boolean isbizvoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(Long.valueOf(orgId));

        // && binds tighter than ||, so the form opens read-only when permission is lacking, or
        // when business vouchers are enabled and the entity is gl_voucher. Example: i = 1 and
        // isbizvoucher false gives EDIT.
        if (i != 1 || isbizvoucher && "gl_voucher".equals(entity)) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }

        // Whether the voucher can be edited is governed by the status chosen above.
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * Collects the Long primary keys of the selected list rows, or the open bill's key. Keys of
     * any other type are skipped, and other view kinds yield an empty set.
     */
    protected Set<Long> getSelectedBillIds() {
        Set<Long> billIds = new HashSet<>();
        if (getView() instanceof IListView) {
            IListView listView = (IListView) getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (!(row.getPrimaryKeyValue() instanceof Long)) {
                    continue;
                }
                Long billId = (Long) row.getPrimaryKeyValue();
                billIds.add(billId);
            }
        } else if (getView() instanceof IBillView) {
            IBillView billView = (IBillView) getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (!(billModel.getPKValue() instanceof Long)) {
                return billIds;
            }
            Long billId = (Long) billModel.getPKValue();
            billIds.add(billId);
        }
        return billIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        // Only the "selecttmp" action is handled. Other close events are ignored.
        if ("selecttmp".equals(key)) {
            // Concatenating with "" forces the return data into a String before it is parsed as
            // JSON.
            String returnData = evt.getReturnData() + "";
            Map<String, String> map = SerializationUtils.fromJsonString(returnData, Map.class);
            if (map != null) {
                String pageid = map.get("pageId");
                OperateOption create = OperateOption.create();
                // The chosen template id and the originating page id are passed so that the rerun
                // is tied to that page's cache keys.
                create.setVariableValue("tempId", map.get("souandtemp"));
                create.setVariableValue("previewpageid", pageid);
                Set<Object> ids = (Set<Object>) SerializationUtils.fromJsonString(map.get("sourceid"), Set.class);
                final String preKey = getPreVoucherKey(map.get("entityname"));
                // The preview operation runs here directly. Its result is handled against the view
                // of the returned pageId, not this.getView().
                OperationResult opResult = OperationServiceHelper.executeOperate(preKey, map.get("entityname"), ids.toArray(), create);
                doDisposeResult(SessionManager.getCurrent().getView(pageid), opResult);
            }
        }
    }

    /**
     * Reads the preview payload, entity name, bill id and event flag cached for this page. Only a
     * non-blank payload opens the read-only fah_subledger tab.
     */
    private void showPreVoucher(IFormView view) {
        IAppCache cache = AppCache.get("gl");
        String string = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        String entityName = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
        String billId = cache.get("accSys_" + view.getPageId() + "_billid", String.class);
        String isevent = cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
        if (StringUtils.isNotBlank(string)) {
            String tempId = cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("fah_subledger");
            form.setCustomParam("voucher", string);
            form.setCustomParam(ENTITY_NAME, entityName);
            form.setCustomParam(IS_EVENT, isevent);
            form.setCustomParam("billId", billId);
            form.setCustomParam("tempId", tempId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }
        // The payload key is removed whether or not a form was shown, so a later call for the same
        // page does not reopen it. The other keys are left in place.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }

    /**
     * Scans the entity's operations for type previewvoucher, ignoring case, and returns the key of
     * the last match. If there is no match, it returns "previewvoucher".
     */
    private String getPreVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "previewvoucher";
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("previewvoucher")) {
                genVoucherOptName = (String) opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    private void doDisposeResult(IFormView view, OperationResult opResult) {
        if (!opResult.isSuccess()) {
            String message = opResult.getMessage();
            // An exact match means the bill already has a subledger. The operation's option, view
            // and key are rebound to the target view so that the confirm callback works against
            // it.
            if (getString().equals(message)) {
                this.setOption(OperateOption.create());
                this.setView(view);
                this.setOperateKey("previewvoucher");
                //来自消息处理器的调用不再弹出联查确认框
                boolean isConfirm = "MessageCallBackType".equals(this.getParameter().get("sourceName"));
                if (!isConfirm) {
                    String messages = String.format(ResManager.loadKDString("%1$s是否联查？", "PreviewAcctJE_4", "bos-ext-fi", new Object[0]),
                            getShowInfo());
                    view.showConfirm(messages, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("contentChange1", (IConfirmCallBack) this));
                }
                // Clearing both lists keeps the framework from reporting this case as a failure.
                // It also leaves afterOperationClose with empty lists.
                opResult.getAllErrorOrValidateInfo().clear();
                opResult.getAllErrorInfo().clear();
            } else {
                // For other failures, the first error or validation message replaces the general
                // message when one exists.
                if (!opResult.getAllErrorOrValidateInfo().isEmpty()) {
                    message = opResult.getAllErrorOrValidateInfo().get(0).getMessage();
                }
                view.showTipNotification(message);
                opResult.setShowMessage(true);
            }
        } else {
            // On success, the preview that the operation cached for this page is opened.
            showPreVoucher(view);
        }
    }
}
