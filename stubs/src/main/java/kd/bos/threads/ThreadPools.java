// Stand-in for the host platform: named thread pools, one per name for the life of the JVM.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {
    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

    /** Runs one task on a pool of that name. */
    public static void executeOnce(String name, Runnable task) {
        getOrCreateFixedThreadPool(name, 1).execute(task);
    }

    public static ThreadPool getOrCreateFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, k -> new ThreadPool(k, size));
    }

    /** Runs the task once in the background under the caller's request context; a failure is only logged (journaled). */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        getOrCreateFixedThreadPool(name, 1).execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                kd.bos.standin.Journal.add("task", name + " failed: " + e);
            }
        });
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return getOrCreateFixedThreadPool(name, size);
    }
}
