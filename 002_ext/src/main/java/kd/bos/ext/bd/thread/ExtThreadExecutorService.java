/*
 * Contract for handing a task and its request and operation contexts to the custom pool, applying
 * the given rejection policy when the pool refuses it. ExtDefaultExecutor is the implementation
 * that every policy returns.
 */
package kd.bos.ext.bd.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public interface ExtThreadExecutorService {

    /**
     * 提交任务
     */
    void execute(Runnable runnable, IExtUnifiedTaskType taskType, RequestContext requestContext, OperationContext operationContext, ExtRejectedPolicy policy);

    /**
     * 提交任务
     */
    <T> Future<T> submit(Callable<T> callable, IExtUnifiedTaskType taskType, RequestContext requestContext, OperationContext operationContext, ExtRejectedPolicy policy);

}
