/*
 * Business rule that asks the ap ExecControlService for in-process control errors on bills and
 * their entries, and aborts the operation by throwing KDBizException when any are returned.
 * Operations of type delete, and operations keyed cancelpay or cancelrec, are checked when the
 * transaction begins. Every other operation is checked when the transaction ends, because the two
 * conditions are complements. Both hooks go through invokeApBizService with the operation type and
 * the data entities.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ArApExecControlOpAction extends AbstractOpBizRuleAction {
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Without operation metadata, neither hook calls the service.
        if (operateMeta != null) {
            Object opName = operateMeta.get("type");
            Object opKey = operateMeta.get("key");
            // 删除、取消付款、取消收款在事务开始时校验
            if ("delete".equals(opName) || "cancelpay".equals(opKey)
                    || "cancelrec".equals(opKey)) {
                invokeApBizService(opName, e.getDataEntities());
            }
        }
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (operateMeta != null) {
            Object opName = operateMeta.get("type");
            Object opKey = operateMeta.get("key");
            // 其余操作在事务结束时校验
            if (!"delete".equals(opName) && !"cancelpay".equals(opKey)
                    && !"cancelrec".equals(opKey)) {
                invokeApBizService(opName, e.getDataEntities());
            }
        }
    }

    /**
     * 调用应付服务类进行校验
     * @param opName 操作类型
     * @param dataEntities 单据数据
     */
    private void invokeApBizService(Object opName, DynamicObject[] dataEntities) {
        // For operations of type donothing, the service is given the operation key instead of the
        // type.
        if ("donothing".equals(opName)) {
            opName = operateMeta.get("key");
        }
        Set<Long> billIds = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        // The entity name comes from the first entity, so all entities are taken to share one
        // type. An empty array would throw ArrayIndexOutOfBoundsException here.
        String entityName = dataEntities[0].getDataEntityType().getName();
        Map<Long, String> errorMessageMap = (Map<Long, String>)DispatchServiceHelper.invokeBizService("fi",
                "ap", "ExecControlService", "getExecControlInfo", new Object[]{entityName, opName, billIds});

        // A null or empty map means there are no errors, and the operation continues.
        if (errorMessageMap == null || errorMessageMap.isEmpty()) {
            return;
        }
        StringBuilder errorBuilder = new StringBuilder();
        for (DynamicObject billInfo : dataEntities) {
            String errorMsg = errorMessageMap.get(billInfo.getLong("id"));
            if (StringUtils.isNotEmpty(errorMsg)) {
                // A message keyed by a bill id throws at once, prefixed with that bill's number.
                // Later bills and entries are then not examined.
                throw new KDBizException(String.format("%1$s:%2$s", billInfo.getString("billno"), errorMsg));
            }
            DynamicObjectCollection entryCol = billInfo.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : entryCol) {
                String msg = errorMessageMap.get(entryInfo.getLong("id"));
                if (StringUtils.isNotEmpty(msg)) {
                    // Messages keyed by entry ids share the same map. They are gathered across all
                    // bills, one per line.
                    errorBuilder.append(msg).append("\n");
                }
            }
        }
        // All gathered entry messages are thrown together as one localized error after the loop.
        if (errorBuilder.length() > 0) {
            throw new KDBizException(ResManager.loadKDString("【事中监控】\n%s", "ArApExecControlOpAction_0",
                    "bos-ext-fi", new Object[] {errorBuilder}));
        }
    }
}
