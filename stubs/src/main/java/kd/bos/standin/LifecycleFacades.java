// Stand-in for the host platform: calls the scenario's entity-lifecycle facades before a draft, submit or delete, with the operation service as owner.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Submit;

/** "facades": [class of an IEntityLifecycleFacade, ...]. */
public final class LifecycleFacades {
    private LifecycleFacades() {
    }

    public static void beforeExecuteOperate(String operationType, DynamicObject[] dataEntities) {
        Object owner = "draft".equals(operationType) ? new Draft()
                : "submit".equals(operationType) ? new Submit()
                : "delete".equals(operationType) ? new Delete() : null;
        JSONArray facades = Scenario.current().getJSONArray("facades");
        if (owner == null || facades == null) {
            return;
        }
        for (int i = 0; i < facades.size(); i++) {
            IEntityLifecycleFacade facade;
            try {
                facade = (IEntityLifecycleFacade) Class.forName(facades.getString(i)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + facades.getString(i), e);
            }
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("owner", owner);
            parameters.put("objs", dataEntities);
            facade.beforeExecuteOperate(parameters);
        }
    }
}
