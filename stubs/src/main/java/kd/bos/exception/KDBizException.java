// Stand-in for the kd.bos platform: business exception with a message for the user.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("bos.bizException", message));
    }
}
