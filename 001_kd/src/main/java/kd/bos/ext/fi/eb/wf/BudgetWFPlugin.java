/*
 * Base workflow plugin for budget nodes: the engine's validate call is routed to validateBalance,
 * which subclasses override to call a budget control service, and getOperation names the node's
 * operation key. setBillValue lets subclasses copy a returned field map onto the bill. Here
 * validateBalance always passes and the operation is a default key.
 */
package kd.bos.ext.fi.eb.wf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * <p>Title:预算相关的工作流节点基类</p>
 */
public class BudgetWFPlugin implements IWorkflowPlugin {
    @Override
    public boolean validate(DynamicObject billInfo, Map<String, Object> map) {
        // The map argument is ignored; the result rests only on the bill.
        return this.validateBalance(billInfo);
    }

    /**
     * 预算余额校验，根据具体工作流节点不同而不同
     *
     * @param billInfo 单据
     * @return boolean
     */
    public boolean validateBalance(DynamicObject billInfo) {
        return true;
    }


    /**
     * 返回工作流节点对应的操作标识
     *
     * @return java.lang.String
     */
    public String getOperation() {
        return "defaultOperation";
    }

    /**
     * 设置单据的值，仅设置单据上存在的字段
     *
     * @param warningMap 字段标识与值
     * @param bill 单据
     */
    protected void setBillValue(Map<String, Object> warningMap, DynamicObject bill) {
        if (warningMap == null || warningMap.isEmpty()) {
            return;
        }

        if (bill == null) {
            return;
        }

        // An entry is skipped if its key or value is null or the bill's entity type has no
        // property for the key, so {amount=5, nofield=1, memo=null} sets only amount, and only if
        // the bill has it.
        for (Map.Entry<String, Object> entry : warningMap.entrySet()) {
            String fieldKey = entry.getKey();
            Object value = entry.getValue();
            if (fieldKey == null || value == null) {
                continue;
            }
            DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
            if (!properties.containsKey(fieldKey) || value == null) {
                continue;
            }
            bill.set(fieldKey, value);

        }
    }

}
