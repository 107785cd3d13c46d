// Stand-in for the host platform: how a new eventual-consistency session joins a running one.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRED, REQUIRES_NEW
}
