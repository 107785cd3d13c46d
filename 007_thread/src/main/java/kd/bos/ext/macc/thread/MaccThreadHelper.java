/*
 * Builds one shared thread pool for all cost accounting task types when the class is first loaded.
 * Callers then run a Runnable or Callable under a chosen category. The shorter overloads pass null
 * for the request and operation contexts and chain down to the four-argument forms. Only those
 * forms call the executor, keyed by the category's name.
 */
package kd.bos.ext.macc.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;

public class MaccThreadHelper {

    /**
     * A single instance is created once in the static block and shared by every caller.
     */
    private static final ThreadExecutorService THREAD_EXECUTOR;

    static {
        ThreadPoolStrategy threadPoolStrategy = ThreadPoolStrategyFactory.create();
        // These are pool-wide limits. The per-type thread numbers declared in MaccTaskType add up
        // to 168, which is within the maximum of 200 set here.
        threadPoolStrategy.setMaxThreadNum(200);
        threadPoolStrategy.setMinThreadNum(50);
        threadPoolStrategy.setOverflowThreadNum(20);
        threadPoolStrategy.setThreadIdeMinutes(1L);

        // Registration must finish before the pool is created, so that every constant's name
        // resolves when work is submitted.
        for (MaccTaskType taskType : MaccTaskType.values()) {
            threadPoolStrategy.register(taskType.build());
        }
        THREAD_EXECUTOR = ThreadPoolFactory.create("macc", "macc-threadpool", threadPoolStrategy);
    }

    public static ThreadExecutorService getThreadExecutor() {
        return THREAD_EXECUTOR;
    }

    public static void execute(Runnable command, MaccTaskType taskType) {
        execute(command, taskType, null);
    }

    public static void execute(Runnable command, MaccTaskType taskType, RequestContext context) {
        execute(command, taskType, context, null);
    }

    public static void execute(Runnable command, MaccTaskType taskType, RequestContext context, OperationContext oc) {
        THREAD_EXECUTOR.execute(command, taskType.getName(), context, oc);
    }

    public static <T> Future<T> submit(Callable<T> task, MaccTaskType taskType) {
		return submit(task, taskType, null);
	}

    public static <T> Future<T> submit(Callable<T> task, MaccTaskType taskType, RequestContext context) {
        return submit(task, taskType, context, null);
    }


    public static <T> Future<T> submit(Callable<T> task, MaccTaskType taskType, RequestContext context,
        OperationContext oc) {
        // The category is identified only by its name string, which is the same key that build
        // registered.
        return THREAD_EXECUTOR.submit(task, taskType.getName(), context, oc);
    }
}
