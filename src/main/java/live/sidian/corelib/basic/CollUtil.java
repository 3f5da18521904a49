/*
 * Static collection and map helpers that extend the hutool CollUtil, so callers reach both the
 * inherited and the added methods through one class. The key-based set operations (diff,
 * intersection, subtract) index each input with toMap, combine the key sets, and then map the
 * surviving keys back to elements. The map helpers walk the input once and fill a new map, which
 * is a HashMap unless a supplier is given. filter2 on a map, filter3 and pop change their argument
 * in place, while the other helpers build new results. The nested ConcurrentHashMap subclass turns
 * a null value into a removal instead of throwing.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.lang.Filter;
import cn.hutool.core.map.MapUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import live.sidian.corelib.function.BiFuturePredicate;
import live.sidian.corelib.function.ThConsumer;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.lang.Nullable;

/**
 * 集合工具类
 */
public class CollUtil extends cn.hutool.core.collection.CollUtil {

    /**
     * 获取集合中重复的元素
     *
     * @param col      集合
     * @param keyMaker 分组元素key
     * @return map
     */
    public static <E, K> Map<K, List<E>> getDupElements(Collection<E> col, Function<E, K> keyMaker) {
        // Collectors.groupingBy rejects a null key with an exception, so keyMaker must not return
        // null for any element; each group list keeps encounter order.
        Map<K, List<E>> map = col.stream().collect(Collectors.groupingBy(keyMaker));
        Map<K, List<E>> result = new HashMap<>();
        map.forEach((k, es) -> {
            // Only keys shared by two or more elements are kept, e.g. keys [1, 2, 1] give
            // {1=[first, third]}.
            if (es.size() > 1) {
                result.put(k, es);
            }
        });
        return result;
    }

    /**
     * 集合去重
     * @param col        集合
     * @param keyGetter  去重判定key
     * @param <T>        泛型
     * @return           去重后的集合
     */
    public static <T, K> List<T> distinct(Collection<T> col, Function<T, K> keyGetter) {
        // Keys go into a HashSet, so the result order follows that set's iteration order and not
        // the input order; a null key counts as one more distinct key.
        Set<K> keys = col.stream().map(keyGetter).collect(Collectors.toSet());
        // For each distinct key the whole collection is scanned again for one element with that
        // key, so the cost grows with keys times elements.
        return keys.stream().map(key -> col.stream().filter(t -> Objects.equals(keyGetter.apply(t), key))
                .findAny().orElse(null)).collect(Collectors.toList());
    }

    public static <T, K> DiffResult<T> diff(Collection<? extends T> coll1, Collection<? extends T> coll2) {
        // Uses the elements themselves as keys, so equality is decided by their equals and
        // hashCode.
        return diff(coll1, coll2, Function.identity());
    }

    public static <T, K> DiffResult<T> diff(Collection<? extends T> coll1, Collection<? extends T> coll2, Function<T, K> keyGetter) {
        return diff(coll1, coll2, keyGetter, null);
    }

    public static <T, K> DiffResult<T> diff(Collection<? extends T> coll1, Collection<? extends T> coll2, Function<T, K> keyGetter,
                                            @Nullable BinaryOperator<T> mergeFunction) {
        // A null input is treated as empty, so diff(null, [a]) reports a as absent with an empty
        // intersection and extra.
        coll1 = coll1 != null ? coll1 : new ArrayList<>();
        coll2 = coll2 != null ? coll2 : new ArrayList<>();

        // intersection
        Collection<T> intersection = intersection(coll1, coll2, keyGetter, mergeFunction);
        // absent
        Collection<T> absent = subtract(coll2, coll1, keyGetter);
        // extra
        Collection<T> extra = subtract(coll1, coll2, keyGetter);
        // absent holds coll2-only elements, extra holds coll1-only elements, and intersection
        // holds one element per shared key, or the merged value when mergeFunction is given.
        return new DiffResult<>(absent, intersection, extra);
    }

    public static <T, K> Collection<T> intersection(Collection<? extends T> coll1, Collection<? extends T> coll2,
                                                    Function<T, K> keyGetter) {
        // With no merge function, collOp keeps coll1's element for each shared key.
        return collOp(coll1, coll2, keyGetter, null,
                cn.hutool.core.collection.CollUtil::intersection);
    }

    public static <T, K> Collection<T> intersection(Collection<? extends T> coll1, Collection<? extends T> coll2,
                                                    Function<T, K> keyGetter, @Nullable BinaryOperator<T> mergeFunction) {
        return collOp(coll1, coll2, keyGetter, mergeFunction,
                cn.hutool.core.collection.CollUtil::intersection);
    }

    public static <T, K> Collection<T> subtract(Collection<? extends T> coll1, Collection<? extends T> coll2, Function<T, K> keyGetter) {
        // Keeps one element of coll1 per key whose key does not occur in coll2, resolved through
        // this class's two-argument subtract on the key sets.
        return collOp(coll1, coll2, keyGetter, null, CollUtil::subtract);
    }

    public static <T> Collection<T> subtract(Collection<T> coll1, Collection<T> coll2) {
        // Works on a LinkedList copy, so coll1 is left unchanged; removeAll drops every occurrence
        // of any element that is also in coll2, e.g. [a, a, b] minus [a] gives [b].
        Collection<T> result = new LinkedList<>(coll1);
        result.removeAll(coll2);
        return result;
    }

