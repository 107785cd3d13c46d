// Stand-in for the host platform: the host's own error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
    public static final ErrorCode operationFailed = new ErrorCode("operationFailed", "%s");
}
