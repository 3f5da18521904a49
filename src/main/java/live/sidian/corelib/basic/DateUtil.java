/*
 * Extends hutool's DateUtil with month numbering, day iteration, range splitting and null-tolerant
 * day helpers. Its beginOfDay and endOfDay overloads return null for null input, and methods in
 * this class call them by name. traverseDay is the core iterator: it truncates both ends to the
 * start of the day and visits every day inclusively. A handler can stop it early by throwing
 * StopIterException. The month and map helpers build on it.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.ChineseDate;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.SystemPropsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import live.sidian.corelib.exception.StopIterException;

/**
 * 基于hutool DateUtil
 */
public class DateUtil extends cn.hutool.core.date.DateUtil {

    /**
     * 获取日期所在月的序号（自1900年起的月数，从1开始）
     */
    public static long currentMonth(Date date) {
        // getYear counts years since 1900 and getMonth is zero-based, so year offset y and month m
        // give y*12+m+1. For example, y=124 and m=2 give 1491, and the first month of offset 0 is
        // 1.
        return date.getYear() * 12L + date.getMonth() + 1;
    }

    /**
     * 将月序号转为该月第一天
     */
    public static Date parseMonth(long month) {
        // Inverse of currentMonth: 1491 gives y=1490/12=124 and m=1490%12=2, hence new Date(124,
        // 2, 1). Subtracting 1 first keeps 12 in y=0 with m=11.
        long y = (month - 1) / 12;
        long m = (month - 1) % 12;
        return new Date((int) y, (int) m, 1);
    }

