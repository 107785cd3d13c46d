/*
 * Selects how a rejected task is handled. Every constant returns the same ExtDefaultExecutor.
 */
package kd.bos.ext.bd.thread;

public enum ExtRejectedPolicy {

	// 丢弃任务，并抛出异常
	AbortPolicy,

	// 由调用线程执行任务
	CallerRunsPolicy,

	// 从线程池中移除该任务后重新提交
	DiscardOldestPolicy,

	// 不执行任务，也不会抛异常
	DiscardPolicy;

	ExtThreadExecutorService getExecuteService() {
		return ExtDefaultExecutor.INSTANCE;
	}

}
