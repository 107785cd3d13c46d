// Stand-in for the host platform: counts background work so the launcher can wait for it before the journal.
package kd.bos.standin;

public final class Background {
    private static final Object LOCK = new Object();
    private static int pending;

    private Background() {
    }

    public static void started() {
        synchronized (LOCK) {
            pending++;
        }
    }

    public static void finished() {
        synchronized (LOCK) {
            pending--;
            LOCK.notifyAll();
        }
    }

    /** Waits until no background work is pending, or the time is up. */
    public static void awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (LOCK) {
            while (pending > 0 && System.currentTimeMillis() < end) {
                try {
                    LOCK.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
