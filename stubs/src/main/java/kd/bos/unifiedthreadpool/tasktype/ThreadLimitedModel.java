// Stand-in for the host platform: how a task type's thread cap is counted.
package kd.bos.unifiedthreadpool.tasktype;

public enum ThreadLimitedModel {
    NUMBER
}
