// Stand-in for the host platform: thrown when a pool refuses a task.
package kd.bos.unifiedthreadpool.exception;

public class RejectedExecutionException extends RuntimeException {
    public RejectedExecutionException(String message) {
        super(message);
    }
}
