package live.sidian.corelib.exception;

/**
 * 不应出现的情况
 */
public class UnexpectedException extends RuntimeException {
}
