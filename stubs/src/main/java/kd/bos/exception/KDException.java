package kd.bos.exception;

/**
 * Stand-in for the platform's exception: its message is that of its error code.
 */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
