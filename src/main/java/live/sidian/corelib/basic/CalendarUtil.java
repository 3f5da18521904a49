/*
 * Answers working-day questions about statutory holidays using a holiday.json resource that is
 * read once, when the class loads. Each year's entries are parsed from string form into HolidayDo,
 * then into Holiday with real Date values, and stored in allHolidayMap under the year. Every query
 * looks up the date's year there. A holiday is a date listed in some entry's days. An off day is
 * one inside a rest range, or a weekend that is not a listed make-up work day. Most counting
 * methods walk each day of an inclusive range and apply these checks.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.lang.TypeReference;
import lombok.Data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 日历工具类
 */
public class CalendarUtil {

    /**
     * 节假日
     */
    @Data
    static class HolidayDo {

        /**
         * 节假日别名
         */
        String label;

        /**
         * 放假日
         */
        List<String> days = new ArrayList<>();

        /**
         * 休假起始日期
         */
        String restStart;

        /**
         * 休假终止日期
         */
        String restEnd;

        /**
         * 调休日期
         */
        List<String> work = new ArrayList<>();

    }

    /**
     * 节假日
     */
    @Data
    static class Holiday {

        /**
         * 节假日别名
         */
        String label;

        /**
         * 放假日
         */
        List<Date> days = new ArrayList<>();

        /**
         * 休假起始日期
         */
        Date restStart;

        /**
         * 休假终止日期
         */
        Date restEnd;

        /**
         * 调休日期
         */
        List<Date> work = new ArrayList<>();

        /**
         * Dates are parsed in yyyy-MM-dd form. restEnd is moved to the last millisecond of its day
         * so the inclusive range test in isOffDay covers that whole final day, while restStart
         * stays at midnight.
         */
        static Holiday of(HolidayDo holidayDo) {
            // 转换
            Holiday holiday = new Holiday();
            holiday.setLabel(holidayDo.getLabel());
            holiday.setDays(CollUtil.map(holidayDo.days, item -> DateUtil.parse(item, "yyyy-MM-dd")));
            holiday.setRestStart(DateUtil.parse(holidayDo.getRestStart(), "yyyy-MM-dd"));
            holiday.setRestEnd(DateUtil.endOfDay(DateUtil.parse(holidayDo.getRestEnd(), "yyyy-MM-dd")));
            holiday.setWork(CollUtil.map(holidayDo.work, item -> DateUtil.parse(item, "yyyy-MM-dd")));
            return holiday;
        }

    }

    /**
     * 所有天数信息
     */
    static Map<Integer, List<Holiday>> allHolidayMap = new HashMap<>();

    static {
        // Expects a JSON object whose keys are year numbers as strings, each mapping to a list of
        // holidays; Convert.toInt below turns each key into the Integer map key.
        String str = ResourceUtil.readUtf8Str("holiday.json");
        Map<String, List<HolidayDo>> listMap = cn.hutool.json.JSONUtil
                .toBean(str, new TypeReference<Map<String, List<HolidayDo>>>() {
                }, false);

        listMap.forEach((year, holidays) -> {
            allHolidayMap.put(Convert.toInt(year), CollUtil.map(holidays, Holiday::of));
        });
    }

    /**
     * Returns the stored list, or a new empty list when the year is absent or its list is empty,
     * so callers never receive null.
     */
    private static List<Holiday> getHolidays(int year) {
        List<Holiday> holidays = allHolidayMap.get(year);
        return CollUtil.isNotEmpty(holidays) ? holidays : new ArrayList<>();
    }

    /**
     * 是不是法定节假日
     */
    public static boolean isHoliday(Date date) {
        // Only the date's own year and only the days lists are searched, so a day inside a rest
        // range but not listed in days is not a holiday here.
        List<Holiday> holidays = getHolidays(DateUtil.year(date));

        return holidays
                .stream().flatMap(holiday -> holiday.getDays().stream())
                .anyMatch(tDate -> DateUtil.equalsDay(tDate, date));
    }

    /**
     * 不是上班日
     */
    public static boolean isOffDay(Date date) {
        int year = DateUtil.year(date);
        // The entries are copied into a new list before addAll so the list stored in allHolidayMap
        // is not extended. Entries keyed by the following year are included, so a rest range or
        // make-up day filed there but falling in this year still matches.
        List<Holiday> holidays = new ArrayList<>(getHolidays(year));
        holidays.addAll(getHolidays(year + 1));
        return isOffDay(date, holidays);
    }

