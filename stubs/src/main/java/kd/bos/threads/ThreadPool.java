// Stand-in for the host platform: a named pool on real threads; each task runs under its submitter's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.standin.Background;

public class ThreadPool {
    private final ExecutorService threads;

    ThreadPool(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        this.threads = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public void execute(Runnable command) {
        RequestContext rc = RequestContext.get();
        Background.started();
        threads.execute(() -> {
            RequestContext.set(rc);
            try {
                command.run();
            } finally {
                RequestContext.set(null);
                Background.finished();
            }
        });
    }

    /** Runs the task under the submitter's request context; its result is the future's. */
    public <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task) {
        RequestContext rc = RequestContext.get();
        Background.started();
        return threads.submit(() -> {
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
                Background.finished();
            }
        });
    }
}
