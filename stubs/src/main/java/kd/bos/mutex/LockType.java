// Stand-in for the host platform: how a lock is kept.
package kd.bos.mutex;

public enum LockType {
    Auto
}
