// Stand-in for the host platform: the thread-pool strategy's limits.
package kd.bos.unifiedthreadpool.impl;

public class ThreadPoolStrategyImpl {
    /** The largest queue a task type may ask for. */
    public static final int THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = 10000;
}
