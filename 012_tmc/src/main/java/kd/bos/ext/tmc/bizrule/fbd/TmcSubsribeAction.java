/*
 * After an operation's transaction, hands the operated bills to the fcs subscription service on a
 * separate thread that carries the request context. Each bill becomes a map of operation key, id,
 * entity name and bill number, and the maps are sent as JSON in batches of at most 500.
 */
package kd.bos.ext.tmc.bizrule.fbd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

public class TmcSubsribeAction extends AbstractOpBizRuleAction {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 异步将单据操作消息推至fcs订阅服务，每满500条提交一次
        ThreadPools.executeOnceIncludeRequestContext("TmcSubsribeAction", () -> {
            List<Map<String, Object>> subsribeBeans = new ArrayList<>(e.getDataEntities().length);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("operatekey", e.getOperationKey());
                map.put("billid", dataEntity.getLong("id"));
                map.put("entityname", dataEntity.getDataEntityType().getName());
                // The bill-number property name is read from the entity type, so each data
                // entity's type must be a BillEntityType or this cast throws.
                String billNoProp = ((BillEntityType) dataEntity.getDynamicObjectType()).getBillNo();
                map.put("billno", dataEntity.getString(billNoProp));
                subsribeBeans.add(map);
                // The list is serialized before clear() empties it for the next batch. For
                // example, 1203 bills are sent as 500, 500 and then 203 after the loop.
                if (subsribeBeans.size() == 500) {
                    DispatchServiceHelper.invokeBizService("tmc", "fcs", "tmcSubscribeService", "subscribe",
                            new Object[] {SerializationUtils.toJsonString(subsribeBeans)});
                    subsribeBeans.clear();
                }
            }
            // Sends the remainder. Nothing is sent here when there are no entities or the count is
            // an exact multiple of 500.
            if (subsribeBeans.size() > 0) {
                DispatchServiceHelper.invokeBizService("tmc", "fcs", "tmcSubscribeService", "subscribe",
                        new Object[] {SerializationUtils.toJsonString(subsribeBeans)});
            }
        });

    }
}
