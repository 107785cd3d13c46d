package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.exception.RejectedExecutionException;

/**
 * The finance thread pool: every TaskType is registered with its limits, and work runs under the type's name.
 */
public class FiThreadHelper {

    private static final ThreadExecutorService THREAD_EXECUTOR;

    static {
        ThreadPoolStrategy threadPoolStrategy = ThreadPoolStrategyFactory.create();
        for (TaskType taskType : TaskType.values()) {
            threadPoolStrategy.register(taskType.build());
        }
        THREAD_EXECUTOR = ThreadPoolFactory.create("fi", "fi-threadpool", threadPoolStrategy);
    }

    /** A BLOCKED type makes the submitter wait until its pool takes the task; a DEFAULT type keeps the pool's refusal. */
    public static void execute(Runnable command, TaskType taskType) {
        while (true) {
            try {
                THREAD_EXECUTOR.execute(command, taskType.getName(), RequestContext.get(), null);
                return;
            } catch (RejectedExecutionException e) {
                if (taskType.getExtStrategy() != ExtThreadStrategy.BLOCKED) {
                    throw e;
                }
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
            }
        }
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType taskType) {
        FutureTask<T> future = new FutureTask<>(task);
        execute(future, taskType);
        return future;
    }
}
