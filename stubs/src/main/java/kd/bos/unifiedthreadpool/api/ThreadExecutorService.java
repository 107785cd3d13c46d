// Stand-in for the host platform: a pool that runs work under a registered task type's name.
package kd.bos.unifiedthreadpool.api;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public interface ThreadExecutorService {
    void execute(Runnable command, String taskTypeName, RequestContext context, OperationContext oc);

    <T> Future<T> submit(Callable<T> task, String taskTypeName, RequestContext context, OperationContext oc);

    void addTaskType(TaskType taskType);

    TaskType getTaskType(String name);
}
