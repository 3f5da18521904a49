/*
 * Checks Period as a half-open span [start, end): length, containment, intersection, splitting,
 * clipping and merging.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PeriodTest {
    @Test
    void halfOpenSpans() {
        Period p = Period.of(0, 25);
        // of2 takes an inclusive end, so 0..999 has length 1000.
        assertEquals(1000, Period.of2(0, 999).getLength());
        assertTrue(p.contain(0) && !p.contain(25) && p.contain(Period.of(5, 25)));
        // Spans that only touch at 10 share nothing, so the intersection is null.
        assertNull(Period.ofIntersection(Period.of(0, 10), Period.of(10, 20)));
        assertEquals(List.of(Period.of(0, 10), Period.of(10, 20), Period.of(20, 25)), Period.split(p, 10));
        // [20,30) is clipped to [20,25), and [40,50) lies outside p, so it is dropped.
        assertEquals(List.of(Period.of(20, 25)), Period.ofActive(p, List.of(Period.of(20, 30), Period.of(40, 50))));
        assertEquals(List.of(Period.of(0, 5), Period.of(3, 4), Period.of(10, 25)),
                Period.ofIntersection(List.of(Period.of(10, 30), Period.of(0, 5)), List.of(p, Period.of(3, 4))));
        assertEquals(2, Period.getOverlapType(p, Period.of(20, 30)));
        // The first span is kept whole and only the second's part outside it is added.
        assertEquals(List.of(p, Period.of(25, 30)), Period.merge(p, Period.of(20, 30)));
        // Here [5,10) stays and p is split into the pieces left and right of it.
        assertEquals(List.of(Period.of(5, 10), Period.of(0, 5), Period.of(10, 25)), Period.merge(Period.of(5, 10), p));
    }
}
