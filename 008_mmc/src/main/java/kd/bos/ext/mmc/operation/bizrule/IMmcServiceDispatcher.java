/*
 * Declares the receiver to which an operation plug-in forwards its events, with one method per
 * event. The events run from preparing properties and adding validators, through the transaction
 * steps and rollback, to after the operation.
 */
package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * 服务分发：操作插件把其操作事件转给本对象
 */
public interface IMmcServiceDispatcher {

    void onPreparePropertys(PreparePropertysEventArgs e);

    void onAddValidators(AddValidatorsEventArgs e);

    void beforeExecuteOperationTransaction(BeforeOperationArgs e);

    void beginOperationTransaction(BeginOperationTransactionArgs e);

    void endOperationTransaction(EndOperationTransactionArgs e);

    void rollbackOperation(RollbackOperationArgs e);

    void afterExecuteOperationTransaction(AfterOperationArgs e);
}
