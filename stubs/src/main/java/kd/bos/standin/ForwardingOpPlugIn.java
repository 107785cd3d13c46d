// Stand-in for the host platform: another app's operation plug-in that builds a helper of the project (its rule parameter names the class) and forwards its events to it.
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/** The helper is made with (operateMeta, billEntityType, OperateProgress, option) on the first event. */
public class ForwardingOpPlugIn extends AbstractOpBizRuleAction {
    private Object target;

    private void forward(String event, Object args) {
        try {
            if (target == null) {
                target = Class.forName(getBizRule().getParameter())
                        .getConstructor(Map.class, MainEntityType.class, OperateProgress.class, OperateOption.class)
                        .newInstance(operateMeta, billEntityType, new OperateProgress(), getOption());
            }
            Journal.add("forward", event + " to " + target.getClass().getSimpleName());
            target.getClass().getMethod(event, args.getClass()).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        forward("onPreparePropertys", e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        forward("onAddValidators", e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        forward("beforeExecuteOperationTransaction", e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        forward("beginOperationTransaction", e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        forward("endOperationTransaction", e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        forward("rollbackOperation", e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        forward("afterExecuteOperationTransaction", e);
        Journal.add("forward", "option after the operation " + new java.util.TreeMap<>(getOption().getVariables()));
    }
}
