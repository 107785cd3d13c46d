/*
 * Unchecked exception carrying the executor and runnable involved in a rejection, so policies can
 * inspect or resubmit the task.
 */
package kd.bos.ext.scmc.threadpool;

import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

class SCMCRejectedException extends RuntimeException {
	final ThreadPoolExecutor executor;
	final Runnable run;
    public SCMCRejectedException(ThreadPoolExecutor executor,Runnable run) {
    		this.executor=executor;
    		this.run=run;
    }
}
