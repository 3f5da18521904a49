/*
 * Checks CalendarUtil against the Chinese holiday calendar: single-day checks, counts per month
 * and per range, and the half-open contains check.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class CalendarUtilTest {
    /**
     * DateUtil.parse accepts both "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" strings here.
     */
    static Date d(String s) {
        return DateUtil.parse(s);
    }

    @Test
    void chineseCalendar() {
        assertTrue(CalendarUtil.isHoliday(d("2024-10-01")));
        assertFalse(CalendarUtil.isHoliday(d("2024-10-12")));
        assertTrue(CalendarUtil.isOffDay(d("2025-10-08")));
        assertTrue(CalendarUtil.isWorkDay(d("2026-01-04")));  // 周日补班
        assertEquals(1, CalendarUtil.getDayType(d("2026-02-21")));
        assertEquals(2, CalendarUtil.getDayType(d("2026-03-01")));
        assertEquals(3, CalendarUtil.getDayType(d("2026-02-28")));
        assertEquals(19, CalendarUtil.countWorkDayOfMonth(d("2024-10-15")));
        assertEquals(16, CalendarUtil.countWorkDay(d("2026-02-01"), d("2026-02-28 18:00:00")));
        assertEquals(8, CalendarUtil.countHoliday(d("2025-09-28"), d("2025-10-11")));
        // 28 Sep to 11 Oct inclusive is 3 + 11 = 14 days, so type 4 counts the same days as
        // countTotalDay.
        assertEquals(14, CalendarUtil.countDay(d("2025-09-28"), d("2025-10-11"), 4));
        assertEquals(14, CalendarUtil.countTotalDay(d("2025-09-28"), d("2025-10-11")));
        assertEquals(6, CalendarUtil.countDay(d("2025-09-28"), d("2025-10-11"), 3));
        // The returned map is keyed by epoch milliseconds, so a lookup must use getTime().
        assertEquals(3, CalendarUtil.getDayType(d("2024-09-29"), d("2024-10-01")).get(d("2024-09-30").getTime()));
        assertTrue(CalendarUtil.contains(d("2024-01-01"), d("2024-01-02"), d("2024-01-01 23:59:59")));
        // The end bound is exclusive: 23:59:59 on the 1st is inside, but midnight on the 2nd is
        // not.
        assertFalse(CalendarUtil.contains(d("2024-01-01"), d("2024-01-02"), d("2024-01-02")));
    }
}
