/*
 * Unchecked exception carrying only a message, raised for remote connection types that are not
 * handled.
 */
package live.sidian.corelib.git.exception;

/**
 * 不支持的远程连接类型异常
 */
public class UnsupportedUrlTypeException extends RuntimeException {
    public UnsupportedUrlTypeException(String message) {
        super(message);
    }
}
