/*
 * Static entry point to one shared custom thread pool, built at class load with every ExtTaskType
 * already registered. The public execute and submit overloads fill missing arguments with null and
 * turn a null policy into CallerRunsPolicy. They then go through policy.getExecuteService() to
 * ExtDefaultExecutor. That executor calls back get(), which registers any other task type on first
 * use, and it catches the ExtRejectedException thrown by the pool's rejection handler to apply the
 * policy.
 */
package kd.bos.ext.bd.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

/**
 * 自定义线程池执行服务
 */
public class ExtThreadService {

	/**
	 * Built once during class initialization from the strategy below, so the ExtTaskType types
	 * exist before any call.
	 */
	private final static ThreadExecutorService THREAD_POOL = ThreadPoolFactory.create("cus",
			"xinghan-cus-threadpool", ExtThreadService.getDefaultThreadPoolStrategy());

	/**
	 * Per the code's own comments, the pool has 10 core threads, at most 50 threads, and 20
	 * overflow threads that are kept for 1 idle minute.
	 */
	private static ThreadPoolStrategy getDefaultThreadPoolStrategy() {
		ThreadPoolStrategy strategy = ThreadPoolStrategyFactory.create();
		ExtTaskType[] scmcTypes = ExtTaskType.values();
		List<TaskType> taskTypes = new ArrayList<>(scmcTypes.length);
		for (ExtTaskType scmcType : scmcTypes) {
			taskTypes.add(scmcType.build());
		}
		strategy.register(taskTypes);
		// 最大线程数
		strategy.setMaxThreadNum(50);
		// 核心线程数
		strategy.setMinThreadNum(10);
		// 溢出线程数
		strategy.setOverflowThreadNum(20);
		// 溢出线程空闲线程存活的分钟数
		strategy.setThreadIdeMinutes(1L);
		// The handler throws instead of handling the task. This leaves the choice to the policy
		// picked per call, which ExtDefaultExecutor applies using the exception's executor and
		// runnable.
		strategy.setRejectedExecutionHandler((run, executor) -> {
			throw new ExtRejectedException(executor, run);
		});
		return strategy;
	}

	/**
	 * Uses double-checked registration. An unlocked lookup comes first, then a second lookup while
	 * holding the task type object's monitor, so threads racing on the same object add it only
	 * once.
	 */
	protected static ThreadExecutorService get(IExtUnifiedTaskType taskTypeEnum) {
		TaskType taskType = getTaskType(taskTypeEnum);
		if (taskType == null) {
			synchronized (taskTypeEnum) {
				taskType = getTaskType(taskTypeEnum);
				if (taskType == null) {
					taskType = new TaskType(taskTypeEnum.getName(), taskTypeEnum.getPriority(),
							taskTypeEnum.getThreadLimitedModel(), taskTypeEnum.getThreadLimitedValue(),
							taskTypeEnum.getTaskQueueMaxSize());
					ExtThreadService.THREAD_POOL.addTaskType(taskType);
				}
			}
		}
		return ExtThreadService.THREAD_POOL;
	}

	/**
	 * A NullPointerException from the lookup is treated as not registered and yields null, which
	 * makes get register the type.
	 */
	private static TaskType getTaskType(IExtUnifiedTaskType taskTypeEnum) {
		TaskType taskType = null;
		try {
			taskType = ExtThreadService.THREAD_POOL.getTaskType(taskTypeEnum.getName());
		} catch (NullPointerException e) {
			// 忽略，按未注册处理
		}
		return taskType;
	}

	/**
	 * 提交任务
	 */
	public static void execute(Runnable command, IExtUnifiedTaskType taskType) {
		// Each shorter overload passes null for the arguments it lacks, down to the five-argument
		// form.
		execute(command, taskType, null);
	}

	/**
	 * 提交任务
	 */
	public static void execute(Runnable command, IExtUnifiedTaskType taskType, RequestContext context) {
		execute(command, taskType, context, null);
	}

	/**
	 * 提交任务(指定请求上下文及操作上下文)
	 */
	public static void execute(Runnable command, IExtUnifiedTaskType taskType, RequestContext context, OperationContext oc) {
		execute(command, taskType, context, oc, null);
	}

	/**
	 * 提交任务(指定上下文及拒绝策略，默认CallerRunsPolicy)
	 */
	public static void execute(Runnable command, IExtUnifiedTaskType taskType, RequestContext context, OperationContext oc, ExtRejectedPolicy policy) {
		// A null policy becomes CallerRunsPolicy, so a rejected task then runs on the calling
		// thread.
		policy = policy == null ? ExtRejectedPolicy.CallerRunsPolicy : policy;
		ExtThreadExecutorService executeService = policy.getExecuteService();
		executeService.execute(command, taskType, context, oc, policy);
	}

	/**
	 * 通过子线程执行带返回值的任务
	 */
	public static <T> Future<T> submit(Callable<T> task, IExtUnifiedTaskType taskType) {
		return submit(task, taskType, null, null);
	}

	/**
	 * 通过子线程执行带返回值的任务
	 */
	public static <T> Future<T> submit(Callable<T> task, IExtUnifiedTaskType taskType, RequestContext context) {
		return submit(task, taskType, context, null);
	}

	/**
	 * 提交任务(指定请求上下文及操作上下文)
	 */
	public static <T> Future<T> submit(Callable<T> task, IExtUnifiedTaskType taskType, RequestContext context, OperationContext oc) {
		return submit(task, taskType, context, oc, null);
	}

	/**
	 * 提交任务(指定上下文及拒绝策略，默认CallerRunsPolicy)
	 */
	public static <T> Future<T> submit(Callable<T> task, IExtUnifiedTaskType taskType, RequestContext context, OperationContext oc, ExtRejectedPolicy policy) {
		policy = policy == null ? ExtRejectedPolicy.CallerRunsPolicy : policy;
		ExtThreadExecutorService executeService = policy.getExecuteService();
		return executeService.submit(task, taskType, context, oc, policy);
	}
}
