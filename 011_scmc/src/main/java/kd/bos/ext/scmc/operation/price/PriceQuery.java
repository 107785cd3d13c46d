/*
 * At the end of the operation transaction, passes the ids of every processed bill, the entity
 * name, the operation key and a model type to the inventory "CalCostService" priceQuery service.
 * In "bill" mode the first bill object is passed as well.
 */
package kd.bos.ext.scmc.operation.price;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 操作结束时调用库存核算服务进行价格查询
 */
public class PriceQuery extends AbstractOpBizRuleAction {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        // The entity name and the from-database flag come from the first entity only, so all
        // entities are taken to be of one type.
        String entityName = dataEntities[0].getDataEntityType().getName();
        Map<String, String> variables = this.getOption().getVariables();
        // Defaults to "list" unless the option variable modeltypeforwf supplies a value.
        String modelType = "list";
        if (variables.containsKey("modeltypeforwf")) {
            modelType = this.getOption().getVariableValue("modeltypeforwf");
        }
        if (entityName != null && operationKey != null && modelType != null) {
            Set<Long> billIds = new HashSet<Long>(16);
            for (DynamicObject dataEntity : dataEntities) {
                billIds.add(dataEntity.getLong("id"));
            }
            Map<String, Object> param = new HashMap<String, Object>(4);
            param.put("billIds", billIds);
            param.put("entityName", entityName);
            param.put("operationKey", operationKey);
            param.put("modelType", modelType);
            DynamicObject bill = dataEntities[0];
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
            param.put("fromDatabase", fromDatabase);
            if ("bill".equals(modelType)) {
                param.put("bill", bill);
            }
            try {
                // Any service failure is rethrown as a business exception carrying only the
                // original message.
                DispatchServiceHelper.invokeBizService("scmc", "im", "CalCostService", "priceQuery", new Object[] {param});
            }
            catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
