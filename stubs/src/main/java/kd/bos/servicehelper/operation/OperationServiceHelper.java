// Stand-in for the host platform: runs an operation as the host does (the registered service: plug-ins, validators, the operation's work, in order).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.standin.Journal;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        Journal.add("operation", entityNumber + "." + operationKey + " on " + ids.length + " entities");
        return run(EntityOperateService.create(entityNumber, operationKey, option), s -> s.excute(ids));
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        Journal.add("operation", entityNumber + "." + operationKey + " on " + dataEntities.length + " entities");
        return run(EntityOperateService.create(entityNumber, operationKey, option), s -> s.execute(dataEntities));
    }

    private interface Run {
        OperationResult on(EntityOperateService service) throws Exception;
    }

    private static OperationResult run(EntityOperateService service, Run run) {
        try {
            return run.on(service);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
