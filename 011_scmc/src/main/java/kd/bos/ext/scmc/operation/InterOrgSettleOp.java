/*
 * Runs inter-organization settlement for either the one saved bill open in a bill view or the rows
 * selected in a list view. getOperateIdBillNos builds a map from bill id to bill number.
 * invokeOperation sends the ids and the entity id to the scmc "ism" SettleBillService
 * batchGenerateSettleBill call. When the reply's isSuccess flag is false, buildFailInfo turns the
 * reply's JSON "info" into per-bill error entries and one message dialog. The bill numbers serve
 * only to label the lines of that dialog.
 */
package kd.bos.ext.scmc.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 组织间结算操作插件
 *
 */
public class InterOrgSettleOp extends FormOperate {
    @Override
    public OperationResult invokeOperation() {
        // If the view is neither a BillView nor a ListView, this map is empty and the service is
        // still called with an empty id list.
        Map<Long, String> billNos = this.getOperateIdBillNos();
        OperationResult operationResult = new OperationResult();
        // Every id is marked successful before the service call. On failure, the ids the service
        // reports get a FatalError entry and leave the success list in buildFailInfo, while the
        // other ids stay successful.
        operationResult.getSuccessPkIds().addAll(billNos.keySet());

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "ism",
                "SettleBillService", "batchGenerateSettleBill",
                new Object[] {new ArrayList<Long>(billNos.keySet()), getEntityId()});
        // The reply must contain a Boolean under "isSuccess", because the test below unboxes it;
        // "info" is read only when it is false.
        Boolean isSuccess = (Boolean) result.get("isSuccess");
        if (!isSuccess) {
            // 获取全部失败信息
            this.buildFailInfo(operationResult, result, billNos);
        }
        else {
            getView()
                .showSuccessNotification(ResManager.loadKDString("组织间结算执行成功。", "BOSEXT-S-425335", "bos-ext-scmc"));
        }
        return operationResult;
    }

    /**
     * 构建失败信息
     * 
     * @param operationResult 操作结果
     * @param result 服务调用结果
     * @param billNos 单据id及其编码
     */
    private void buildFailInfo(OperationResult operationResult, Map<String, Object> result,
        Map<Long, String> billNos) {
        // "info" must be a JSON object keyed by bill id in decimal text, each value a list of
        // detail maps with "code" and "message".
        String failInfo = (String) result.get("info");
        Map<String, List<Map<String, String>>> failInfos =
            (Map<String, List<Map<String, String>>>)SerializationUtils.fromJsonString(failInfo, Map.class);
        Map<Long, String> allErroInfos = new HashMap<>(16);
        for (Map.Entry<String, List<Map<String, String>>> failEntry : failInfos.entrySet()) {// key是执行失败的单据id
            // Keys are parsed to Long so they match the ids in billNos and in the success list.
            Long billId = Long.valueOf(failEntry.getKey());
            StringBuilder strs = new StringBuilder();
            for (Map<String, String> failDetail : failEntry.getValue()) {// 每条失败明细
                String code = failDetail.get("code");
                String message = failDetail.get("message");
                // If every detail for a bill carries this code, its builder stays empty, the bill
                // gets no error entry and it remains in the success list.
                if ("ISMEC-BZ0005".equals(code)) {// 该类失败信息不在结算的提示信息中展示
                    continue;
                }
                // Messages for one bill are joined with no separator.
                strs.append(message);
            }
            if (strs.length() > 0) {
                allErroInfos.put(billId, strs.toString());
            }
        }
        // When filtering removed every message, no error is added and no dialog appears, even
        // though isSuccess was false.
        if (!allErroInfos.isEmpty()) {
            StringBuilder strs = new StringBuilder();
            for (Map.Entry<Long, String> entrySet : allErroInfos.entrySet()) {
                Long billId = entrySet.getKey();
                String erroInfo = entrySet.getValue();
                OperateErrorInfo errorInfo =
                    new OperateErrorInfo(erroInfo, ErrorLevel.FatalError, entrySet.getKey());
                operationResult.addErrorInfo(errorInfo);
                operationResult.getSuccessPkIds().remove(billId);
                // Each line reads "billNo:message". For example, number "A1" with message "no
                // price" gives "A1:no price". Lines are concatenated without separators.
                strs.append(String.format("%1s:%2s", billNos.get(billId), erroInfo));
            }
            IFormView view = getView();
            // The error entries are already recorded, so only the dialog depends on a view being
            // present.
            if (view != null) {
                getView().showMessage(
                    ResManager.loadKDString("结算执行失败", "ismSettleExecuteFail", "bos-ext-scmc"),
                    strs.toString(), MessageTypes.Image_m);
            }
        }
    }

    /**
     * 适用于单据和列表
     * 
     * @return 单据id及其编码
     */
    public Map<Long, String> getOperateIdBillNos() {
        IFormView view = this.getView();
        Map<Long, String> ids = new HashMap<>(16);
        // A bill form contributes exactly one entry, taken from its current data entity.
        if (view instanceof BillView) {
            DynamicObject bill = this.getView().getModel().getDataEntity();
            long id = this.getView().getModel().getDataEntity().getLong("id");
            // An id of 0 means the bill has not been saved. Throwing here stops the operation
            // before the service is called.
            if (id == 0) {
                throw new KDBizException(ResManager.loadKDString("请先保存单据。", "plsSaveBill", "bos-ext-scmc"));
            }
            // The number stays empty when the entity type declares no bill-number field.
            String billNo = "";
            String billNoKey = ((BillEntityType)bill.getDataEntityType()).getBillNo();
            if (StringUtils.isNotEmpty(billNoKey)) {
                billNo = bill.getString(billNoKey);
            }
            ids.put(id, billNo);
        }
        else if (view instanceof ListView) {
            List<ListSelectedRow> listSelectedRow = this.getListSelectedData();
            for (ListSelectedRow row : listSelectedRow) {
                // Primary keys are cast to Long, and rows with the same id collapse into one map
                // entry.
                ids.put((Long)row.getPrimaryKeyValue(), row.getBillNo());
            }
        }
        return ids;
    }
}
