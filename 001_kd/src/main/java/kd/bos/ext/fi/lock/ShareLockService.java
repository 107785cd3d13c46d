/*
 * Creates shared locks through MutexFactory, using LockType.Auto by default, and acquires them by
 * key, wrapping the outcome in a ShareLockResult.
 */
package kd.bos.ext.fi.lock;

import kd.bos.mutex.LockType;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.ShareLock;

public class ShareLockService {
    public static ShareLock create() {
        return ShareLockService.create(LockType.Auto);
    }

    public static ShareLock create(LockType lockType) {
        return MutexFactory.createSharkLock(lockType);
    }

    public static ShareLockResult requireLock(String key, boolean shared, long keeptime_s) {
        return requireLock(LockType.Auto, key, shared, keeptime_s);
    }

    public static ShareLockResult requireLock(LockType lockType, String key, boolean shared, long keeptime_s) {
        ShareLock shareLock = create(lockType);
        // The timeout is set before acquisition; keeptime_s is passed through unchanged.
        shareLock.setTimeout(keeptime_s);
        // isLocked holds the outcome of requireLock(key, shared). The returned result owns the
        // lock, and closing it releases the lock.
        return new ShareLockResult(shareLock, key, shareLock.requireLock(key, shared));
    }
}
