// Stand-in for the host platform: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("###", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
