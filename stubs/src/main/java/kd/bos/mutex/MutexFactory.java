// Stand-in for the host platform: hands out locks.
package kd.bos.mutex;

public class MutexFactory {
    public static ShareLock createSharkLock(LockType lockType) {
        return new ShareLock();
    }
}
