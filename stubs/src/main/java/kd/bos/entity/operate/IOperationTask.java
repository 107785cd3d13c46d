// Stand-in for the host platform: a task the host runs after an operation, with its result.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface IOperationTask {
    void execute(OperationContext context, DynamicObject[] dataEntities, OperationResult operationResult);
}
