/*
 * Starts a real-time inventory balance for entries selected in a list. It reads the balance org
 * field name from the JSON parameter's "planorgunitfield", queries that field for the selected
 * bills, and requires exactly one distinct org. It then creates a balance log through the im
 * IBalanceInventoryService, opens that log non-modally, and submits the balanceInventory call to
 * the SCMC thread pool, so the operation returns without waiting for it.
 */
package kd.bos.ext.scmc.operation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 实时平衡库存
 */
public class BalanceInventoryOp extends FormOperate {

    public static final String IM_BALANCEINV_LOG = "im_balanceinv_log";
    public static final String PLAN_ORG_UNIT_FIELD = "planorgunitfield";
    /**
     * Configuration parsed once in initialize; it is an empty map when the parameter is blank.
     */
    private Map<String, Object> mapParam;

    @Override
    public void initialize(Map<String, Object> opMeta) {
        super.initialize(opMeta);
        Map<String, Object> custParamObj = (Map<String, Object>) opMeta.get("parameter");
        String paramValue = (String) custParamObj.get("parameter");
        // With a blank parameter the org field name is null when the bills are queried.
        if (StringUtils.isBlank(paramValue)) {
            this.mapParam = new HashMap(0);
        } else {
            this.mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }
    }

    @Override
    protected OperationResult invokeOperation() {

        ListSelectedRowCollection listSelectedData = getListSelectedData();
        Object[] selectBillIds = listSelectedData.getPrimaryKeyValues();
        Object[] selectEntryIds = listSelectedData.getEntryPrimaryKeyValues();

        String entityNum = this.getEntityId();
        String orgUnitField = (String) mapParam.get(PLAN_ORG_UNIT_FIELD);
        //获取平衡结存组织
        Set<Long> balanceOrgIdSet = getBalanceOrgIdSet(entityNum, selectBillIds, orgUnitField);
        if (balanceOrgIdSet == null || balanceOrgIdSet.isEmpty()) {
            // 未获取到利库组织，请检查平衡利库操作参数设置中，配置的利库组织字段是否有值。
            this.getView().showMessage(ResManager.loadKDString("未获取到利库组织，请检查平衡利库操作参数设置中，配置的利库组织字段是否有值。",
                    "balanceInvOp_0", "bos-ext-scmc"));
            // The error paths still return the base operation result after showing the message.
            return super.invokeOperation();
        }
        if (balanceOrgIdSet.size() > 1) {
            //选择单据的利库组织不相同，请重新选择。
            this.getView().showMessage(ResManager.loadKDString("选择单据的利库组织不相同，请重新选择。", "balanceInvOp_1", "bos-ext-scmc"));
            return super.invokeOperation();
        }
        // The set holds exactly one id here, so the loop just takes it.
        Long balanceOrgId = null;
        for (Long orgId : balanceOrgIdSet) {
            balanceOrgId = orgId;
        }
        Map<String, Object> logParam = new HashMap<>(1);
        logParam.put("balanceOrgId", balanceOrgId);
        //创建平衡库存流水（初始状态/正在平衡中）
        Long balanceLogId = (Long) DispatchServiceHelper.invokeBizService("scmc", "im", "IBalanceInventoryService",
                "createBalanceInvLog", new Object[]{logParam});
        //显示平衡库存流水
        this.showBalanceLogUI(balanceLogId);

        // The lambda needs an effectively final copy, because balanceOrgId is reassigned in the
        // loop.
        Long finalBalanceOrgId = balanceOrgId;
        SCMCThread defaultThreadPool = SCMCThread.getDefault();
        // The task runs on a pool thread; this method neither waits for nor checks the outcome of
        // balanceInventory.
        defaultThreadPool.execute(() -> {
            Map<String, Object> balanceInvParam = new HashMap<>(4);
            // Entry ids are sent, not bill ids.
            balanceInvParam.put("entryIds", selectEntryIds);
            balanceInvParam.put("balanceOrgId", finalBalanceOrgId);
            balanceInvParam.put("entityNum", entityNum);
            balanceInvParam.put("balanceLogId", balanceLogId);
            //调服务
            DispatchServiceHelper.invokeBizService("scmc", "im", "IBalanceInventoryService",
                    "balanceInventory", new Object[]{balanceInvParam});
        });
        return super.invokeOperation();
    }

    private void showBalanceLogUI(Long balanceLogId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(IM_BALANCEINV_LOG);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        showParameter.setPkId(balanceLogId);
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setHasRight(true);
        FormConfig fConfig = FormMetadataCache.getFormConfig(IM_BALANCEINV_LOG);
        // The log form opens at 90% of the width and height.
        fConfig.setHeight(new LocaleString("90%"));
        fConfig.setWidth(new LocaleString("90%"));
        showParameter.setFormConfig(fConfig);
        this.getView().showForm(showParameter);
    }

    private Set<Long> getBalanceOrgIdSet(String entityNum, Object[] billIds, String balanceOrgField) {
        // Only the org field is queried for the selected bill ids, with no ordering.
        DataSet billDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, balanceOrgField,
                new QFilter("id", "in", billIds).toArray(), "");
        Set<Long> orgSet = new HashSet<>();
        try {
            for (Row bill : billDataSet) {
                // The set removes duplicates, so bills sharing an org count once.
                orgSet.add(bill.getLong(balanceOrgField));
            }
        } finally {
            // The DataSet is closed in finally, even if reading a row fails.
            billDataSet.close();
        }
        return orgSet;
    }
}
