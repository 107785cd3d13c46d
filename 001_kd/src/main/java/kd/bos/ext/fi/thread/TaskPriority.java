package kd.bos.ext.fi.thread;

/**
 * The priority of a finance pool, as the platform's priority level (1 highest).
 */
public enum TaskPriority {
    first(1), second(2), third(3), fourth(4), fifth(5);

    private final int priority;

    TaskPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
