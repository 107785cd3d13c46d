/*
 * Sends a task to the shared pool from ExtThreadService.get. When the pool's rejection handler
 * throws ExtRejectedException, it applies the caller's ExtRejectedPolicy instead. execute and
 * submit take the same path, except that submit must hand back a Future.
 */
package kd.bos.ext.bd.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.exception.RejectedExecutionException;

public class ExtDefaultExecutor implements ExtThreadExecutorService {

    /**
     * ExtRejectedPolicy.getExecuteService returns this instance for every constant.
     */
    final static ExtDefaultExecutor INSTANCE = new ExtDefaultExecutor();

    @Override
    public void execute(
        Runnable runnable, IExtUnifiedTaskType taskType, RequestContext requestContext, OperationContext operationContext, ExtRejectedPolicy policy) {
        try {
            // The task type's name selects its registered queue. A null operation context stays
            // null; otherwise operationContext.copy() is what gets sent.
            ExtThreadService.get(taskType)
                .execute(runnable, taskType.getName(), requestContext,
                    operationContext == null ? null : operationContext.copy());
        } catch (ExtRejectedException exc) {
            // Reached only after a rejection. ExtThreadService replaces a null policy with
            // CallerRunsPolicy before calling here.
            switch (policy) {
                case AbortPolicy:
                    throw new RejectedExecutionException(
                        "Task " + exc.run.toString() + " rejected from " + exc.executor.toString());
                case DiscardOldestPolicy:
                    // While the pool is running, the rejected runnable is removed with pollTask
                    // and given to execute again. After shutdown it is dropped without error.
                    if (!exc.executor.isShutdown()) {
                        exc.executor.pollTask(exc.run);
                        exc.executor.execute(exc.run);
                    }
                    break;
                case CallerRunsPolicy:
                    // The calling thread runs the task and blocks until it ends, and any exception
                    // reaches the caller.
                    runnable.run();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public <T> Future<T> submit(
        Callable<T> callable, IExtUnifiedTaskType taskType, RequestContext requestContext, OperationContext operationContext, ExtRejectedPolicy policy) {
        try {
            return ExtThreadService.get(taskType)
                .submit(callable, taskType.getName(), requestContext,
                    operationContext == null ? null : operationContext.copy());
        } catch (ExtRejectedException exc) {
            switch (policy) {
                case AbortPolicy:
                    throw new RejectedExecutionException(
                        "Task " + exc.run.toString() + " rejected from " + exc.executor.toString());
                case DiscardOldestPolicy:
                    if (!exc.executor.isShutdown()) {
                        exc.executor.pollTask(exc.run);
                        exc.executor.execute(exc.run);
                    }
                    break;
                case CallerRunsPolicy:
                    // The callable runs synchronously. The FutureTask keeps its result or
                    // exception, so the returned Future is already done.
                    FutureTask<T> futureTask = new FutureTask<>(callable);
                    futureTask.run();
                    return futureTask;
                default:
                    break;
            }
        }
        // Reached after a rejection under DiscardOldestPolicy or DiscardPolicy, so the caller gets
        // null instead of a Future.
        return null;
    }
}
