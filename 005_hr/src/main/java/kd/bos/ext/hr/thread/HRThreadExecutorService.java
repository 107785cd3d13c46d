/*
 * Routes HR background work through one shared unified thread pool named "hr". The pool is built
 * once when the class loads. Before handing off a task, each execute or submit call makes sure the
 * caller's task type is registered on that pool, creating it from the IHRUnifiedTaskType settings
 * on first use. The task then goes to the pool under that type's name, together with the given
 * request and operation contexts. All callers share the single SERVICE instance and the task types
 * registered on it.
 */
package kd.bos.ext.hr.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.policy.AbortPolicy;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

/**
 * 人力云线程池统一入口
 */
public class HRThreadExecutorService {

    /**
     * Created once at class load, so the strategy method it calls runs before SERVICE exists and
     * must not refer to it.
     */
    private static final ThreadExecutorService SERVICE = ThreadPoolFactory.create("hr"
            , "hr-threadpool", getDefaultThreadPoolStrategy());

    private static ThreadPoolStrategy getDefaultThreadPoolStrategy() {
        ThreadPoolStrategy strategy = ThreadPoolStrategyFactory.create();
        // Sizing is 20 minimum threads, 150 maximum and 20 overflow threads, with
        // setThreadIdeMinutes set to 1.
        strategy.setMinThreadNum(20)
                .setMaxThreadNum(150)
                .setOverflowThreadNum(20)
                .setThreadIdeMinutes(1L);

        // Rejected tasks go to an AbortPolicy handler; the built-in "hr.commontask" type is
        // registered next at priority five.
        strategy.setRejectedExecutionHandler(new AbortPolicy());
        strategy.register(new TaskType("hr.commontask",Priority.FIVE));
        return strategy;
    }

    /**
     * 动态获取线程池
     */
    private static ThreadExecutorService get(IHRUnifiedTaskType taskTypeEnum){
        // Double-checked registration: the unlocked lookup keeps the common path lock-free, and
        // the second lookup under the lock stops two threads that both missed from adding the same
        // type twice. The lock is the task type object itself, so the guard only covers callers
        // passing the same instance.
        TaskType taskType = getTaskType(taskTypeEnum);
        if(taskType == null){
            synchronized (taskTypeEnum) {
                taskType = getTaskType(taskTypeEnum);
                if(taskType == null){
                    // Name, priority, limit model, limit value and queue size all come from the
                    // caller's task type; the name is the key that execute and submit pass to the
                    // pool afterwards.
                    taskType = new TaskType(taskTypeEnum.getName()
                            , taskTypeEnum.getPriority()
                            , taskTypeEnum.getThreadLimitedModel()
                            , Integer.valueOf(taskTypeEnum.getThreadLimitedValue())
                            , taskTypeEnum.getTaskQueueMaxSize());
                    SERVICE.addTaskType(taskType);
                }
            }
        }
        return SERVICE;
    }

    /**
     * 获取任务类型
     */
    private static TaskType getTaskType(IHRUnifiedTaskType taskTypeEnum){
        TaskType taskType = null;
        try {
            // A NullPointerException from the lookup is swallowed and read as "not registered", so
            // get goes on to register the type.
            taskType = SERVICE.getTaskType(taskTypeEnum.getName());
        }catch (NullPointerException e){
            //不处理
        }
        return taskType;
    }

    /**
     * Registers the type if needed, then runs the task without a result, passing both contexts
     * through to the pool.
     */
    public static void execute(Runnable runnable, IHRUnifiedTaskType taskTypeEnum, RequestContext requestContext, OperationContext operationContext){
        get(taskTypeEnum).execute(runnable,taskTypeEnum.getName(),requestContext,operationContext);
    }

    /**
     * Same path as execute, but returns the pool's Future for the callable's result.
     */
    public static <T> Future<T> submit(Callable<T> callable, IHRUnifiedTaskType taskTypeEnum, RequestContext requestContext, OperationContext operationContext){
        return  get(taskTypeEnum).submit(callable,taskTypeEnum.getName(),requestContext,operationContext);
    }

}
