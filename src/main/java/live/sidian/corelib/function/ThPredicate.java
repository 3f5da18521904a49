/*
 * Three-argument form of BiPredicate: returns a boolean for three inputs.
 */
package live.sidian.corelib.function;

@FunctionalInterface
public interface ThPredicate<T, U, V> {

    boolean test(T t, U u, V v);
}
