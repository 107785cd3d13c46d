/*
 * Task types registered with the shared SCMC thread pool. Each constant wraps a TaskType whose
 * name is the key SCMCThread passes with every submitted task. All use the NUMBER thread-limit
 * model with the same two numeric limits; SCMC_TRACKLOG alone has priority THREE instead of FIVE.
 */
package kd.bos.ext.scmc.threadpool;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

public enum SCMCTaskType {
	SCMC_COMMON(new TaskType("scmc_common", Priority.FIVE, ThreadLimitedModel.NUMBER, 8, 100)),
	SCMC_WRITEOFF(new TaskType("scmc_writeoff", Priority.FIVE, ThreadLimitedModel.NUMBER, 8, 100)),
	SCMC_INSPECTION(new TaskType("scmc_inspection", Priority.FIVE, ThreadLimitedModel.NUMBER, 8, 100)),

	SCMC_QUOTATION(new TaskType("scmc_quotation", Priority.FIVE, ThreadLimitedModel.NUMBER, 8, 100)),
	SCMC_TRACKLOG(new TaskType("scmc_tracklog", Priority.THREE, ThreadLimitedModel.NUMBER, 8, 100));

	private TaskType taskType;
	private String name;

	TaskType getTaskType() {
		return taskType;
	}

	private SCMCTaskType(TaskType taskType) {
		this.taskType = taskType;
		// The name is copied once at construction, so getName never goes through the TaskType.
		this.name = taskType.getName();
	}

	/**
	 * 获取任务类型名称
	 * @return 任务类型名称
	 */
	public String getName() {
		return name;
	}
}
