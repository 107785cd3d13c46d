package kd.bos.ext.hr.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * 人力云线程池任务类型自定义接口定义
 */
public interface IHRUnifiedTaskType {

    /**
     * 任务类型名称
     */
    String getName();

    /**
     * 优先级
     */
    Priority getPriority();

    /**
     * 模式
     */
    ThreadLimitedModel getThreadLimitedModel();

    /**
     * 阈值
     */
    int getThreadLimitedValue();

    /**
     * 任务队列允许大小
     */
    int getTaskQueueMaxSize();

}
