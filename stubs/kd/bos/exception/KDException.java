// Stand-in for the host platform: the platform exception, carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String message(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        return msg == null || args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
