/*
 * Entity operation that deletes the vouchers generated for the selected bills. Before running, it
 * needs a saved bill when shown on a bill form, then passes the base checks, then runs a
 * pre-delete task when the "fah.vch.delete.v1.enable" system parameter is on. After closing, it
 * takes the bills that failed and checks how they match their vouchers through
 * FahVoucherCompleteDto. When some bills lack a match, it opens a modal confirm form that carries
 * the serialized result. closedCallBack handles the return from that form and from a
 * "fah_build_xla_gl_tip" form. It shows the outcome on the originating page, found by its page id,
 * and refreshes that page.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.ext.fi.ai.v2.fah.dto.FahVoucherCompleteDto;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;

/**
 * 删除凭证操作
 *
 */
public class DeleteVoucher extends DefaultEntityOperate implements ICloseCallBack {

    /**
     * 分批调用的批量大小
     */
    private static final int batch = 100000;

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // The unsaved check runs first, so neither the base checks nor the pre-delete task run for
        // a bill that has no key yet.
        if (!checkSaved()) {
            return false;
        }

        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        return invokeBuildXlaAndGlTipTask();
    }

    /**
     * 调用传值任务
     *
     * @return 传值任务执行结果：成功true，失败false
     */
    protected boolean invokeBuildXlaAndGlTipTask() {
        //配置化关闭任务
        boolean switchOn = Boolean.parseBoolean(SysParamConfig.get("fah.vch.delete.v1.enable","false"));
        // parseBoolean treats anything other than "true" (ignoring case) as false, so a missing or
        // malformed parameter skips the task and lets the operation proceed.
        if(switchOn){
            // 获取option参数
            OperateOption option = getOption();
            // A null option is replaced with an empty one so its variables can still be read and
            // passed to the task.
            option = option == null ? OperateOption.create() : option;
            Map<String, String> optionMap = option.getVariables();
            return FahOperateUtil.invokeBuildXlaAndGlTipTask(this, optionMap);
        }else{
            return true;
        }
    }

    /**
     * 判断单据数据状态
     *
     * @return 单据已保存或非单据界面时返回true
     */
    protected boolean checkSaved() {
        if (getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) getView().getModel();

            // A null key becomes "" and both a blank key and "0" count as unsaved; list views and
            // other non-bill views skip this check entirely.
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(ResManager.loadKDString("请先保存%s。", "DeleteVoucher_0", "bos-ext-fi", getView().getFormShowParameter().getCaption()));
                return false;
            }
        }

        return true;
    }

    protected Set<Long> getSelectedBillIds() {
        return FahOperateUtil.getSelectedBillIds(getView());
    }

    /**
     * The delete confirm type is set as a side effect each time the message is requested.
     */
    public String getConfirmMessage() {
        this.setConfirmTypes(ConfirmTypes.Delete);
        return ResManager.loadKDString("确定要删除已生成的所有凭证吗？", "DeleteVoucher_1", "bos-ext-fi");
    }

    @Override
    protected void afterOperationClose(OperationResult result) {
        result.getAllErrorOrValidateInfo();
        if(result.isSuccess()){
            //全部删除成功
            super.afterOperationClose(result);
        }else{
            //未删除成功的数据
            Set<Long> errorIds = this.getSelectedBillIds();
            // Subtracting the successful keys leaves the bills whose deletion failed, e.g.
            // selected {1,2,3} with successes {1,3} leaves {2}.
            errorIds.removeAll(result.getSuccessPkIds());
            if(errorIds.isEmpty()){
                super.afterOperationClose(result);
                return;
            }

            //检查下凭证和业务单据的对应
            FahVoucherCompleteDto vchComplete = new FahVoucherCompleteDto(errorIds,getEntityId());

            //全部对应的话，走默认提示
            if(vchComplete.check()){
                super.afterOperationClose(result);
                return;
            }
            //跳转弹框的处理逻辑
            if(!vchComplete.getMissBillMap().isEmpty()){
                //包含复杂类型
                DataEntitySerializerOption option = new DataEntitySerializerOption();
                // Complex properties are included so the nested error details of the result
                // survive serialization to the confirm form.
                option.setIncludeComplexProperty(true);
                String op_result = DataEntitySerializer.serializerToString(result, option);
                FormShowParameter formShow = new FormShowParameter();
                formShow.setFormId("ai_deletevoucher_confirm");

                formShow.setCustomParam("opresult", op_result);
                formShow.setCustomParam("sourceId", SerializationUtils.toJsonString(this.getSelectedBillIds()));
                formShow.setCustomParam("entityname", getEntityId());
                // The page id lets the callback find this view again, because the callback looks
                // the view up from the session instead of using a direct reference.
                formShow.getCustomParams().put("pageid", this.getView().getPageId());

                formShow.getOpenStyle().setShowType(ShowType.Modal);
                formShow.setCloseCallBack(
                        new CloseCallBack(this.getClass().getName(), "ai_deletevoucher_confirm"));
                this.getView().showForm((formShow));
            }

        }

    }

    /**
     * Protected, so subclasses can override the batch size; this class returns the 100000
     * constant.
     */
    protected int getBatchSize() {
        return batch;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "ai_deletevoucher_confirm": {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    // The return data is read as a JSON map carrying "pageid" and
                    // "operationresultdata"; without the result entry nothing is shown or
                    // refreshed.
                    Map<String, String> dataMap = SerializationUtils.fromJsonString((String) returnData, Map.class);
                    if (dataMap != null) {
                        // This is the page id that was stored when the confirm form was opened.
                        IFormView view = SessionManager.getCurrent().getView(dataMap.get("pageid"));
                        //反序列化
                        String operationresultdata = dataMap.get("operationresultdata");
                        if (operationresultdata != null) {
                            OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(operationresultdata, OrmUtils.getDataEntityType(OperationResult.class));
                            if (opResult.isSuccess()) {
                                String msg = ResManager.loadKDString("删除凭证成功。","DeleteVoucher_4", "bos-ext-fi");
                                view.showSuccessNotification(msg);
                            } else {
                                view.showOperationResult(opResult);
                            }
                            refreshData(view);
                        }
                    }
                }
                break;
            }
            case "fah_build_xla_gl_tip": {
                String data = (String) closedCallBackEvent.getReturnData();
                if(data != null) {
                    // The map carries "pageId", "operationResult" and "error"; a serialized result
                    // takes precedence, and the error text is shown only when no result was
                    // returned.
                    Map<String,String> map = FahSerializeHelper.fromJsonString(data, Map.class);
                    if(map != null) {
                        String error = map.get("error");
                        String or = map.get("operationResult");
                        IFormView currentView = SessionManager.getCurrent().getView(map.get("pageId"));
                        if(or != null) {
                            OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
                            showResult(currentView, opResult);
                        }else if(StringUtils.isNotBlank(error)) {
                            currentView.showTipNotification(error);
                        }
                    }
                }
            }
            // The "fah_build_xla_gl_tip" case falls through to here, and this case only breaks.
            default: {
                break;
            }
        }
    }

    public void showResult(IFormView currentView, OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            String successMsg = ResManager.loadKDString("删除凭证成功。","DeleteVoucher_4", "bos-ext-fi");
            // 15 * 1000, that is 15000, is passed as the display duration of the success message.
            currentView.showSuccessNotification(successMsg, 15 * 1000);
        } else {
            String opName = ResManager.loadKDString("删除凭证","DeleteVoucher_3", "bos-ext-fi");
            currentView.showOperationResult(operationResult,opName);
        }
        //刷新单据
        refreshData(currentView);
    }

    private void refreshData(IFormView view) {
        FahOperateUtil.refreshData(view);
    }

}
