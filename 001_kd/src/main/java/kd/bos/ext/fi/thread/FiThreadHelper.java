package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;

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

    public static void execute(Runnable command, TaskType taskType) {
        THREAD_EXECUTOR.execute(command, taskType.getName(), RequestContext.get(), null);
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType taskType) {
        return THREAD_EXECUTOR.submit(task, taskType.getName(), RequestContext.get(), null);
    }
}
