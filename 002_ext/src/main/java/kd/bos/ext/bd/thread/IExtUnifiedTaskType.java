package kd.bos.ext.bd.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * get() reads these values only when the name is not yet registered. Later changes to what they
 * return do not alter the registered type.
 */
public interface IExtUnifiedTaskType {

	/**
	 * 自定义任务类型key值（全局唯一）
	 *
	 * @return 不可重复的字符串
	 */
	String getName();

	/**
	 * 任务的优先级 默认为五级
	 *
	 */
	default Priority getPriority() {
		return Priority.FIVE;
	}

	/**
	 * 定义任务类型 使用线程池中的线程数量还是线程的百分比
	 *
	 * 默认数量
	 * @return 枚举ThreadLimitedModel
	 */
	default ThreadLimitedModel getThreadLimitedModel() {
		return ThreadLimitedModel.NUMBER;
	}

	/**
	 * 线程数量/百分比
	 *
	 * 默认2
	 *
	 * @return 最大数量
	 */
	default int getThreadLimitedValue() {
		return 2;
	}

	/**
	 * 任务队列最大值 线程数不足时，超过队列长度任务将会被拒绝执行
	 *
	 * 默认1000
	 *
	 * @return 队列最大值
	 */
	default int getTaskQueueMaxSize() {
		return 1000;
	}
}