    private static <T, K> Collection<T> collOp(Collection<? extends T> coll1, Collection<? extends T> coll2, Function<T, K> keyGetter,
                                               @Nullable BinaryOperator<T> mergeFunction,
                                               BiFunction<Collection<K>, Collection<K>, Collection<K>> op) {
        // ignoreNull is false, so null keys and null elements are indexed too; when several
        // elements share a key, the later one overwrites the earlier, leaving one element per key.
        Map<K, T> map1 = toMap(coll1, keyGetter, false);
        Map<K, T> map2 = toMap(coll2, keyGetter, false);
        // op combines only the key sets, so the result order follows the key collection that op
        // returns, not the order of the inputs.
        Collection<K> keys = op.apply(map1.keySet(), map2.keySet());
        List<T> res = new LinkedList<>();
        keys.forEach(k -> {
            T t1 = map1.get(k);
            T t2 = map2.get(k);
            if (mergeFunction != null) {
                // For a key present on one side only, the merge function receives null for the
                // missing side.
                res.add(mergeFunction.apply(t1, t2));
            } else {
                // Prefers coll1's element, and falls back to coll2's when the key exists only in
                // coll2 or coll1 mapped that key to null.
                res.add(t1 != null ? t1 : t2);
            }
        });
        return res;
    }

    public static <K, V> DiffMapResult<K, V> diff(Map<K, V> map1, Map<K, V> map2) {
        map1 = map1 != null ? map1 : new HashMap<>();
        map2 = map2 != null ? map2 : new HashMap<>();

        // intersection
        Map<K, V> intersection = new HashMap<>();
        // diff
        Map<K, V> diff = new HashMap<>();

        // Diffs the key sets by identity: absent keys appear only in map2, extra keys only in
        // map1, and the rest are in both.
        DiffResult<K> keyDiff = diff(map1.keySet(), map2.keySet());

        // absent
        Map<K, V> absent = filter(map2, (k, v) -> keyDiff.absent.contains(k));
        // extra
        Map<K, V> extra = filter(map1, (k, v) -> keyDiff.extra.contains(k));

        // For a shared key, values are compared with Objects.equals, so two nulls count as equal.
        for (K k : keyDiff.intersection) {
            if (Objects.equals(map1.get(k), map2.get(k))) {
                intersection.put(k, map1.get(k));
            } else {
                // diff records map1's value for a mismatched key; map2's value is not kept in the
                // result.
                diff.put(k, map1.get(k));
            }
        }

        return new DiffMapResult<>(absent, intersection, diff, extra);
    }

    /**
     * 判断两个集合是不是相同的（不考虑顺序，只考虑元素是否相等）
     */
    public static <T> boolean isSame(Collection<? extends T> coll1, Collection<? extends T> coll2) {
        // Two nulls count as the same, and exactly one null counts as different.
        if (coll1 == null && coll2 == null) {
            return true;
        }
        if (coll1 == null || coll2 == null) {
            return false;
        }
        if (coll1.size() != coll2.size()) {
            return false;
        }

        // 集合交集数量等于长度
        Collection<T> intersection = intersection((Collection<T>) coll1, (Collection<T>) coll2);
        // The hutool intersection keeps each element as many times as its smaller count, so equal
        // sizes plus a full-size intersection means equal multisets; e.g. [a, a, b] vs [a, b, b]
        // gives intersection [a, b] of size 2, not 3, hence false.
        return intersection.size() == coll1.size();
    }

    /**
     * 判断两个集合用于比较的值是不是属性相同（不考虑顺序）
     */
    public static <T, K> boolean isSame(Collection<? extends T> coll1, Collection<? extends T> coll2, Function<T, K> keyMapper) {
        // Elements are first mapped to their keys through this class's map, which drops null keys,
        // so [x (key 1), y (key null)] and [z (key 1)] both become [1] and compare as the same.
        return isSame(Optional.ofNullable(coll1).map(c -> map(c, keyMapper)).orElse(null),
                Optional.ofNullable(coll2).map(c -> map(c, keyMapper)).orElse(null));
    }

    public static <K, V> boolean isSame(Map<K, V> map1, Map<K, V> map2) {
        if (map1 == null && map2 == null) {
            return true;
        }
        if (map1 == null || map2 == null) {
            return false;
        }

        DiffMapResult<K, V> diff = diff(map1, map2);
        // Equal only when no key is missing on either side and every shared key has an equal
        // value.
        return diff.absent.isEmpty() && diff.extra.isEmpty() && diff.diff.isEmpty();
    }

    /**
     * 集合转map，element作为value，自增1作为key
     */
    public static <T> Map<Integer, T> toMap(Collection<? extends T> col) {
        return toMap(col, true);
    }

    public static <T> Map<Integer, T> toMap(Collection<? extends T> col, boolean ignoreNull) {
        if (col == null) {
            return new HashMap<>();
        }
        Map<Integer, T> result = new HashMap<>();
        // The index advances for every element, including skipped nulls, so [x, null, y] gives
        // {0=x, 2=y} and keys keep source positions.
        int i = 0;
        for (T element : col) {
            if (ignoreNull && element == null) {
                i++;
                continue;
            }
            result.put(i, element);
            i++;
        }
        return result;
    }

