// Stand-in for the host platform: the host's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;
    private Object[] args = new Object[0];

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("###", message);
    }

    public KDException(Throwable cause, String message) {
        super(message, cause);
    }

    /** The message is the error code's text, formatted with the arguments. */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    /** Code and arguments as the constructors with an error code keep them. */
    protected void keep(ErrorCode errorCode, Object[] args) {
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        return args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
    }

    public String getStackTraceMessage() {
        java.io.StringWriter w = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }
}
