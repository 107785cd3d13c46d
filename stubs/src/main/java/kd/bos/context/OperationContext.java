// Stand-in for the host platform: the operation context handed to background work.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext oc) {
        CURRENT.set(oc);
    }

    public OperationContext copy() {
        return new OperationContext();
    }
}
