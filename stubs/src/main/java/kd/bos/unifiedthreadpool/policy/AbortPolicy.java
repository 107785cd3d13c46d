// Stand-in for the host platform: rejects a task the pool cannot take by throwing.
package kd.bos.unifiedthreadpool.policy;

import kd.bos.unifiedthreadpool.api.RejectedExecutionHandler;
import kd.bos.unifiedthreadpool.exception.RejectedExecutionException;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

public class AbortPolicy implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable run, ThreadPoolExecutor executor) {
        throw new RejectedExecutionException("Task " + run + " rejected from " + executor);
    }
}
