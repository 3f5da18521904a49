/*
 * A task that returns a value and may throw any checked Exception.
 */
package live.sidian.corelib.function;

@FunctionalInterface
public interface Runnable2<T> {

    T run() throws Exception;
}
