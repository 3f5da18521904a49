/*
 * Three-argument form of BiConsumer: takes three values and returns nothing.
 */
package live.sidian.corelib.function;

@FunctionalInterface
public interface ThConsumer<T, U, V> {

    void accept(T t, U u, V v);
}
