/*
 * Rejection policy that runs the rejected task synchronously on the thread that submitted it.
 */
package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * CallerRuns: 新增线程不处理新增的任务，运行在原来线程（相当于同步运行）
 *
 */
class CallerRunsPolicy implements SCMCRejectedPolicy {

    public void executeRejected(Runnable task, SCMCRejectedException exc) {
		task.run();
    }
	@Override
	public <T> Future<T> submitRejected(Callable<T> task, SCMCRejectedException exc) {
		// Running the FutureTask inline returns a future that is already done. An exception from
		// the callable is kept inside it and thrown by get rather than here.
		FutureTask<T> futureTask=new FutureTask<T>(task);
		futureTask.run();
		return futureTask;
	}

}
