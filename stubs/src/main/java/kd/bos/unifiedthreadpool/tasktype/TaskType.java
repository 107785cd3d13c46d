// Stand-in for the host platform: a named task type with its thread cap and queue size.
package kd.bos.unifiedthreadpool.tasktype;

public class TaskType {
    private final String name;
    private final Priority priority;
    private final ThreadLimitedModel threadLimitedModel;
    private final int threadLimitedValue;
    private final int taskQueueMaxSize;

    /** A type with no thread cap and no queue limit of its own. */
    public TaskType(String name, Priority priority) {
        this(name, priority, null, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public TaskType(String name, Priority priority, ThreadLimitedModel threadLimitedModel, int threadLimitedValue,
            int taskQueueMaxSize) {
        this.name = name;
        this.priority = priority;
        this.threadLimitedModel = threadLimitedModel;
        this.threadLimitedValue = threadLimitedValue;
        this.taskQueueMaxSize = taskQueueMaxSize;
    }

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getThreadLimitedValue() {
        return threadLimitedValue;
    }

    public int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }

    @Override
    public String toString() {
        return name + "(" + priority + ", " + threadLimitedModel + " " + threadLimitedValue + ", queue "
                + taskQueueMaxSize + ")";
    }
}
