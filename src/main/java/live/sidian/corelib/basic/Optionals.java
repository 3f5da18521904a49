package live.sidian.corelib.basic;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Optional 扩展工具类
 */
public class Optionals{

    /**
     * 多个Optional判空，直到命中，如均未命中，则返回 Optional.empty()
     * @param optionals 多个Optional 生产者
     * @param <T> 值类型
     * @return 第一个命中的Optional，或 Optional.empty()
     */
    @SafeVarargs
    public static <T> Optional<T> or(Supplier<Optional<T>>... optionals){
        return or((t) -> true, optionals);
    }

    /**
     * 多个Optional判空，直到命中，如均未命中，则返回 Optional.empty()
     * @param filter Optional里的值得过滤条件
     * @param optionals 多个Optional 生产者
     * @param <T> 值类型
     * @return 第一个命中的Optional，或 Optional.empty()
     */
    @SafeVarargs
    public static <T> Optional<T> or(Predicate<T> filter, Supplier<Optional<T>>... optionals){
        // Suppliers are called lazily one by one, and the stream stops at the first present value
        // that passes the filter.
        return Arrays.stream(optionals)
                .map(Supplier::get)
                .map( (op)-> op.filter(filter))
                .filter(Optional::isPresent)
                .findFirst()
                .orElseGet( Optional::empty );
    }

    /**
     * 多个值依次判断，直到命中，如均未命中，则返回 Optional.empty()
     * @param filter 值的过滤条件、如果不传，则默认不为null
     * @param optionals 多个值生产者
     * @param <T> 值类型
     * @return 第一个满足条件的值
     */
    @SafeVarargs
    public static <T> Optional<T> or2(Predicate<T> filter, Supplier<T>... optionals){
        // A value rejected by the filter is skipped. When nothing passes, or the first value that
        // passes is null, the result is empty.
        return Arrays.stream(optionals)
                .map(Supplier::get)
                .filter( filter )
                .map( Optional::ofNullable )
                .findFirst().orElse(Optional.empty());
    }

    @SafeVarargs
    public static <T> Optional<T> or2(Supplier<T>... optionals){
        // With no filter, the first non-null value wins.
        return or2(Objects::nonNull ,optionals);
    }

    /**
     * 当t==null 返回e，否则返回t
     * <p>方法入参时无需再次传入生产者的 Optional.ofNullable(t).orElse(e)</p>
     */
    public static<T> T orElse(T t, T e){
        return Optional.ofNullable(t).orElse(e);
    }
}