    /**
     * Checks run in a fixed order of precedence: a rest range beats a make-up work day, which
     * beats the weekend rule. For example, a Saturday listed in work returns false, and a weekday
     * inside a rest range returns true.
     */
    private static boolean isOffDay(Date date, List<Holiday> holidays) {
        // 处于休假范围内的天数
        boolean inRestRange = holidays.stream().anyMatch(holiday ->
                date.getTime() >= holiday.getRestStart().getTime()
                        && date.getTime() <= holiday.getRestEnd().getTime()
        );
        if (inRestRange) {
            return true;
        }

        // 是否标明是调休日
        boolean isMakeUpWorkDay = holidays.stream()
                .flatMap(holiday -> holiday.getWork().stream())
                .anyMatch(tDate -> DateUtil.equalsDay(tDate, date));
        if (isMakeUpWorkDay) {
            return false;
        }

        // 是否是周末
        if (DateUtil.isWeekend(date)) {
            return true;
        }

        return false;
    }

    /**
     * 是上班日
     */
    public static boolean isWorkDay(Date date) {
        return !isOffDay(date);
    }

    /**
     * 一段时间内有多少工作日
     */
    public static long countWorkDay(Date startDate, Date endDate) {
        // AtomicLong serves only as a counter the lambda can change, since captured locals must be
        // effectively final; each day's check reloads the holiday lists.
        AtomicLong count = new AtomicLong();
        DateUtil.traverseDay(startDate, endDate, date -> {
            if (isWorkDay(date)) {
                count.getAndIncrement();
            }
        });
        return count.get();
    }

    /**
     * 一段时间内有多少天
     */
    public static long countTotalDay(Date startDate, Date endDate) {
        // With reset true, betweenDay compares day starts, and adding 1 counts both ends, so equal
        // start and end give 1 and consecutive days give 2.
        return DateUtil.betweenDay(startDate, endDate, true) + 1;
    }

    /**
     * 一段时间内有多少假日
     */
    public static long countHoliday(Date startDate, Date endDate) {
        AtomicLong count = new AtomicLong();
        DateUtil.traverseDay(startDate, endDate, date -> {
            if (isHoliday(date)) {
                count.getAndIncrement();
            }
        });
        return count.get();
    }

    /**
     * 一段时间内某类型的天数（类型 4 表示所有天）
     */
    public static long countDay(Date startDate, Date endDate, int dayType) {
        AtomicLong count = new AtomicLong();
        DateUtil.traverseDay(startDate, endDate, date -> {
            // Type 4 counts every day without classifying it; any other value is compared with
            // getDayType, so a value outside 1 to 4 counts nothing.
            if (Objects.equals(dayType, 4) || Objects.equals(dayType, getDayType(date))) {
                count.getAndIncrement();
            }
        });
        return count.get();
    }

    /**
     * 日期类型
     * 1. 假日 2. 周末 3. 上班
     */
    public static Integer getDayType(Date date) {

        // Order matters: a listed holiday reports 1 even though it is also an off day. A weekend,
        // or a rest-range day not in days, falls through to 2. Everything else, including a
        // weekend make-up work day, is 3.
        if (isHoliday(date)) {
            return 1;
        } else if (isOffDay(date)) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * 日期类型
     * 1. 假日 2. 周末 3. 上班
     */
    public static Map<Long, Integer> getDayType(Date startDate, Date endDate) {

        Map<Long, Integer> result = new HashMap<>();
        DateUtil.traverseDay(startDate, endDate, date -> {
            // Keys are the start-of-day millisecond values produced by traverseDay.
            result.put(date.getTime(), getDayType(date));
        });
        return result;
    }

    /**
     * 一个月内有多少工作日
     */
    public static long countWorkDayOfMonth(Date month) {
        // traverseDay truncates both month ends to day starts, so every day of the month is
        // checked once.
        return countWorkDay(DateUtil.beginOfMonth(month), DateUtil.endOfMonth(month));
    }

    /**
     * 时间范围（左闭右开）是否包含某时间
     */
    public static boolean contains(Date start, Date end, Date target) {
        // The range is half-open: a target equal to start is included, and one equal to end is
        // excluded.
        return target.getTime() >= start.getTime() && target.getTime() < end.getTime();
    }

    /**
     * 获取当月有多少天
     */
    public static long lengthOfMonth(Date month) {
        // The day-of-month of the month's last day equals its length, e.g. 29 for a leap-year
        // February.
        Calendar endOfMonth = DateUtil.calendar(DateUtil.endOfMonth(month));
        return endOfMonth.get(Calendar.DAY_OF_MONTH);
    }

}
