/*
 * Strategies that SCMCThread applies when the shared pool rejects a task. Both default methods
 * throw RejectedExecutionException naming the rejected runnable and the executor. Four shared
 * instances are exposed as constants.
 */
package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public interface SCMCRejectedPolicy {
    default void executeRejected(Runnable task, SCMCRejectedException exc){
    		throw new RejectedExecutionException("Task " + exc.run.toString() +
            " rejected from " +
                    exc.executor.toString());
    }
    /**
     * The message is built from exc.run, the runnable given to the pool's rejection handler, not
     * from the callable.
     */
    default <T> Future<T> submitRejected(Callable<T> task, SCMCRejectedException exc){
		throw new RejectedExecutionException("Task " + exc.run.toString() +
				" rejected from " +
				exc.executor.toString());
	}

    /**
     * AbortPolicy overrides nothing, so ABORT throws from both default methods.
     */
    public final static SCMCRejectedPolicy ABORT=new AbortPolicy();

    public final static SCMCRejectedPolicy CALLER_RUNS=new CallerRunsPolicy();

    public final static SCMCRejectedPolicy DISCARD_OLDEST=new DiscardOldestPolicy();

    public final static SCMCRejectedPolicy DISCARD=new DiscardPolicy();
}
