/*
 * Checked exception for failed git operations, wrapping a message, a cause or both.
 */
package live.sidian.corelib.git.exception;

/**
 * git操作异常
 */
public class GitException extends Exception {

    public GitException(String message) {
        super(message);
    }

    public GitException(Throwable cause) {
        super(cause);
    }

    public GitException(String message, Throwable cause) {
        super(message, cause);
    }
}
