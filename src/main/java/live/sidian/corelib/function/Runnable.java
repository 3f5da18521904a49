/*
 * Like java.lang.Runnable, except that run may throw any checked Exception.
 */
package live.sidian.corelib.function;

@FunctionalInterface
public interface Runnable {

    void run() throws Exception;
}
