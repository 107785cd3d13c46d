// Stand-in for the host platform: a task type's priority, by level (1 highest).
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    ONE, TWO, THREE, FOUR, FIVE;

    public static Priority getByLevel(int level) {
        if (level < 1 || level > values().length) {
            throw new IllegalArgumentException("no priority of level " + level);
        }
        return values()[level - 1];
    }
}
