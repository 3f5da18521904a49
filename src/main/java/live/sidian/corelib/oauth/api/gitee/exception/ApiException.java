/*
 * Unchecked exception thrown by GiteeApi.verify, with the failed response body in its message.
 */
package live.sidian.corelib.oauth.api.gitee.exception;

/**
 * api调用失败异常
 */
public class ApiException extends RuntimeException {
    public ApiException(String message) {
        super(message);
    }
}
