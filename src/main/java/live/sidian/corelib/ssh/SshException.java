/*
 * Unchecked exception for failed SSH operations, keeping the cause.
 */
package live.sidian.corelib.ssh;

/**
 * ssh操作异常
 */
public class SshException extends RuntimeException {
    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
