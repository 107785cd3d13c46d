// Stand-in for the host platform: opens tracing spans (nothing is traced here).
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
