/*
 * Reverses accounting events and their journal entries for the selected bills, driven through two
 * modal forms rather than by the framework's own execution. The first invocation checks the
 * license and the parent's rules, resolves the real entity for event-model data, and opens a
 * reverse-mode form. It then stops. That form's close callback re-invokes the same operation with
 * reverse_mode set. The second invocation skips the confirm prompt and opens a progress form,
 * passing the ids, the entity and the mode. Its close callback shows the serialized outcome and
 * refreshes the originating view.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class ReverseGLAndAcctJE extends DefaultEntityOperate implements ICloseCallBack {
    private final static Log logger = LogFactory.getLog(ReverseGLAndAcctJE.class);
    /**
     * Batch size returned by getBatchSize.
     */
    private static final int batch = 1000;

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {

        // The license module check runs before the parent's checks. When the module is absent, an
        // error is shown and the operation stops.
        if (!LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")) {
            getView().showErrorNotification(ResManager.loadKDString("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。", "ReverseGLAndAcctJE_8", "bos-ext-fi", new Object[0]));
            return false;
        }

        if (!super.beforeInvokeOperation(result)) {
            return false;
        }

        return checkAndInvokeReverseGlAndAcctJETask();
    }

    /**
     * Returns false on every path, so the framework never runs the operation itself. The reversal
     * is carried out through the forms opened here.
     */
    boolean checkAndInvokeReverseGlAndAcctJETask() {
        Set<Long> selectedBillIds = getSelectedBillIds();
        //如果是事件模型，就需要进一步做校验
        String realEntity = getEntityId(); //不是事件模型，实体不变
        // Event-model data requires a selection, rejects rows of the old model, and rejects a mix
        // of bill types. Example: ids grouped as {"X":[1,2]} pass, and the loop sets realEntity to
        // "X".
        if ("ai_event".equals(getEntityId())) {
            if (selectedBillIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据，再进行“冲销事件及会计分录”操作。", "ReverseGLAndAcctJE_1", "bos-ext-fi", new Object[0]));
                return false;
            }
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            if (billTypeGroups.containsKey("ai_event")) {
                getView().showTipNotification(ResManager.loadKDString("不支持旧模型的外部数据冲销事件及会计分录。", "ReverseGLAndAcctJE_2", "bos-ext-fi", new Object[0]));
                return false;
            }
            if (billTypeGroups.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("不支持多选模型外部数据冲销事件及会计分录。", "ReverseGLAndAcctJE_3", "bos-ext-fi", new Object[0]));
                return false;
            }
            // 实体是真正的子类了
            for (String billType : billTypeGroups.keySet()) {
                realEntity = billType;
            }
        }

        // reverse_mode is absent on the first pass, which opens the mode form. It is present when
        // closedCallBack re-invokes the operation.
        String reverseMode = getOption().getVariableValue("reverse_mode", null);
        if (reverseMode == null) {
            FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId("fah_reverse_mode");
            formShow.getCustomParams().put("pageId", this.getView().getPageId());
            formShow.getCustomParams().put("operateKey", getOperateKey());
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "fah_reverse_mode" routes the close event to the second switch case.
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_reverse_mode"));
            this.getView().showForm(formShow);
            return false;
        } else {
            return invokeReverseGlAndAcctJETask(selectedBillIds, realEntity);
        }
    }


    @Override
    public String getConfirmMessage() {
        // Once a mode has been chosen, no second confirmation is requested. Otherwise a
        // Delete-style confirm asks the question.
        if (getOption() != null && null != getOption().getVariableValue("reverse_mode", null)) {
            return null;
        }
        setConfirmTypes(ConfirmTypes.Delete);
        return ResManager.loadKDString("确定要冲销事件及会计分录吗？", "ReverseGLAndAcctJE_4", "bos-ext-fi", new Object[0]);
    }

    @Override
    protected int getBatchSize() {
        return batch;
    }

    private boolean invokeReverseGlAndAcctJETask(Set<Long> selectedBillIds, String billType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_build_xla_gl_tip");
        param.setCaption(ResManager.loadKDString("冲销事件及会计分录", "ReverseGLAndAcctJE_5", "bos-ext-fi", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Selected ids are passed to the progress form as a JSON string.
        param.getCustomParams().put("ids", FahSerializeHelper.getInstance().toJSONString(selectedBillIds));
        param.getCustomParams().put("entityId", billType);
        param.getCustomParams().put("pageId", this.getView().getPageId());
        param.getCustomParams().put("operateKey", getOperateKey());
        param.getCustomParams().put("isReverse", "true");
        // Forwards the raw JSON that the mode form returned, which closedCallBack stored as
        // reverse_mode.
        param.getCustomParams().put("option", getOption().getVariableValue("reverse_mode"));
        // The action id "fah_reverse_glandacct" routes the close event to the first switch case.
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_reverse_glandacct"));
        getView().showForm(param);
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        logger.info("reverseGlAndAcctJE_closedCallBack,ActionId:{}, returnData: {}", evt.getActionId(), returnData);
        switch (evt.getActionId()) {
            case "fah_reverse_glandacct":
                String data = (String) evt.getReturnData();
                // Empty return data means nothing is reported.
                if (StringUtils.isEmpty(data)) {
                    return;
                }
                Map<String, String> map = SerializationUtils.fromJsonString(data, Map.class);
                if (null != map) {
                    String error = map.get("error");
                    String result = map.get("operationResult");
                    // Messages and refresh target the page named in the returned data.
                    IFormView view = SessionManager.getCurrent().getView(map.get("pageId"));
                    // With a serialized OperationResult, success shows a notice and failure shows
                    // the result details. The view is refreshed in both cases.
                    if (null != result) {
                        OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(result,
                                OrmUtils.getDataEntityType(OperationResult.class));
                        if (opResult.isSuccess()) {
                            view.showSuccessNotification(ResManager.loadKDString("冲销事件及会计分录成功。", "ReverseGLAndAcctJE_6", "bos-ext-fi", new Object[0]), Integer.valueOf(15000));
                            refreshData(view);
                        } else {
                            view.showOperationResult(opResult, ResManager.loadKDString("冲销事件及会计分录", "ReverseGLAndAcctJE_7", "bos-ext-fi", new Object[0]));
                            refreshData(view);
                        }
                    } else {
                        // Without a result, a non-blank error is shown as a tip with no refresh.
                        // Otherwise success is reported and the view is refreshed.
                        if (StringUtils.isNotBlank(error)) {
                            view.showTipNotification(error);
                        } else {
                            view.showSuccessNotification(ResManager.loadKDString("冲销事件及会计分录成功。", "ReverseGLAndAcctJE_6", "bos-ext-fi", new Object[0]));
                            refreshData(view);
                        }
                    }
                }
                break;
            case "fah_reverse_mode":
                data = (String) evt.getReturnData();
                Map<String, Object> modeMap = FahSerializeHelper.fromJsonString(data, Map.class);
                if (modeMap != null) {
                    String pageId = (String) modeMap.get("pageId");
                    OperateOption create = OperateOption.create();
                    // The whole returned JSON string becomes the reverse_mode option, which also
                    // suppresses the confirm prompt on re-entry.
                    create.setVariableValue("reverse_mode", data);
                    String reverseKey = (String) modeMap.get("operateKey");
                    // Uses the returned operateKey if present. Otherwise the key is looked up from
                    // the entity named by operatorName.
                    reverseKey = reverseKey == null ? getReverseVoucherKey((String) modeMap.get("operatorName")) : reverseKey;
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    // Invoking on the originating view re-enters beforeInvokeOperation, now with
                    // reverse_mode set.
                    view.invokeOperation(reverseKey, create);
                }
                break;
            default:
                break;
        }
    }

    /**
     * List views refresh while keeping their selection. Other views run their "refresh" operation.
     */
    private void refreshData(IFormView view) {
        if (view instanceof IListView) {
            ((IListView) view).refreshWithSelected();
        } else {
            view.invokeOperation("refresh");
        }
    }

    /**
     * Collects Long primary keys from the list selection or the open bill. Keys of any other type
     * are skipped, and other view kinds give an empty set.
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

    /**
     * Returns the key of the last operation whose type is reverseglandacctje, ignoring case, or
     * "reverseglandacctje" when there is none.
     */
    private static String getReverseVoucherKey(String entityName) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityName);
        String optName = "reverseglandacctje";
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("reverseglandacctje")) {
                optName = (String) opt.get("key");
            }
        }
        return optName;
    }
}
