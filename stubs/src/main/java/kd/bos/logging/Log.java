// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void warn(String msg, Throwable t);

    void info(String msg, Throwable t);

    /** Warnings are written. */
    default boolean isWarnEnabled() {
        return true;
    }
}
