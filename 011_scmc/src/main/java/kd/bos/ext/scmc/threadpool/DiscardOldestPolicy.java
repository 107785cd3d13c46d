/*
 * Rejection policy that calls pollTask and then resubmits the rejected runnable to the same
 * executor.
 */
package kd.bos.ext.scmc.threadpool;

/**
 * DiscardOldest: 丢弃最老的一个请求，再次尝试处理任务
 *
 */
class DiscardOldestPolicy implements SCMCRejectedPolicy {

    public void executeRejected(Runnable task, SCMCRejectedException exc) {
    		// Uses the runnable stored in the exception, not the task argument. Once the executor
    		// is shut down, the task is dropped silently.
    		if (!exc.executor.isShutdown()) {
            exc.executor.pollTask(exc.run);
            exc.executor.execute(exc.run);
        }
    }

}
