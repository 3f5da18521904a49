/*
 * Exercises CollUtil's list and map helpers: keyed dedup and diff, map diff, order-free equality,
 * grouping, batching, mapping and filtering, aggregates, search, sort, pairwise walks and a
 * null-tolerant concurrent map. Each test builds small inputs, often with the m helper, and
 * asserts the exact result.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import static org.assertj.core.api.Assertions.*;

class CollUtilTest {
    /**
     * Builds a HashMap from alternating key and value arguments with unchecked casts; HashMap
     * allows the null key that groupingBy expects.
     */
    static <K, V> Map<K, V> m(Object... kv) {
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((K) kv[i], (V) kv[i + 1]);
        return map;
    }

    @Test
    void dupAndDistinct() {
        // Only keys seen more than once are kept, each with all its elements; "b" occurs once and
        // is absent.
        assertThat(CollUtil.getDupElements(List.of("a", "b", "a"), s -> s)).isEqualTo(m("a", List.of("a", "a")));
        // Of the elements sharing the key 'a', the first one wins, so a2 is dropped.
        assertThat(CollUtil.distinct(List.of("a1", "b1", "a2"), s -> s.charAt(0))).containsExactlyInAnyOrder("a1", "b1");
        // The true flag removes duplicate results: 'a' comes out once, and first-seen order is
        // kept.
        assertThat(CollUtil.map(List.of("a1", "b1", "a2"), true, s -> s.charAt(0))).containsExactly('a', 'b');
    }

    @Test
    void keyedDiff() {
        // Elements are matched by first char. absent holds the second list's unmatched c2, extra
        // the first list's unmatched a1, and intersection the first list's side of the b pair.
        CollUtil.DiffResult<String> d = CollUtil.diff(List.of("a1", "b1"), List.of("b2", "c2"), s -> s.charAt(0));
        assertThat(d.getAbsent()).containsExactly("c2");
        assertThat(d.getIntersection()).containsExactly("b1");
        assertThat(d.getExtra()).containsExactly("a1");
        // Matched pairs go through the combiner, so b1 and b2 become "b1b2".
        assertThat(CollUtil.intersection(List.of("a1", "b1"), List.of("b2"), s -> s.charAt(0), (x, y) -> x + y)).containsExactly("b1b2");
        assertThat(CollUtil.subtract(List.of(1, 2, 3), List.of(2), Function.identity())).containsExactlyInAnyOrder(1, 3);
    }

    @Test
    void mapDiff() {
        // Map diff: absent holds keys only in b, extra keys only in a, intersection equal entries,
        // and diff the keys whose values differ, carrying a's value (c=3, not 9).
        Map<String, Integer> a = m("a", 1, "b", 2, "c", 3), b = m("b", 2, "c", 9, "d", 4);
        CollUtil.DiffMapResult<String, Integer> d = CollUtil.diff(a, b);
        assertThat(List.of(d.getAbsent(), d.getIntersection(), d.getDiff(), d.getExtra()))
                .containsExactly(m("d", 4), m("b", 2), m("c", 3), m("a", 1));
        assertThat(CollUtil.isSame(a, m("c", 3, "b", 2, "a", 1))).isTrue();
        assertThat(CollUtil.isSame(a, b)).isFalse();
    }

    @Test
    void orderFreeEquality() {
        // The comparison counts copies: a,a,b matches b,a,a but not a,b,b.
        assertThat(CollUtil.isSame(List.of("a", "a", "b"), List.of("b", "a", "a"))).isTrue();
        assertThat(CollUtil.isSame(List.of("a", "a", "b"), List.of("a", "b", "b"))).isFalse();
        // With a key function only the first chars are compared, so {x,y} matches {y,x}.
        assertThat(CollUtil.isSame(List.of("x1", "y2"), List.of("y3", "x4"), s -> s.charAt(0))).isTrue();
        assertThat(CollUtil.equals(Set.of(1, 2), Set.of(2, 1))).isTrue();
        assertThat(CollUtil.equals(null, Set.of(1))).isFalse();
    }

    @Test
    void toMapInvertOfMap() {
        // Keys are list indexes and null elements are skipped, so index 1 is missing.
        assertThat(CollUtil.toMap(Arrays.asList("x", null, "y"))).isEqualTo(m(0, "x", 2, "y"));
        assertThat(CollUtil.toMap(List.of("ab", "cd"), s -> s.charAt(0))).isEqualTo(m('a', "ab", 'c', "cd"));
        assertThat(CollUtil.invertMap(m("a", 1))).isEqualTo(m(1, "a"));
        assertThat(CollUtil.ofMap(Pair.of("k", 1), Pair.of("j", 2))).isEqualTo(m("k", 1, "j", 2));
    }

    @Test
    void groupingBy() {
        // A null key and a null element are both kept. Collections.singletonList is used because
        // List.of rejects null.
        assertThat(CollUtil.groupingBy(Arrays.asList("a1", "b", "a2", null), s -> s == null ? null : s.charAt(0)))
                .isEqualTo(m('a', List.of("a1", "a2"), 'b', List.of("b"), null, Collections.singletonList(null)));
    }

    @Test
    void batchGet() {
        List<List<Integer>> batches = new ArrayList<>();
        CollUtil.batchGet(List.of(1, 2, 3, 4, 5), batches::add, 2);
        // Five elements in batches of 2 give sizes 2, 2 and 1.
        assertThat(batches).containsExactly(List.of(1, 2), List.of(3, 4), List.of(5));
        List<Integer> pages = new ArrayList<>();
        // A total of 120 in pages of 50 needs ceil(120 / 50) = 3 calls, and pages start at 1.
        CollUtil.batchGet(120, 50, (p, s) -> pages.add(p));
        // The callback returns the total (120) on every call, and that again gives three pages,
        // recorded here as p * 10.
        CollUtil.batchGet((p, s) -> pages.add(p * 10) ? 120L : 0L);
        assertThat(pages).containsExactly(1, 2, 3, 10, 20, 30);
    }

    @Test
    void mapAndFilter() {
        assertThat(CollUtil.mapToSet(List.of("a", "bb", "cc"), String::length)).containsExactlyInAnyOrder(1, 2);
        // The true flag skips null elements but keeps the original indexes, giving "0a" and "2c",
        // not "1c".
        assertThat(CollUtil.mapWithIndex(Arrays.asList("a", null, "c"), (i, s) -> i + s, true)).containsExactly("0a", "2c");
        assertThat(CollUtil.filter2(List.of(1, 2, 3), i -> i > 1)).containsExactly(2, 3);
        Map<String, Integer> src = m("a", 1, "b", 2);
        assertThat(CollUtil.filter(src, (k, v) -> v > 1)).isEqualTo(m("b", 2));
        assertThat(CollUtil.filter3(new HashMap<>(src), (k, v) -> CompletableFuture.completedFuture(k.equals("a")))).isEqualTo(m("a", 1));
        assertThat(CollUtil.filter2(new HashMap<>(src), (k, v) -> v == 1)).isEqualTo(m("a", 1));
        assertThat(CollUtil.mapValue(src, v -> v * 10)).isEqualTo(m("a", 10, "b", 20));
        // Entries whose mapped value is null are dropped, so only "a" stays.
        assertThat(CollUtil.mapValue2(src, (k, v) -> v == 1 ? k : null)).isEqualTo(m("a", "a"));
        assertThat(CollUtil.mapKey(src, String::toUpperCase)).isEqualTo(m("A", 1, "B", 2));
        assertThat(CollUtil.mapKey2(src, (k, v) -> k + v)).isEqualTo(m("a1", 1, "b2", 2));
        assertThat(CollUtil.map(src, k -> k + k, v -> -v)).isEqualTo(m("aa", -1, "bb", -2));
        assertThat(CollUtil.filterKey(src, "b"::equals)).isEqualTo(m("b", 2));
        assertThat(CollUtil.filterValue(src, v -> v == 1)).isEqualTo(m("a", 1));
        assertThat(CollUtil.mapToList(src, (k, v) -> k + v)).containsExactlyInAnyOrder("a1", "b2");
    }

    @Test
    void aggregates() {
        List<Double> ds = List.of(2.1, 2.9, 2.5);
        assertThat(CollUtil.max(ds, d -> d)).isEqualTo(2.9);
        assertThat(CollUtil.min(List.of(2.9, 2.1, 2.5), d -> d)).isEqualTo(2.1);
        assertThat(CollUtil.max(List.of("b", "c", "a"))).isEqualTo("c");
        // A null element is skipped in the sum: 1 + 2 = 3.
        assertThat(CollUtil.sumInt(Arrays.asList(1, null, 2))).isEqualTo(3);
        assertThat(CollUtil.sumDouble(List.of(0.5, 1.25))).isEqualTo(1.75);
        // isEqualByComparingTo ignores BigDecimal scale and compares only the numeric value.
        assertThat(CollUtil.sumBigDecimal(List.of(new BigDecimal("0.1"), new BigDecimal("0.2")))).isEqualByComparingTo("0.3");
    }

    @Test
    void search() {
        List<Integer> l = List.of(1, 2, 3, 4);
        assertThat(CollUtil.findIndex(l, i -> i > 2)).isEqualTo(2);
        assertThat(CollUtil.findOne(Map.of("a", 1, "b", 2), (k, v) -> v == 2).getKey()).isEqualTo("b");
        assertThat(CollUtil.getFirst(l, i -> i % 2 == 0)).isEqualTo(2);
        assertThat(CollUtil.getFirstIndex(l, i -> i > 3)).isEqualTo(3);
        assertThat(CollUtil.getLast(l, i -> i % 2 == 1)).isEqualTo(3);
        // -1 means no element matched.
        assertThat(CollUtil.getLastIndex(l, i -> i > 9)).isEqualTo(-1);
        assertThat(CollUtil.getLast(new String[]{"x", "y"})).isEqualTo("y");
    }

    @Test
    void sort() {
        assertThat(CollUtil.sort(new ArrayList<>(List.of(3, 1, 2)))).containsExactly(1, 2, 3);
        List<String> l = new ArrayList<>(List.of("x1", "b1", "a1", "y1"));
        // Elements whose key is in the priority list come first, in that list's order (a, then b);
        // the rest follow.
        assertThat(CollUtil.sort(l, s -> s.charAt(0), List.of('a', 'b'))).containsExactly("a1", "b1", "x1", "y1");
    }

    @Test
    void pairwiseWalks() {
        List<String> out = new ArrayList<>();
        CollUtil.batchTraverse(List.of("a", "b", "c"), (x, y) -> out.add(x + y));
        CollUtil.handleEach(List.of("1", "2", "3"), (x, y) -> out.add(x + y));
        CollUtil.forEach2(Map.of("k", "v"), (i, k, v) -> out.add(i + k + v));
        CollUtil.forEach(List.of("a1"), List.of("a2", "b2"), s -> s.charAt(0), (k, x, y) -> out.add(k + x + y));
        CollUtil.range(1, 5, 2, i -> out.add("" + i));
        // The expected values show each walk: adjacent pairs (ab, bc), every pair i<j (12, 13,
        // 23), an index with each entry (0kv), key-joined pairs with null for a missing side
        // (bnullb2), and a step range that includes its end (1, 3, 5).
        assertThat(out).containsExactly("ab", "bc", "12", "13", "23", "0kv", "aa1a2", "bnullb2", "1", "3", "5");
    }

    @Test
    void concurrentMapAcceptsNull() {
        // Putting a null value removes the key instead of throwing, so a and b go, c stays, and
        // putIfAbsent with null adds nothing.
        Map<String, Integer> map = CollUtil.newConcurrentHashMapNoValueNPE(m("a", 1, "b", 2));
        map.put("a", null);
        map.putAll(m("b", null, "c", 3));
        assertThat(map.putIfAbsent("d", null)).isNull();
        assertThat(map).isEqualTo(m("c", 3));
    }

    @Test
    void smallHelpers() {
        assertThat(CollUtil.asList(new int[]{1, 2})).containsExactly(1, 2);
        // The elements come out as Long, hence 0L, 2L, 4L.
        assertThat(CollUtil.newArrayList(3, i -> i * 2)).containsExactly(0L, 2L, 4L);
        assertThat(CollUtil.stream(() -> List.of(1, 2).iterator()).count()).isEqualTo(2);
        // Blank means every element is null or whitespace; the number 0 is not blank.
        assertThat(CollUtil.isBlank(Arrays.asList(" ", null))).isTrue();
        assertThat(CollUtil.isBlank(List.of(" ", 0))).isFalse();
        LinkedList<Integer> ll = new LinkedList<>(List.of(1, 2, 3));
        // Asking for more elements than the list holds returns all of them.
        assertThat(CollUtil.pop(ll, 5)).containsExactly(1, 2, 3);
        assertThat(CollUtil.merge(List.of("a1", "b1"), List.of("b2", "c2"), s -> s.charAt(0), (x, y) -> x + y))
                .containsExactly("c2", "a1", "b1b2");
    }
}
