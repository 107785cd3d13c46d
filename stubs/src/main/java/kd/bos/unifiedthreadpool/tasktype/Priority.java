// Stand-in for the host platform: a task type's priority.
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    ONE, THREE, FIVE
}
