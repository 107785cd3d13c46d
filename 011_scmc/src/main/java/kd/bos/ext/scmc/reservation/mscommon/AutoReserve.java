/*
 * Business-rule action that, at the end of the operation transaction, sends the operated bills to
 * the remote MpsReserveService through dealAuToReserve. It also registers a rollback listener that
 * calls the same service's unAutoReserve. After the transaction, it copies the service message
 * into the operation result. endOperationTransaction stores the service result in a field that
 * afterExecuteOperationTransaction later reads, so the two must run in that order on the same
 * instance. isFromListForm starts false, is switched on by onPreparePropertys, and is passed
 * unchanged to the service.
 */
package kd.bos.ext.scmc.reservation.mscommon;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.reservation.validation.ReserveOperateErrorInfo;
import kd.bos.ext.scmc.reservation.validation.ReserveValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 自动预留
 */
public class AutoReserve extends AbstractOpBizRuleAction {
    /**
     * Result of dealAuToReserve. It is null until endOperationTransaction sets it, and
     * afterExecuteOperationTransaction does nothing while it is null or its message is blank.
     */
    private OperationResult result;
    private Log log = LogFactory.getLog(AutoReserve.class);
    private boolean isFromListForm = false;

    public AutoReserve() {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        this.isFromListForm = true;
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // When the option variable ismoperate is "true" (in any case), reservation is skipped and
        // no rollback listener is registered.
        String ignore = this.operateOption.getVariableValue("ismoperate", "false");
        boolean isIgnore = "true".equalsIgnoreCase(ignore);
        if(isIgnore) {
            return;
        }
        DynamicObject[] dataArray = e.getDataEntities();
        if (dataArray == null || dataArray.length == 0) {
            return;
        }
        // The bill type comes from the first entity only, so every entity in one call is taken to
        // share that entity type.
        String billName = dataArray[0].getDataEntityType().getName();
        String reserveAllParam = this.getOption().getVariableValue("isReserveAll","");
        Map<String,String> cusParams = new HashMap<>(16);
        // isReserveAll is forwarded only when non-empty. Whether the map is empty then decides
        // whether dealAuToReserve gets four arguments or five.
        if(StringUtils.isNotEmpty(reserveAllParam)){
            cusParams.put("isReserveAll",reserveAllParam);
        }
        // The listener is added before the service call, so a rollback raised by that call or by
        // later steps still runs it. It builds a release record tagged UNAUTORE for the bill ids
        // and, when a record comes back, calls unAutoReserve with that record's id.
        TX.addCommitListener(new CommitListener() {
            public void onRollbacked() {
                if (dataArray == null || dataArray.length == 0) {
                    return;
                }
                List<Object> ids = AutoReserve.this.getIds(dataArray);
                DynamicObject record = (DynamicObject)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "buildReleaseOpRecord", new Object[]{billName, JSON.toJSONString(ids), "UNAUTORE"});
                if (record != null) {
                    long recordId = record.getLong("id");
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "unAutoReserve", new Object[]{recordId, billName, ids, null});
                }

            }
        });
        if (cusParams.isEmpty()) {
            this.result = (OperationResult)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "dealAuToReserve", new Object[]{billName, dataArray, this.isFromListForm, e.getOperationKey()});
        }else{
            this.result = (OperationResult)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService", "dealAuToReserve", new Object[]{billName, dataArray, this.isFromListForm, e.getOperationKey(),cusParams});
        }
    }

    /**
     * Collects each entity's primary key in array order, keeping duplicates.
     */
    private List<Object> getIds(DynamicObject[] datas) {
        List<Object> ids = new ArrayList<>(datas.length);
        DynamicObject[] array = datas;
        int length = datas.length;

        for(int index = 0; index < length; ++index) {
            DynamicObject data = array[index];
            ids.add(data.getPkValue());
        }

        return ids;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (this.result != null && !StringUtils.isBlank(this.result.getMessage())) {
            Map<String, String> customData = this.result.getCustomData();
            if (customData != null && !customData.isEmpty()) {
                this.getOperationResult().getCustomData().putAll(customData);
            }

            OperationResult op = this.getOperationResult();
            // With exactly one successful bill and no error or validation entries, the service
            // message becomes the shown operation message. Otherwise, for example with two
            // successful bills, it is appended as an Info-level error entry.
            if (op.getSuccessPkIds().size() == 1 && op.getAllErrorOrValidateInfo().isEmpty()) {
                op.setMessage(this.result.getMessage());
                op.setShowMessage(true);
            } else {
                ReserveValidateResult reserveValidateResult = new ReserveValidateResult();
                ReserveOperateErrorInfo errInfo = new ReserveOperateErrorInfo();
                errInfo.setLevel(ErrorLevel.Info);
                errInfo.setMessage(this.result.getMessage());
                reserveValidateResult.addErrorInfo(errInfo);
                op.getAllErrorInfo().add(errInfo);
            }

        }
    }
}
