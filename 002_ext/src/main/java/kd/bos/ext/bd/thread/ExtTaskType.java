/*
 * Declares the task types the custom pool registers when it is built. build() turns each constant
 * into a TaskType limited by a number of threads.
 */
package kd.bos.ext.bd.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * 自定义线程池的任务类型
 */
public enum ExtTaskType{

	/**
	 * By constructor order, 2 is taskQueueMaxSize and 1000 is maxThreadNum.
	 */
	EXT_CUS_COMMON("ext_cus_common", Priority.FIVE, 2, 1000);

	private final String name;
	private final Priority priority;
	private final int taskQueueMaxSize;
	private final int maxThreadNum;

	ExtTaskType(String name, Priority priority, int taskQueueMaxSize, int maxThreadNum) {
		this.name = name;
		this.priority = priority;
		this.taskQueueMaxSize = taskQueueMaxSize;
		this.maxThreadNum = maxThreadNum;
	}

	public String getName() {
		return name;
	}

	Priority getPriority() {
		return priority;
	}

	int getTaskQueueMaxSize() {
		return taskQueueMaxSize;
	}

	int getMaxThreadNum() {
		return maxThreadNum;
	}


	TaskType build() {
		// TaskType takes the thread limit before the queue size, the same order that
		// ExtThreadService.get uses.
		return new TaskType(this.getName(), this.getPriority(), ThreadLimitedModel.NUMBER, this.getMaxThreadNum(),
				this.getTaskQueueMaxSize());
	}
}
