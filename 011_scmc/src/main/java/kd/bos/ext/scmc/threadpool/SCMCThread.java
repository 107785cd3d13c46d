/*
 * Builds per-call handles onto one static pool named scmc that serves every SCMCTaskType. Each
 * handle carries a task type, an optional rejection policy, and the request and operation contexts
 * passed with each task. The pool's rejection handler throws SCMCRejectedException, which execute
 * and submit catch to apply the handle's policy. Without a policy, the task runs on the caller
 * thread.
 */
package kd.bos.ext.scmc.threadpool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class SCMCThread {

    private static final Log LOG=LogFactory.getLog(SCMCThread.class);
    private static final ThreadExecutorService POOL;
    static {
        ThreadPoolStrategy tps= ThreadPoolStrategyFactory.create();
        SCMCTaskType scmcs[]=SCMCTaskType.values();
        List<TaskType> taskTypes=new ArrayList<>(scmcs.length);
        // Every enum constant is registered before the pool is created.
        for(SCMCTaskType scmcType:scmcs){
            TaskType taskType=scmcType.getTaskType();
            taskTypes.add(taskType);
        }
        tps.register(taskTypes);
        tps.setMaxThreadNum(150);
        tps.setMinThreadNum(10);
        tps.setOverflowThreadNum(20);
        tps.setThreadIdeMinutes(1L);
        // Throwing instead of handling the rejection here leaves the choice of policy to each
        // SCMCThread handle.
        tps.setRejectedExecutionHandler((run,executor)->{
            throw new SCMCRejectedException(executor,run);

        });
        POOL= ThreadPoolFactory.create("scmc", "scmc-threadpool",tps);
    }
	private SCMCTaskType taskType;
	private SCMCRejectedPolicy policy;
	private RequestContext rc;
	private OperationContext oc;

	public static SCMCThread getDefault(){
		return SCMCThread.get(null,null);
	}
	public static SCMCThread getDefault(SCMCRejectedPolicy policy){
		return SCMCThread.get(null,policy);
	}
	public static SCMCThread get(SCMCTaskType taskType){
		return SCMCThread.get(taskType,null);
	}
	public static SCMCThread get(SCMCTaskType taskType,SCMCRejectedPolicy policy){
		SCMCThread scmcThread=new SCMCThread();
		scmcThread.taskType=taskType==null ? SCMCTaskType.SCMC_COMMON : taskType;
		scmcThread.policy=policy;
		// The operation context is captured from the creating thread. The request context stays
		// null unless setCtx is called.
		scmcThread.oc=OperationContext.get();
		return scmcThread;
	}


	/**
	 * Replaces both contexts, accepting null, and returns this for chaining.
	 */
	public  SCMCThread setCtx(RequestContext rc, OperationContext oc){
		this.oc=oc;
		this.rc=rc;
		return this;
	}

	private SCMCThread() {
	}

	public void execute(Runnable run){
		try {
			// A fresh copy of the operation context is taken on every call rather than handing
			// over the stored instance.
			POOL.execute(run,taskType.getName(),rc,oc==null?null:oc.copy());
		}catch (SCMCRejectedException exc){
            // With no policy set, the rejected task runs on the calling thread, so execute can
            // block the caller until the task ends.
            SCMCRejectedPolicy currentPolicy= policy==null?SCMCRejectedPolicy.CALLER_RUNS:policy;
            LOG.warn("SCMCThread executeRejected policy=" +currentPolicy.getClass().getName()+", taskType="+taskType.getName());
            currentPolicy.executeRejected(run,exc);
        }
	}

	public <T>Future<T> submit(Callable<T> call) {
		try {
			return POOL.submit(call, taskType.getName(), rc, oc == null ? null : oc.copy());
		}catch (SCMCRejectedException exc){
			SCMCRejectedPolicy currentPolicy=policy==null ? SCMCRejectedPolicy.CALLER_RUNS : policy;
			LOG.warn("SCMCThread submitRejected policy=" +currentPolicy.getClass().getName()+", taskType="+taskType.getName());
			return currentPolicy.submitRejected(call,exc);
		}

	}
}
