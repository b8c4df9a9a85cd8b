// Stand-in for the host platform's KDException: an unchecked error whose message is "code: text with the arguments".
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.code + ": " + String.format(errorCode.message, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.code + ": " + String.format(errorCode.message, args), cause);
    }
}
