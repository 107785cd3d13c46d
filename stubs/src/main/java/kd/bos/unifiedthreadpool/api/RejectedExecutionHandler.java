// Stand-in for the host platform: what a pool does with a task its type's queue cannot take.
package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

public interface RejectedExecutionHandler {
    void rejectedExecution(Runnable run, ThreadPoolExecutor executor);
}
