// Stand-in for the host platform: the kind of eventual-consistency session.
package kd.bos.kdtx.sdk.constant;

public enum GlobalSessionType {
    SINGLE, COMBINATION
}
