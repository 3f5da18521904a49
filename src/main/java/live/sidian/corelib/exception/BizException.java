/*
 * Unchecked exception carrying a business error message.
 */
package live.sidian.corelib.exception;

/**
 * 业务异常
 */
public class BizException extends RuntimeException {
    public BizException(String message) {
        super(message);
    }
}
