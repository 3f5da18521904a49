/*
 * Covers DateUtil: month indexes, day-by-day and month traversal with early stop and reverse
 * order, splitting a period into day chunks, day comparison and bounds, date building and
 * half-year bounds.
 */
package live.sidian.corelib.basic;

import live.sidian.corelib.exception.StopIterException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static live.sidian.corelib.basic.DateUtil.*;
import static org.junit.jupiter.api.Assertions.*;

class DateUtilTest {
    static String days(List<Date> l) {
        return l.stream().map(DateUtil::formatDate).collect(Collectors.joining(","));
    }

    @Test
    void monthIndex() {
        // The expected 1203 matches (2000 - 1900) * 12 + 3, and parseMonth maps it back to the
        // first of that month.
        assertEquals(1203, currentMonth(newDate(2000, 3, 15)));
        assertEquals(newDate(2000, 3, 1), parseMonth(1203));
        assertEquals(29, lengthOfMonth(newDate(2024, 2, 10)));
    }

    @Test
    void dayIteration() {
        List<Date> seen = new ArrayList<>();
        traverseDay(parse("2024-02-28 10:00:00"), parse("2024-03-05"), d -> {
            // The StopIterException thrown on the fourth day ends the walk and is not rethrown, so
            // the test goes on.
            if (seen.size() == 3) throw new StopIterException();
            seen.add(d);
        });
        // The start time of 10:00 is still included as its own day, and the leap day 29 Feb is
        // visited.
        assertEquals("2024-02-28,2024-02-29,2024-03-01", days(seen));
        seen.clear();
        // The false flag walks from the end back to the start.
        traverseDay(newDate(2024, 1, 1), newDate(2024, 1, 3), seen::add, false);
        assertEquals("2024-01-03,2024-01-02,2024-01-01", days(seen));
        assertEquals(2, traverseAndMapDay(newDate(2024, 1, 1), newDate(2024, 1, 2), DateUtil::dayOfMonth).get(newDate(2024, 1, 2)));
        seen.clear();
        traverseMonth(newDate(2023, 2, 5), seen::add);
        // February 2023 is not a leap month, so 28 days are visited.
        assertEquals(28, seen.size());
        List<Period> parts = splitByDay(Period.of(newDate(2024, 1, 1), parse("2024-01-10 12:00:00")), 4);
        // Four-day chunks give 1-4 and 5-8, and the remainder chunk is cut short at 10 Jan.
        assertEquals("2024-01-01|2024-01-04,2024-01-05|2024-01-08,2024-01-09|2024-01-10",
                parts.stream().map(Period::toString).collect(Collectors.joining(",")));
    }

    @Test
    void dayComparison() {
        Date t = parse("2024-06-16 01:30:00");
        // The time of day is ignored, and comparing with null gives false.
        assertTrue(equalsDay(t, parse("2024-06-16 23:59:59")) && !equalsDay(t, null));
        assertTrue(isSameDay(t.getTime(), newDate(2024, 6, 16).getTime()));
        assertEquals(newDate(2024, 6, 16).getTime(), beginOfDay(t.getTime()));
        // endOfDay is the last millisecond before the next midnight.
        assertEquals(newDate(2024, 6, 17).getTime() - 1, endOfDay(t.getTime()));
        assertNull(beginOfDay((Long) null));
        // 01:30 is 90 minutes after midnight: 90 * 60 * 1000 = 5,400,000 ms.
        assertEquals(5_400_000, lengthRelateBegin(t));
        // 16 June 2024 is a Sunday and gives 7, and the Monday after gives 1.
        assertEquals(7, dayOfWeek2(t));
        assertEquals(1, dayOfWeek2(newDate(2024, 6, 17)));
    }

    @Test
    void buildDates() {
        assertEquals("2024-02-29 00:00:00", formatDateTime(newDate(2024, 2, 29)));
        // Year 2024, month 1, day 1 here gives 10 February 2024, the first day of the 2024 lunar
        // year.
        assertEquals("2024-02-10", formatDate(newDateByChinese(2024, 1, 1)));
        assertEquals(newDate(2024, 2, 29), toDate("2024-02-29"));
        // An impossible date gives null instead of rolling over into March.
        assertNull(toDate("2024-02-30"));
    }

    @Test
    void halfYear() {
        assertEquals(newDate(2024, 1, 1), beginOfHalfYear(newDate(2024, 6, 15)));
        assertEquals(endOfDay(newDate(2024, 6, 30)), endOfHalfYear(newDate(2024, 3, 1)));
        // 1 July starts the second half, so it is its own half-year start.
        assertEquals(newDate(2024, 7, 1), beginOfHalfYear(newDate(2024, 7, 1)));
        assertEquals(endOfDay(newDate(2024, 12, 31)), endOfHalfYear(newDate(2024, 7, 1)));
    }
}