    /**
     * 集合转map，element作为value，keyGetter作为key
     */
    public static <T, K> Map<K, T> toMap(Collection<? extends T> col, Function<T, K> keyGetter) {
        // Defaults ignoreNull to true, so elements with a null key or that are themselves null are
        // left out.
        return toMap(col, keyGetter, true);
    }

    /**
     * 集合转map，element作为value，keyGetter作为key
     */
    public static <T, K> Map<K, T> toMap(Collection<? extends T> col, Function<T, K> keyGetter, boolean ignoreNull) {
        // The element itself is the value; a later element with the same key replaces an earlier
        // one.
        return toMap(col, keyGetter, Function.identity(), ignoreNull);
    }

    public static <T, K> Map<K, T> toMap(T[] col, Function<T, K> keyGetter) {
        return toMap(col, keyGetter, Function.identity());
    }

    public static <T, K, V> Map<K, V> toMap(T[] col, Function<T, K> keyGetter, Function<T, V> valueGetter) {
        return toMap(col, keyGetter, valueGetter, true, HashMap::new);
    }

    public static <T, K, V> Map<K, V> toMap(Collection<? extends T> col, Function<T, K> keyGetter, Function<T, V> valueGetter) {
        return toMap(col, keyGetter, valueGetter, true);
    }

    public static <T, K, V> Map<K, V> toMap(Collection<? extends T> col, Function<T, K> keyGetter, Function<T, V> valueGetter, boolean ignoreNull) {
        return toMap(col, keyGetter, valueGetter, ignoreNull, HashMap::new);
    }

    public static <T, K, V> Map<K, V> toMap(Collection<? extends T> col, Function<T, K> keyGetter, Function<T, V> valueGetter, Supplier<Map<K, V>> newMap) {
        return toMap(col, keyGetter, valueGetter, true, newMap);
    }

    public static <T, K, V> Map<K, V> toMap(T[] col, Function<T, K> keyGetter, Function<T, V> valueGetter, boolean ignoreNull, Supplier<Map<K, V>> newMap) {
        // The map comes from the supplier, so callers can pick an ordered or concurrent map type.
        Map<K, V> resultMap = newMap.get();
        for (T item : col) {
            K key = keyGetter.apply(item);
            // With ignoreNull, a null key skips the element before valueGetter runs, and a null
            // value skips it after; otherwise both are put as-is.
            if (ignoreNull && key == null) {
                continue;
            }
            V value = valueGetter.apply(item);
            if (ignoreNull && value == null) {
                continue;
            }
            resultMap.put(key, value);
        }
        return resultMap;
    }

    public static <T, K, V> Map<K, V> toMap(Collection<? extends T> col, Function<T, K> keyGetter, Function<T, V> valueGetter, boolean ignoreNull, Supplier<Map<K, V>> newMap) {
        Map<K, V> resultMap = newMap.get();
        // Iteration order decides which element wins when keys repeat: the last one put stays.
        col.forEach(e -> {
            K key = keyGetter.apply(e);
            if (ignoreNull && key == null) {
                return;
            }
            V value = valueGetter.apply(e);
            if (ignoreNull && value == null) {
                return;
            }
            resultMap.put(key, value);
        });
        return resultMap;
    }

    /**
     * 分组
     */
    public static <T, K> Map<K, List<T>> groupingBy(Collection<T> col, Function<T, K> keyGetter) {
        return groupingBy(col, keyGetter, HashMap::new);
    }

    public static <T, K> Map<K, List<T>> groupingBy(Collection<T> col, Function<T, K> keyGetter, Supplier<Map<K, List<T>>> newMap) {
        // An empty or null collection still yields a fresh map from the supplier, never null.
        if (isEmpty(col)) {
            return newMap.get();
        }
        Map<K, List<T>> result = newMap.get();
        for (T item : col) {
            K key = keyGetter.apply(item);
            // Each key gets its own ArrayList on first sight, and items are appended in encounter
            // order; a null key is allowed when the supplied map accepts one.
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
        }
        return result;
    }

    /**
     * 批量获取
     */
    public static <T> void batchGet(Collection<T> coll, java.util.function.Consumer<List<T>> consumer, long batchSize) {
        if (isEmpty(coll)) {
            return;
        }
        // A zero or negative batch size is raised to 1, so each element is then handed over alone.
        batchSize = batchSize <= 0 ? 1L : batchSize;
        List<T> batch = new LinkedList<>();
        for (T element : coll) {
            batch.add(element);
            // With five elements and batchSize 2 the consumer sees [a, b], [c, d] and then the
            // remainder [e].
            if (batch.size() == batchSize) {
                consumer.accept(batch);
                // A fresh list is started after each hand-off, so the consumer may keep the batch
                // it received.
                batch = new LinkedList<>();
            }
        }

        // Flushes the last partial batch; when the size divides evenly, this block does nothing.
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }

    /**
     * 批量获取
     */
    public static <T> void batchGet(Collection<T> coll, java.util.function.Consumer<List<T>> consumer) {
        batchGet(coll, consumer, 50);
    }

