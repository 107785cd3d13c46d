// Stand-in for the host platform: a pool on real threads that keeps each task type's thread cap and queue size.
package kd.bos.unifiedthreadpool.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.standin.Background;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolExecutor implements ThreadExecutorService {
    private final String appId;
    private final String poolName;
    private final ThreadPoolStrategy strategy;
    private final Map<String, Lane> lanes = new ConcurrentHashMap<>();
    private final ExecutorService threads;

    public ThreadPoolExecutor(String appId, String poolName, ThreadPoolStrategy strategy) {
        this.appId = appId;
        this.poolName = poolName;
        this.strategy = strategy;
        AtomicInteger n = new AtomicInteger();
        this.threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, poolName + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        for (TaskType type : strategy.getTaskTypes()) {
            addTaskType(type);
        }
    }

    /** One task type's running count and waiting queue. */
    private final class Lane {
        final TaskType type;
        final Deque<Task> queue = new ArrayDeque<>();
        int running;

        Lane(TaskType type) {
            this.type = type;
        }
    }

    /** A task bound to its lane and to the contexts it runs under. */
    private final class Task implements Runnable {
        final Runnable body;
        final Lane lane;
        final RequestContext context;
        final OperationContext oc;

        Task(Runnable body, Lane lane, RequestContext context, OperationContext oc) {
            this.body = body;
            this.lane = lane;
            this.context = context;
            this.oc = oc;
        }

        @Override
        public void run() {
            RequestContext.set(context);
            OperationContext.set(oc);
            try {
                body.run();
            } finally {
                RequestContext.set(null);
                OperationContext.set(null);
                done(this);
            }
        }

        @Override
        public String toString() {
            return body + "@" + lane.type.getName();
        }
    }

    @Override
    public void addTaskType(TaskType taskType) {
        lanes.putIfAbsent(taskType.getName(), new Lane(taskType));
    }

    @Override
    public TaskType getTaskType(String name) {
        Lane lane = lanes.get(name);
        return lane == null ? null : lane.type;
    }

    @Override
    public void execute(Runnable command, String taskTypeName, RequestContext context, OperationContext oc) {
        Lane lane = lanes.get(taskTypeName);
        if (lane == null) {
            throw new IllegalArgumentException("task type " + taskTypeName + " is not registered in " + poolName);
        }
        // A task given no request context runs under its caller's.
        execute(new Task(command, lane, context != null ? context : RequestContext.get(), oc));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, String taskTypeName, RequestContext context, OperationContext oc) {
        FutureTask<T> future = new FutureTask<>(task);
        execute(future, taskTypeName, context, oc);
        return future;
    }

    /** Runs a task of this pool at once when its type has a free thread, queues it, or hands it to the rejection handler. */
    public void execute(Runnable run) {
        Task task = (Task) run;
        Lane lane = task.lane;
        synchronized (lane) {
            if (lane.running < lane.type.getThreadLimitedValue()) {
                lane.running++;
                start(task);
                return;
            }
            if (lane.queue.size() < lane.type.getTaskQueueMaxSize()) {
                lane.queue.addLast(task);
                Background.started();
                return;
            }
        }
        strategy.getRejectedExecutionHandler().rejectedExecution(task, this);
    }

    /** Drops the oldest task waiting in the same task type's queue as the given task. */
    public Runnable pollTask(Runnable run) {
        Lane lane = ((Task) run).lane;
        synchronized (lane) {
            Task oldest = lane.queue.pollFirst();
            if (oldest != null) {
                Background.finished();
            }
            return oldest;
        }
    }

    private void start(Task task) {
        Background.started();
        threads.execute(task);
    }

    private void done(Task task) {
        Lane lane = task.lane;
        synchronized (lane) {
            Task next = lane.queue.pollFirst();
            if (next != null) {
                Background.finished();
                start(next);
            } else {
                lane.running--;
            }
        }
        Background.finished();
    }

    /** Nothing shuts a pool down while the launcher runs. */
    public boolean isShutdown() {
        return false;
    }

    @Override
    public String toString() {
        return appId + "/" + poolName;
    }
}
