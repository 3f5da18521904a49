package live.sidian.corelib.function;

import java.util.concurrent.Future;

/**
 * Like BiPredicate, but the answer arrives through a Future, so the caller decides when to block.
 */
public interface BiFuturePredicate<T, U> {

    /**
     * Evaluates this predicate on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     * @return a future yielding {@code true} if the input arguments match the predicate,
     * otherwise {@code false}
     */
    Future<Boolean> test(T t, U u);
}