    /**
     * 批量执行
     */
    public static void batchGet(int count, int pageSize, BiConsumer<Integer, Integer> consumer) {
        int pageNum = 1;
        // Pages are numbered from 1: with count 120 and pageSize 50, pages 1, 2 and 3 are called,
        // because page 4 starts at offset 150; a count of 0 makes no call.
        while ((pageNum - 1) * pageSize < count) {
            consumer.accept(pageNum, pageSize);
            pageNum++;
        }
    }

    public static void batchGet(int count, int pageSize, int startPageNum, BiConsumer<Integer, Integer> consumer) {
        int pageNum = startPageNum;
        // Offsets are still computed from the absolute page number, so with startPageNum 2, count
        // 120 and pageSize 50 only pages 2 and 3 run.
        while ((pageNum - 1) * pageSize < count) {
            consumer.accept(pageNum, pageSize);
            pageNum++;
        }
    }

    public static void batchGet(int count, BiConsumer<Integer, Integer> consumer) {
        batchGet(count, 50, consumer);
    }

    /**
     * 批量执行
     */
    public static void batchGet(BiFunction<Integer, Integer, Long> handler, int startPageNum, int pageSize) {
        // The first call both handles page startPageNum and reports the total row count that
        // decides how many more pages follow.
        Long total = handler.apply(startPageNum, pageSize);
        // handler::apply adapts the BiFunction to a BiConsumer, so the totals returned by later
        // pages are ignored; Math.toIntExact throws ArithmeticException when the total does not
        // fit in an int. E.g. a total of 120 from page 1 with size 50 leads to calls for pages 2
        // and 3.
        batchGet(Math.toIntExact(total), pageSize, startPageNum + 1, handler::apply);
    }

    public static void batchGet(BiFunction<Integer, Integer, Long> handler) {
        batchGet(handler, 1, 50);
    }

    /**
     * 集合中某个字段值映射到List
     *
     * @param collection  集合
     * @param func        取值函数
     * @param <T>         集合中的实体类型
     * @param <R>         字段类型
     * @return filed list
     */
    public static <T, R> List<R> map(Iterable<T> collection, Function<? super T, ? extends R> func) {
        // Calls the inherited hutool map with ignoreNull set to true, so null elements and null
        // mapped values are left out.
        return map(collection, func, true);
    }

    public static <T, R> List<R> map(Iterable<T> collection, boolean distinct, Function<? super T, ? extends R> func) {
        List<R> list = map(collection, func);
        // The inherited distinct removes repeated values after mapping, keeping the first
        // occurrence of each.
        return distinct ? distinct(list) : list;
    }

    /**
     * 映射到HashSet
     *
     * @param collection  集合
     * @param func        取值函数
     * @param <T>         集合中的实体类型
     * @param <R>         字段类型
     * @return field set
     */
    public static <T, R> Set<R> mapToSet(Iterable<T> collection, Function<? super T, ? extends R> func) {
        // Collects into a HashSet, so duplicates collapse and no order is kept.
        return new HashSet<>(map(collection, func, true));
    }

    public static <T, R> List<R> mapWithIndex(Iterable<T> collection,
                                              BiFunction<Integer, ? super T, ? extends R> func,
                                              boolean ignoreNull) {
        List<R> fieldValueList = new ArrayList<>();
        if (null == collection) {
            return fieldValueList;
        }
        // The index starts at -1 and is raised before any skip, so the mapper sees the source
        // position: [a, null, b] calls func(0, a) and func(2, b).
        int index = -1;
        for (T t : collection) {
            index++;
            if (null == t && ignoreNull){
                continue;
            }
            R value = func.apply(index, t);
            if (null == value && ignoreNull) {
                continue;
            }
            fieldValueList.add(value);
        }
        return fieldValueList;
    }

    public static <T extends Collection<E>, E> List<E> filter2(T collection, final Filter<E> filter) {
        if (collection == null) {
            return new ArrayList<>();
        }
        // Always returns a new list, and an empty one for null input; the source collection is not
        // changed.
        return collection.stream().filter(filter::accept).collect(Collectors.toList());
    }

    public static <K, V> Map<K, V> filter(Map<K, V> map, BiPredicate<K, V> filter) {
        return filter(map, filter, HashMap::new);
    }

    public static <K, V> Map<K, V> filter(Map<K, V> map, BiPredicate<K, V> filter, Supplier<Map<K, V>> newMap) {
        Map<K, V> result = newMap.get();
        // A null or empty map yields the supplier's empty map, and the entries that pass are
        // copied into it.
        if (MapUtil.isEmpty(map)) {
            return result;
        }

        map.forEach((k, v) -> {
            if (filter.test(k, v)) {
                result.put(k, v);
            }
        });
        return result;
    }

    public static <K, V> Map<K, V> filter2(Map<K, V> map, BiPredicate<K, V> filter) {
        if (MapUtil.isEmpty(map)) {
            return map;
        }

        // Unlike filter, this changes the given map in place through the iterator, so the map must
        // support removal; the same instance is returned.
        final Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
        Map.Entry<K, V> next;
        boolean test;
        while (iterator.hasNext()) {
            next = iterator.next();
            test = filter.test(next.getKey(), next.getValue());
            if (!test) {
                // 舍弃不满足条件的项
                iterator.remove();
            }
        }

        return map;
    }

