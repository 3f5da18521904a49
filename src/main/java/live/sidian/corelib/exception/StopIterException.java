package live.sidian.corelib.exception;

/**
 * 停止遍历的异常
 *
 */
public class StopIterException extends RuntimeException {
}
