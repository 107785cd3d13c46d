/*
 * Pairs a shared lock with its key and a flag saying whether acquisition succeeded. As an
 * AutoCloseable it releases the lock on close, so it fits try-with-resources.
 */
package kd.bos.ext.fi.lock;

import kd.bos.mutex.ShareLock;

public class ShareLockResult implements AutoCloseable {
    private final ShareLock lock;
    private final String key;
    private final boolean locked;

    public ShareLockResult(ShareLock lock, String key, boolean locked) {
        this.lock = lock;
        this.key = key;
        this.locked = locked;
    }

    public ShareLock getLock() {
        return lock;
    }

    public String getKey() {
        return key;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void close() {
        // A null lock makes close do nothing.
        if (this.lock != null) {
            this.lock.release();
        }
    }
}