    public static <K, V> Map<K, V> filter3(Map<K, V> map, BiFuturePredicate<K, V> filter) {
        if (MapUtil.isEmpty(map)) {
            return map;
        }

        // Every predicate is started before any result is awaited, so the tests can run at the
        // same time; toMap drops entries whose key or future is null, so those entries are never
        // removed.
        Map<K, Future<Boolean>> futureMap = toMap(map.entrySet(), Map.Entry::getKey,
                entry -> filter.test(entry.getKey(), entry.getValue()));

        futureMap.forEach((k, future) -> {
            Boolean keep = TryUtil.castToRuntime(() -> future.get());
            // Only an explicit TRUE keeps the entry; false or null removes it from the caller's
            // map.
            if (!Boolean.TRUE.equals(keep)) {
                // 舍弃不满足条件的项
                map.remove(k);
            }
        });

        return map;
    }

    public static <K, V, T> Map<K, T> mapValue(Map<K, V> map, Function<V, T> mapper) {
        return mapValue(map, mapper, true, HashMap::new);
    }

    public static <K, V, T> Map<K, T> mapValue(Map<K, V> map, Function<V, T> mapper, boolean ignoreNull, Supplier<Map<K, T>> newMap) {
        Map<K, T> result = newMap.get();
        // Keys are kept as they are; by default a null mapped value drops that entry.
        map.forEach((k, v) -> {
            T value = mapper.apply(v);
            if (ignoreNull && value == null) {
                return;
            }
            result.put(k, value);
        });
        return result;
    }

    public static <K, V, T> Map<K, T> mapValue2(Map<K, V> map, BiFunction<K, V, T> mapper) {
        return mapValue2(map, mapper, true, HashMap::new);
    }

    public static <K, V, T> Map<K, T> mapValue2(Map<K, V> map, BiFunction<K, V, T> mapper, Supplier<Map<K, T>> newMap) {
        return mapValue2(map, mapper, true, newMap);
    }

    public static <K, V, T> Map<K, T> mapValue2(Map<K, V> map, BiFunction<K, V, T> mapper, boolean ignoreNull, Supplier<Map<K, T>> newMap) {
        Map<K, T> result = newMap.get();
        map.forEach((k, v) -> {
            // The mapper gets the key as well, so the new value may depend on it.
            T value = mapper.apply(k, v);
            if (ignoreNull && value == null) {
                return;
            }
            result.put(k, value);
        });
        return result;
    }


    public static <K, V, T> Map<T, V> mapKey(Map<K, V> map, Function<K, T> mapper) {
        return mapKey(map, mapper, true);
    }

    public static <K, V, T> Map<T, V> mapKey(Map<K, V> map, Function<K, T> mapper, boolean ignoreNull) {
        Map<T, V> result = new HashMap<>();
        map.forEach((k, v) -> {
            // When two keys map to the same new key, the one seen later in the source map's
            // iteration wins.
            T key = mapper.apply(k);
            if (ignoreNull && key == null) {
                return;
            }
            result.put(key, v);
        });
        return result;
    }

    public static <K, V, T> Map<T, V> mapKey2(Map<K, V> map, BiFunction<K, V, T> mapper) {
        return mapKey2(map, mapper, true);
    }

    public static <K, V, T> Map<T, V> mapKey2(Map<K, V> map, BiFunction<K, V, T> mapper, boolean ignoreNull) {
        Map<T, V> result = new HashMap<>();
        map.forEach((k, v) -> {
            // New keys may depend on the value; collisions are resolved the same way as in mapKey.
            T key = mapper.apply(k, v);
            if (ignoreNull && key == null) {
                return;
            }
            result.put(key, v);
        });
        return result;
    }

    public static <K, V, T, U> Map<T, U> map(Map<K, V> map, Function<K, T> keyMapper,
                                             Function<V, U> valueMapper) {
        return map(map, keyMapper, valueMapper, true);
    }

    public static <K, V, T, U> Map<T, U> map(Map<K, V> map, Function<K, T> keyMapper,
                                             Function<V, U> valueMapper, boolean ignoreNull) {
        Map<T, U> result = new HashMap<>();
        map.forEach((k, v) -> {
            T key = keyMapper.apply(k);
            // A null mapped key skips the entry before valueMapper is called, so valueMapper never
            // sees that entry.
            if (ignoreNull && key == null) {
                return;
            }
            U value = valueMapper.apply(v);
            if (ignoreNull && value == null) {
                return;
            }
            result.put(key, value);
        });
        return result;
    }

    public static <K, V> Map<K, V> filterKey(Map<K, V> map, Predicate<K> predicate) {
        Map<K, V> result = new HashMap<>();
        // The result is always a new HashMap, regardless of the source map type.
        map.forEach((k, v) -> {
            if (predicate.test(k)) {
                result.put(k, v);
            }
        });
        return result;
    }

    public static <K, V> Map<K, V> filterValue(Map<K, V> map, Predicate<V> predicate) {
        Map<K, V> result = new HashMap<>();
        map.forEach((k, v) -> {
            if (predicate.test(v)) {
                result.put(k, v);
            }
        });
        return result;
    }

    public static <K, V, E> List<E> mapToList(Map<K, V> map, BiFunction<K, V, E> mapper) {
        return mapToList(map, mapper, true);
    }