    /**
     * 获取当月有多少天
     */
    public static long lengthOfMonth(Date month) {
        // The day-of-month of the last day equals the month length.
        Calendar endOfMonth = DateUtil.calendar(DateUtil.endOfMonth(month));
        return endOfMonth.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 星期（周日改为7）
     */
    public static int dayOfWeek2(Date date) {
        // hutool's dayOfWeek follows Calendar numbering, Sunday 1 through Saturday 7. Subtracting
        // 1 gives Monday 1 to Saturday 6 and Sunday 0, which is mapped to 7.
        int t = DateUtil.dayOfWeek(date) - 1;
        return t != 0 ? t : 7;
    }

    /**
     * 遍历每一天
     */
    public static void traverseDay(Date startDate, Date endDate, Consumer<Date> handler) {
        traverseDay(startDate, endDate, handler, true);
    }

    /**
     * 遍历每一天
     */
    public static <T> Map<Date, T> traverseAndMapDay(Date startDate, Date endDate, Function<Date, T> handler) {
        Map<Date, T> map = new HashMap<>();
        traverseDay(startDate, endDate, date -> {
            // Keys are the start-of-day Dates handed to the handler, one per day.
            map.put(date, handler.apply(date));
        });
        return map;
    }

    /**
     * 遍历每一天
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param handler   处理回调函数
     * @param order     是否升序
     */
    public static void traverseDay(Date startDate, Date endDate, Consumer<Date> handler, boolean order) {
        // A StopIterException from the handler ends the walk quietly; days already handled stay
        // handled, and other exceptions propagate.
        try {
            doTraverseDay(startDate, endDate, handler, order);
        } catch (StopIterException e) {
        }
    }

    private static void doTraverseDay(Date startDate, Date endDate, Consumer<Date> handler, boolean order) {
        // Truncation makes the end date's day inclusive whatever its time and keeps each visited
        // Date at midnight; offsetDay steps one calendar day at a time.
        startDate = beginOfDay(startDate);
        endDate = beginOfDay(endDate);
        if (order) {
            for (Date date = startDate; date.getTime() <= endDate.getTime();
                 date = offsetDay(date, 1)) {
                handler.accept(date);
            }
        } else {
            // The descending walk starts at the end day and finishes with the start day.
            for (Date date = endDate; date.getTime() >= startDate.getTime();
                 date = offsetDay(date, -1)) {
                handler.accept(date);
            }
        }
    }

    /**
     * 遍历每一天
     */
    public static void traverseMonth(Date month, Consumer<Date> handler) {
        traverseDay(beginOfMonth(month), endOfMonth(month), handler);
    }

    /**
     * Turns the period into the half-open span from its first day start to the start of the day
     * after its inclusive end. It then cuts that span into consecutive pieces of dayNum days, the
     * last one clipped to the span. For example, a five-day period with dayNum 2 yields pieces of
     * 2, 2 and 1 days.
     */
    public static List<Period> splitByDay(Period period, int dayNum) {
        Date startDate = DateUtil.beginOfDay(period.getStartDate());
        Date endDate = DateUtil.offsetDay(DateUtil.beginOfDay(period.getIncludeEndDate()), 1);
        List<Period> result = new ArrayList<>();

        Date pStart = startDate;
        Date pEnd = offsetDay(pStart, dayNum);
        while (pStart.getTime() < endDate.getTime()) {
            result.add(Period.of(pStart.getTime(), Math.min(pEnd.getTime(), endDate.getTime())));
            pStart = pEnd;
            pEnd = offsetDay(pStart, dayNum);
        }

        return result;
    }

    public static boolean equalsDay(Date date1, Date date2) {
        // Null on either side counts as not equal rather than throwing.
        if (date1 == null || date2 == null) {
            return false;
        }
        return beginOfDay(date1).getTime() == beginOfDay(date2).getTime();
    }

    public static boolean equalsDay(long date1, long date2) {
        return equalsDay(new Date(date1), new Date(date2));
    }

    public static Long beginOfDay(Long date) {
        if (date == null) {
            return null;
        }
        return beginOfDay(new Date(date)).getTime();
    }

    /**
     * Delegates to the parent explicitly by class name, since an unqualified call would resolve to
     * this overload and recurse.
     */
    public static DateTime beginOfDay(Date date) {
        if (date == null) {
            return null;
        }
        return cn.hutool.core.date.DateUtil.beginOfDay(date);
    }

    public static Long endOfDay(Long date) {
        if (date == null) {
            return null;
        }
        return endOfDay(new Date(date)).getTime();
    }

    public static DateTime endOfDay(Date date) {
        if (date == null) {
            return null;
        }
        return cn.hutool.core.date.DateUtil.endOfDay(date);
    }

    /**
     * Returns the milliseconds elapsed since midnight of the date's own day.
     */
    public static long lengthRelateBegin(Date date) {
        DateTime beginOfDay = DateUtil.beginOfDay(date);
        return date.getTime() - beginOfDay.getTime();
    }

    public static Date newDate(int year, int month, int date) {
        GregorianCalendar calendar = new GregorianCalendar();
        // clear() zeroes every field, including the time, so the result is midnight; month is
        // taken 1-based and shifted to Calendar's 0-based numbering.
        calendar.clear();
        calendar.set(year, month - 1, date);
        return calendar.getTime();
    }

    /**
     * Arguments are lunar year, month and day as hutool ChineseDate reads them; newDateByChinese
     * returns the matching Gregorian date.
     */
    public static ChineseDate newChineseDate(int chineseYear, int chineseMonth, int chineseDay) {
        return new ChineseDate(chineseYear, chineseMonth, chineseDay);
    }

    public static Date newDateByChinese(int chineseYear, int chineseMonth, int chineseDay) {
        return newChineseDate(chineseYear, chineseMonth, chineseDay).getGregorianDate();
    }

    public static boolean isSameDay(long date1, long date2) {
        return isSameDay(new Date(date1), new Date(date2));
    }

    /**
     * 上半年/下半年
     */
    public static Date beginOfHalfYear(Date date) {
        // month() is zero-based, hence the +1; months 1 to 6 belong to the first half.
        int month = DateUtil.month(date) + 1;
        if (1 <= month && month <= 6) {
            return newDate(DateUtil.year(date), 1, 1);
        }
        return newDate(DateUtil.year(date), 7, 1);
    }

    public static Date endOfHalfYear(Date date) {
        int month = DateUtil.month(date) + 1;
        if (1 <= month && month <= 6) {
            // Uses the end of the half's last day, so the value covers that whole day.
            return endOfDay(newDate(DateUtil.year(date), 6, 30));
        }
        return endOfDay(newDate(DateUtil.year(date), 12, 31));
    }

    public static synchronized Date toDate(String dateStr) {
        // Lenient parsing is switched off so invalid dates fail instead of rolling over, then the
        // previous setting is restored even when parsing throws. The property is process-wide:
        // calls of toDate take turns, so each restores the setting it found, but other parsers
        // still see the change while this runs.
        String oldProperty = SystemPropsUtil.get(SystemPropsUtil.HUTOOL_DATE_LENIENT);
        try {
            SystemPropsUtil.set(SystemPropsUtil.HUTOOL_DATE_LENIENT, "false");
            return Convert.toDate(dateStr);
        } finally {
            SystemPropsUtil.set(SystemPropsUtil.HUTOOL_DATE_LENIENT, oldProperty);
        }
    }
}
