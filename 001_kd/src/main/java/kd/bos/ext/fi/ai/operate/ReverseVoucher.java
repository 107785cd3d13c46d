/*
 * Reverses vouchers in two passes. The first pass opens the ai_selectbookdate modal form with the
 * selected bill ids and cancels itself. closedCallBack then reruns the operation on the original
 * page with the form's return JSON stored in the option variable of the same name. On that second
 * pass the variable is present, so beforeInvokeOperation lets the operation proceed.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;

/**
 * 反冲凭证操作：先弹出记账日期选择界面，确认后再执行操作
 */
public class ReverseVoucher extends DefaultEntityOperate implements ICloseCallBack {
    /**
     * Exposed only through getBatchSize, which subclasses may override.
     */
    private static final int BATCH = 100000;
    /**
     * Used as the form id, the option variable name and the close-callback action id.
     */
    private static final String SELECT_BOOK_DATE = "ai_selectbookdate";

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // The parent's checks run before any of the checks below.
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }

        if (getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            // A null or "0" key means an unsaved bill, and the tip inserts the form caption into
            // the %s placeholder.
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先保存“%s”。", "ReverseVoucher_0", "bos-ext-fi", getView().getFormShowParameter().getCaption()));
                return false;
            }
        }

        // Only whether the variable exists matters here; its content is not examined in this
        // method.
        String returnDataMapStr = getOption().getVariableValue(SELECT_BOOK_DATE, null);
        if (null == returnDataMapStr) {
            Set<Long> selectedBillIds = getSelectedBillIds();
            return openSelectBookedDate(selectedBillIds);
        } else {
            return true;
        }
    }

    private boolean openSelectBookedDate(Set<Long> residueBillIds) {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId(SELECT_BOOK_DATE);
        formShow.setCustomParam("billType", getEntityId());
        // The callback expects pageId, operationKey and billType back in the form's return data.
        formShow.setCustomParam("billId", SerializationUtils.toJsonString(residueBillIds));
        formShow.setCustomParam("pageId", getView().getPageId());
        formShow.setCustomParam("operationKey", getOperateKey());
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        formShow.setCloseCallBack(new CloseCallBack(getClass().getName(), SELECT_BOOK_DATE));
        getView().showForm(formShow);

        // 在选择记账日期界面确认后再执行操作
        return false;
    }

    /**
     * 获取当前选择的单据Id
     *
     * @return 单据Id列表
     */
    protected Set<Long> getSelectedBillIds() {
        // Same rules as FahOperateUtil.getSelectedBillIds: only Long keys are kept, and an unsaved
        // bill or other view gives an empty immutable set.
        if (getView() instanceof IListView) {
            IListView listView = (IListView) getView();
            Set<Long> billIds = new HashSet<>(listView.getSelectedRows().size());
            for (ListSelectedRow row : listView.getSelectedRows()) {
                Object pkValue = row.getPrimaryKeyValue();
                if (pkValue instanceof Long) {
                    billIds.add((Long) pkValue);
                }
            }
            return billIds;
        } else if (getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) getView().getModel();
            Object pkValue = billModel.getPKValue();
            if (pkValue instanceof Long) {
                return Collections.singleton((Long) pkValue);
            }
        }
        return Collections.emptySet();
    }

    protected int getBatchSize() {
        return BATCH;
    }

    // 选择记账日期之后的动作
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        if (key.equals(SELECT_BOOK_DATE)) {
            Object returnData = evt.getReturnData();
            // String.valueOf turns a null return value into the text "null" rather than throwing.
            String returnValue = String.valueOf(returnData);
            Map<String, String> map = SerializationUtils.fromJsonString(returnValue, Map.class);
            if (map != null) {
                String pageId = map.get("pageId");
                OperateOption create = OperateOption.create();
                // The full return JSON is stored, so the rerun sees the variable and skips
                // reopening the form.
                create.setVariableValue(SELECT_BOOK_DATE, returnValue);
                String genKey = map.get("operationKey");
                // When operationKey is absent, the entity's operation of type reversevoucher is
                // looked up from billType.
                genKey = genKey == null ? getGenVoucherKey(map.get("billType")) : genKey;
                // The operation runs on the view found by the returned pageId, not on this
                // operate's view.
                IFormView view = SessionManager.getCurrent().getView(pageId);
                view.invokeOperation(genKey, create);
            }
        }
    }

    private static String getGenVoucherKey(String billType) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(billType);
        String reverseVoucherOptName = "reversevoucher";
        // The last operation of type reversevoucher wins, and "reversevoucher" is kept when none
        // matches; two such operations with keys a then b return b.
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("reversevoucher")) {
                reverseVoucherOptName = (String) opt.get("key");
            }
        }
        return reverseVoucherOptName;
    }
}
