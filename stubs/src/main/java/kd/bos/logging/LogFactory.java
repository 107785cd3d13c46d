// Stand-in for the host platform: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // Placeholders in msg stay unfilled here, unlike the platform's logger: arguments are
            // appended after the text, and a Throwable among them becomes the cause.
            private void write(String level, String msg, Object[] args, Throwable t) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ").append(msg);
                if (args != null) {
                    for (Object a : args) {
                        if (a instanceof Throwable) {
                            t = (Throwable) a;
                        } else {
                            sb.append(' ').append(a);
                        }
                    }
                }
                if (t != null) {
                    sb.append(" (").append(t).append(')');
                }
                System.err.println(sb);
            }

            public void info(String msg, Object... args) { write("INFO", msg, args, null); }
            public void warn(String msg, Object... args) { write("WARN", msg, args, null); }
            public void error(String msg, Object... args) { write("ERROR", msg, args, null); }
            public void error(Throwable t) { write("ERROR", "", null, t); }
            public void error(String msg, Throwable t) { write("ERROR", msg, null, t); }
            public void warn(String msg, Throwable t) { write("WARN", msg, null, t); }
            public void info(String msg, Throwable t) { write("INFO", msg, null, t); }
        };
    }
}
