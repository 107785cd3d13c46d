// Stand-in for the host platform: an operation plug-in as the host drives it (context, option, the operation's events).
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public interface IOperationServicePlugIn {
    default void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
    }

    default void setOperateProgress(OperateProgress operateProgress) {
    }

    default void initializeOperationResult(OperationResult result) {
    }

    OperateOption getOption();

    void onPreparePropertys(PreparePropertysEventArgs e);

    void onAddValidators(AddValidatorsEventArgs e);

    void beforeExecuteOperationTransaction(BeforeOperationArgs e);

    void beginOperationTransaction(BeginOperationTransactionArgs e);

    void endOperationTransaction(EndOperationTransactionArgs e);

    void rollbackOperation(RollbackOperationArgs e);

    void afterExecuteOperationTransaction(AfterOperationArgs e);
}