    public static <K, V, E> List<E> mapToList(Map<K, V> map, BiFunction<K, V, E> mapper, boolean ignoreNull) {
        List<E> list = new ArrayList<>();
        if (MapUtil.isEmpty(map)) {
            return list;
        }

        // List order follows the map's own iteration order, and null results are dropped by
        // default.
        map.forEach((k, v) -> {
            E e = mapper.apply(k, v);
            if (ignoreNull && e == null) {
                return;
            }
            list.add(e);
        });

        return list;
    }

    public static List<Integer> asList(int[] ints) {
        // Boxes each primitive into a new modifiable list.
        return Arrays.stream(ints).boxed().collect(Collectors.toList());
    }

    public static <T> T getLast(T[] array) {
        return getLast(Arrays.asList(array));
    }

    /**
     * 判断集合是否相等
     */
    public static <T> boolean equals(Set<T> set1, Set<T> set2) {
        if (set1 == null && set2 == null) {
            return true;
        }

        if (set1 == null || set2 == null) {
            return false;
        }

        // After the null checks, equality is the Set contract: same elements, order ignored.
        return set1.equals(set2);
    }

    public static <T> List<T> newArrayList(long total, Function<Long, T> creator) {
        ArrayList<T> list = new ArrayList<>();
        // The creator receives the indexes 0 through total-1; a total of zero or less gives an
        // empty list.
        for (long i = 0; i < total; i++) {
            list.add(creator.apply(i));
        }
        return list;
    }


    /**
     * Values are compared by their real value (as BigDecimal); on a tie the first one seen wins.
     * Null elements are skipped, and valGetter must not return null.
     */
    public static <T> T max(Collection<T> coll, Function<T, Number> valGetter) {
        if (isEmpty(coll)) {
            return null;
        }
        T max = null;
        for (T element : coll) {
            // The first non-null element becomes the starting candidate; valGetter runs again on
            // the current candidate at every comparison.
            if (max == null && element != null) {
                max = element;
            } else if (max != null && element != null
                    && NumberUtil.toBigDecimal(valGetter.apply(element)).compareTo(NumberUtil.toBigDecimal(valGetter.apply(max))) > 0) {
                max = element;
            }
        }
        return max;
    }

    public static <T> T min(Collection<T> coll, Function<T, Number> valGetter) {
        if (isEmpty(coll)) {
            return null;
        }
        T min = null;
        // Mirrors max with a strict less-than, so on a tie the first element seen is kept; a
        // collection of only nulls gives null.
        for (T element : coll) {
            if (min == null && element != null) {
                min = element;
            } else if (min != null && element != null
                    && NumberUtil.toBigDecimal(valGetter.apply(element)).compareTo(NumberUtil.toBigDecimal(valGetter.apply(min))) < 0) {
                min = element;
            }
        }
        return min;
    }

    public static int sumInt(Collection<Integer> list) {
        if (isEmpty(list)) {
            return 0;
        }
        // Null entries are skipped; the total uses Java int arithmetic, so it wraps around past
        // Integer.MAX_VALUE.
        int sum = 0;
        for (Integer v : list) {
            if (v != null) {
                sum += v;
            }
        }
        return sum;
    }

    public static double sumDouble(Collection<Double> list) {
        if (isEmpty(list)) {
            return 0D;
        }
        // Null entries are skipped and an empty or null collection sums to 0.0.
        double sum = 0D;
        for (Double v : list) {
            if (v != null) {
                sum += v;
            }
        }
        return sum;
    }

