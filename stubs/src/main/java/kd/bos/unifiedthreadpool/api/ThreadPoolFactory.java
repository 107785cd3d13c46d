// Stand-in for the host platform: builds a named pool from a strategy.
package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

public class ThreadPoolFactory {
    public static ThreadExecutorService create(String appId, String poolName, ThreadPoolStrategy strategy) {
        return new ThreadPoolExecutor(appId, poolName, strategy);
    }
}
