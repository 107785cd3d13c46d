// Stand-in for the host platform: the settings a pool is built from (sizes, task types, rejection handler).
package kd.bos.unifiedthreadpool.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.unifiedthreadpool.exception.RejectedExecutionException;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolStrategy {
    int maxThreadNum = 20;
    int minThreadNum = 1;
    int overflowThreadNum;
    long threadIdeMinutes = 1L;
    final List<TaskType> taskTypes = new ArrayList<>();
    RejectedExecutionHandler rejectedExecutionHandler = (run, executor) -> {
        throw new RejectedExecutionException("Task " + run + " rejected from " + executor);
    };

    public ThreadPoolStrategy setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
        return this;
    }

    public ThreadPoolStrategy setMinThreadNum(int minThreadNum) {
        this.minThreadNum = minThreadNum;
        return this;
    }

    public ThreadPoolStrategy setOverflowThreadNum(int overflowThreadNum) {
        this.overflowThreadNum = overflowThreadNum;
        return this;
    }

    public ThreadPoolStrategy setThreadIdeMinutes(long threadIdeMinutes) {
        this.threadIdeMinutes = threadIdeMinutes;
        return this;
    }

    public void register(TaskType taskType) {
        taskTypes.add(taskType);
    }

    public void register(List<TaskType> types) {
        taskTypes.addAll(types);
    }

    public void setRejectedExecutionHandler(RejectedExecutionHandler handler) {
        this.rejectedExecutionHandler = handler;
    }

    public List<TaskType> getTaskTypes() {
        return taskTypes;
    }

    public RejectedExecutionHandler getRejectedExecutionHandler() {
        return rejectedExecutionHandler;
    }
}