    public static BigDecimal sumBigDecimal(Collection<BigDecimal> list) {
        if (isEmpty(list)) {
            return BigDecimal.ZERO;
        }
        // BigDecimal addition is exact, and the scale of the result follows the addends.
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal v : list) {
            if (v != null) {
                sum = sum.add(v);
            }
        }
        return sum;
    }

    public static <T> int findIndex(Iterable<T> collection, Filter<T> filter) {
        if (collection == null) {
            return -1;
        }
        // The index counts every element, including rejected ones, so it is the position in
        // iteration order; -1 means no match or null input.
        int index = 0;
        for (T t : collection) {
            if (filter.accept(t)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static <T, K> Map<K, T> invertMap(Map<T, K> map) {
        Map<K, T> result = new HashMap<>();
        // Keys that share a value collapse into one entry, and the later one in iteration order
        // wins.
        map.forEach((t, k) -> result.put(k, t));
        return result;
    }

    public static <T extends Comparable<? super T>> List<T> sort(List<T> list) {
        // Sorts the given list in place and returns the same instance.
        Collections.sort(list);
        return list;
    }

    public static <T, U extends Comparable<? super U>> List<T> sort(List<T> list, Function<T, U> mapper, List<U> referList) {
        // Builds a map from each element's key to that key's position in referList, or
        // Integer.MAX_VALUE when the key is not listed; null keys are left out by toMap.
        Map<U, Integer> map = toMap(list, mapper, e -> {
            U u = mapper.apply(e);
            int index = findIndex(referList, element -> Objects.equals(element, u));
            return index != -1 ? index : Integer.MAX_VALUE;
        });

        // With referList [B, A] and elements keyed A, C, B, the ranks are A=1, C=MAX, B=0, giving
        // the order B, A, C; unlisted keys sort last.
        return sort(list, Comparator.comparingInt(t -> map.getOrDefault(mapper.apply(t), Integer.MAX_VALUE)));
    }

    public static <T> void batchTraverse(Collection<T> coll, BiConsumer<T, T> consumer) {
        // Visits neighbouring pairs: [a, b, c] gives (a, b) then (b, c); fewer than two elements
        // give no call.
        T t1 = null, t2 = null;
        int index = 0;
        for (T t : coll) {
            if (index == 0) {
                t1 = t;
                index++;
                continue;
            }

            t2 = t;
            consumer.accept(t1, t2);
            t1 = t2;
            index++;
        }
    }

    @SafeVarargs
    public static <K, V> Map<K, V> ofMap(Pair<K, V>... pairs) {
        Map<K, V> map = new HashMap<>();
        // A later pair with the same left value overrides an earlier one.
        for (Pair<K, V> pair : pairs) {
            map.put(pair.getLeft(), pair.getRight());
        }
        return map;
    }

    public static <K, V> Map.Entry<K, V> findOne(Map<K, V> map, BiPredicate<K, V> predicate) {
        if (map == null) {
            return null;
        }
        // Delegates to the inherited findOne over the entry set, adapting the two-argument
        // predicate to a one-argument filter.
        return findOne(map.entrySet(), element -> predicate.test(element.getKey(), element.getValue()));
    }

    /* ------------------- 两两遍历 ------------------- */

    public static <T> void handleEach(List<T> coll, BiConsumer<T, T> handler) {
        // Each unordered pair is visited once with i < j, so 4 elements give 6 calls and elements
        // are never paired with themselves.
        for (int i = 0; i < coll.size(); i++) {
            for (int j = i + 1; j < coll.size(); j++) {
                handler.accept(coll.get(i), coll.get(j));
            }
        }
    }

    /* ------------------- hutool newCollUtil ------------------- */

    public static <T extends Comparable<? super T>> T max(Collection<T> coll) {
        // Returns null for an empty or null collection before handing off to the hutool max.
        if (isEmpty(coll)) {
            return null;
        }
        return cn.hutool.core.collection.CollUtil.max(coll);
    }

    public static <T> Stream<T> stream(Iterable<T> iterable) {
        // A Collection uses its own stream; any other Iterable is wrapped in a sequential stream
        // from its spliterator.
        return iterable instanceof Collection ? ((Collection<T>) iterable).stream()
                : StreamSupport.stream(iterable.spliterator(), false);
    }

    /* ------------------- diff ------------------- */

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiffResult<T> {

        /**
         * coll2中有coll1中没有的
         */
        Collection<T> absent;
        /**
         * 交集
         */
        Collection<T> intersection;
        /**
         * coll1中有coll2中没有的
         */
        Collection<T> extra;
    }

    /* ------------------- diff map ------------------- */

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiffMapResult<K, V> {
        /**
         * map2中有map1中没有的
         */
        Map<K, V> absent;
        /**
         * 交集
         */
        Map<K, V> intersection;
        /**
         * 两个集合都有，值不一样的
         */
        Map<K, V> diff;
        /**
         * map1有map2中没有的
         */
        Map<K, V> extra;
    }

    /**
     * The returned map accepts null values: a null put removes the key rather than throwing as a
     * plain ConcurrentHashMap would.
     */
    public static <K, V> ConcurrentHashMap<K, V> newConcurrentHashMapNoValueNPE() {
        return new ConcurrentHashMapOfNoValueNEP<>();
    }

    public static <K, V> ConcurrentHashMap<K, V> newConcurrentHashMapNoValueNPE(Map<K, V> initialMap) {
        ConcurrentHashMapOfNoValueNEP<K, V> map = new ConcurrentHashMapOfNoValueNEP<>();
        // Goes through the overridden putAll, so entries with null values are dropped; a null
        // initialMap gives an empty map, since filter treats null as empty.
        map.putAll(initialMap);
        return map;
    }

    public static class ConcurrentHashMapOfNoValueNEP<K, V> extends ConcurrentHashMap<K, V> {
        @Override
        public V put(K key, V value) {
            // Putting null removes the key and returns its previous value, so put("a", null) after
            // put("a", 1) returns 1 and leaves "a" absent.
            if (value == null) {
                return remove(key);
            } else {
                return super.put(key, value);
            }
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> m) {
            // Null-valued entries in the argument first remove those keys, then only non-null
            // entries are copied in, using the outer class's filter.
            filter(m, (k, v) -> v == null).forEach((k, v) -> remove(k));
            super.putAll(filter(m, (k, v) -> v != null));
        }

        @Override
        public V putIfAbsent(K key, V value) {
            // A null value never inserts anything; the current mapping, if any, is returned
            // unchanged.
            if (value == null) {
                return get(key);
            } else {
                return super.putIfAbsent(key, value);
            }
        }
    }

    /**
     * 遍历
     */
    public static <K, V> void forEach2(Map<K, V> map, ThConsumer<Integer, K, V> consumer) {
        int index = 0;
        // The index counts entries from 0 in the map's iteration order.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            consumer.accept(index++, entry.getKey(), entry.getValue());
        }
    }

    // 两个集合按key成对遍历
    public static <T, K> void forEach(Collection<T> coll1, Collection<T> coll2, Function<T, K> getKey, ThConsumer<K, T, T> consumer) {
        // Uses the same key function for both collections, which therefore share one element type.
        forEach(coll1, coll2, getKey, getKey, consumer);
    }

    public static <T, U, K> void forEach(Collection<T> coll1, Collection<U> coll2, Function<T, K> getKey1, Function<U, K> getKey2,
                                         ThConsumer<K, T, U> consumer) {
        // Each side is indexed by toMap, so elements with null keys are left out and a repeated
        // key keeps only the last element.
        Map<K, T> map1 = toMap(coll1, getKey1);
        Map<K, U> map2 = toMap(coll2, getKey2);

        Set<K> keys = new HashSet<>(map1.keySet());
        keys.addAll(map2.keySet());

        // Visits the union of keys, and the side that lacks a key gets null: keys {1, 2} and {2,
        // 3} give (1, a1, null), (2, a2, b2) and (3, null, b3), in HashSet order.
        keys.forEach(key -> consumer.accept(key, map1.get(key), map2.get(key)));
    }

    // 范围递增遍历
    public static void range(int start, int end, java.util.function.Consumer<Integer> consumer) {
        range(start, end, 1, consumer);
    }

    public static void range(int start, int end, int step, java.util.function.Consumer<Integer> consumer) {
        // Both ends are inclusive: range(1, 5, 2) visits 1, 3 and 5, and start greater than end
        // visits nothing.
        for (int i = start; i <= end; i = i + step) {
            consumer.accept(i);
        }
    }

    /**
     * 集合是否为空，集合为空（size = 0） 或者 所有元素为空（null或者空串或只有空格） 返回true
     */
    public static boolean isBlank(Collection<?> collection) {
        if (collection == null) {
            return true;
        }
        if (collection.isEmpty()) {
            return true;
        }
        for (Object next : collection) {
            // Non-string elements count as non-blank, so one non-null object of any other type
            // makes the result false.
            if (!cn.hutool.core.util.StrUtil.isBlankIfStr(next)) {
                return false;
            }
        }
        return true;
    }

    public static <T> List<T> pop(LinkedList<T> list, int size) {
        if (isEmpty(list)) {
            return new ArrayList<>();
        }

        List<T> removes = new ArrayList<>();
        // The count is capped at the list size; a zero or negative size makes the loop skip and
        // returns an empty list.
        size = Math.min(size, list.size());
        while (size-- > 0) {
            // Takes elements from the head, so the returned list keeps the list's front-to-back
            // order.
            removes.add(list.pop());
        }
        return removes;
    }

    public static <T> T pop(LinkedList<T> list) {
        // Returns null through the inherited getFirst when the list is empty or null.
        List<T> popList = pop(list, 1);
        return getFirst(popList);
    }

    /**
     * 按key合并添加的集合
     */
    public static <T, K> List<T> merge(Collection<T> coll1, Collection<T> coll2, Function<T, K> getKey, BiFunction<T, T, T> mergeFun) {

        if (coll1 == null || coll2 == null) {
            // If only one side is null, a copy of the other side is returned without any merging.
            return new ArrayList<>(Optional.ofNullable(coll1).orElse(coll2));
        }

        List<T> result = new ArrayList<>();

        Map<K, T> map1 = toMap(coll1, getKey);
        Map<K, T> map2 = toMap(coll2, getKey);

        // The keys are the same ones used for map1 and map2, so every intersection item can be
        // looked up on both sides.
        DiffResult<T> diff = diff(coll1, coll2, getKey);
        // The result lists coll2-only elements first, then coll1-only elements, then the merged
        // shared ones.
        result.addAll(diff.getAbsent());
        result.addAll(diff.getExtra());

        // The shared items are coll1's elements, and their keys fetch the matching pair from both
        // sides; this class's map drops null merge results, so mergeFun returning null removes
        // that key.
        result.addAll(map(diff.getIntersection(), item -> {
            K key = getKey.apply(item);
            return mergeFun.apply(map1.get(key), map2.get(key));
        }));

        return result;
    }

    /**
     * 取首元素
     */
    public static <T> T getFirst(Iterable<T> iterable, Function<T, Boolean> isMatch) {
        // Returns the first match in iteration order, or null when none matches.
        for (T t : iterable) {
            if (isMatch.apply(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * 取首元素下标
     */
    public static <T> int getFirstIndex(Iterable<T> iterable, Function<T, Boolean> isMatch) {
        // The index counts every visited element, so it is the match's position; -1 means no
        // match.
        int index = 0;
        for (T t : iterable) {
            if (isMatch.apply(t)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * 取尾元素
     */
    public static <T> T getLast(Iterable<T> iterable, Function<T, Boolean> isMatch) {
        // Every match is collected, so the whole iterable is always walked; the last one is
        // returned, or null if there is none.
        List<T> list = new ArrayList<>();
        for (T t : iterable) {
            if (isMatch.apply(t)) {
                list.add(t);
            }
        }
        return getLast(list);
    }

    /**
     * 取尾元素下标
     */
    public static <T> int getLastIndex(Iterable<T> iterable, Function<T, Boolean> isMatch) {
        List<Integer> list = new ArrayList<>();
        int index = 0;
        for (T t : iterable) {
            if (isMatch.apply(t)) {
                list.add(index);
            }
            index++;
        }

        // A null last index, meaning no match, becomes -1.
        return Optional.ofNullable(getLast(list)).orElse(-1);
    }
}
