// Stand-in for the host platform: the base of operation plug-ins; the pipeline calls its events in the host's order.
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn implements IOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    protected OperateOption operateOption;
    private OperateOption option;
    private OperationResult operationResult;
    private String operationKey;
    private String entityNumber;

    public void initialize(String entityNumber, String operationKey, OperateOption option, OperationResult result) {
        this.entityNumber = entityNumber;
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = result;
        this.billEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        this.operateMeta = new HashMap<>();
        this.operateMeta.put("key", operationKey);
        this.operateOption = option;
    }

    /** The registered type of the operation (save, delete, ...), read by plug-ins from operateMeta. */
    public void setOperateType(String type) {
        operateMeta.put("type", type);
    }

    @Override
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
        this.operateOption = option;
        this.entityNumber = billEntityType == null ? null : billEntityType.getName();
        this.operationKey = operateMeta == null ? null : (String) operateMeta.get("key");
    }

    @Override
    public void initializeOperationResult(OperationResult result) {
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void initialize(kd.bos.entity.plugin.args.InitOperationArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
