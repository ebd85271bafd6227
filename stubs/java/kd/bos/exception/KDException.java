// Stand-in for the host platform's business exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    private ErrorCode errorCode;
    private Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The stack trace as text. */
    public String getStackTraceMessage() {
        java.io.StringWriter out = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
