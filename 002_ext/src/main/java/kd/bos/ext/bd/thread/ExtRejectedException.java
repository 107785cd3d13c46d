/*
 * Carries the refusing executor and the rejected runnable from the pool's rejection handler to
 * ExtDefaultExecutor, which applies the policy.
 */
package kd.bos.ext.bd.thread;

import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

class ExtRejectedException extends RuntimeException {

    final ThreadPoolExecutor executor;
    final Runnable run;

    public ExtRejectedException(ThreadPoolExecutor executor, Runnable run) {
        this.executor = executor;
        this.run = run;
    }
}
