/*
 * Stand-in for the host platform's business exception: its message is the error code's message.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
