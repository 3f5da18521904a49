/*
 * Formats epoch-millisecond values and arbitrary objects as newline-joined text for debugging,
 * rendering each timestamp through DateUtil.formatDateTime.
 */
package live.sidian.corelib.basic;

import java.util.Date;
import java.util.List;

/**
 * 调试工具类
 */
public class DebugUtil {
    public static String printDate(final Long date) {
        // A null timestamp yields null rather than a formatted string.
        if (date == null) {
            return null;
        }
        return DateUtil.formatDateTime(new Date(date));
    }

    public static String printDate(final Iterable<Long> dates) {
        return printDate(dates, false);
    }

    public static String printDate(final Iterable<Long> dates, boolean sort) {
        List<Long> dateList = CollUtil.newArrayList(dates);
        if (sort) {
            CollUtil.sort(dateList);
        }
        // Each value goes through the single-Long printDate, so null elements map to null before
        // the join.
        List<String> list = CollUtil.map(dateList, DebugUtil::printDate);
        return CollUtil.join(list, "\n");
    }

    public static String printDate(final Long... dates) {
        return printDate(CollUtil.newArrayList(dates));
    }

    public static String printObjs(final Iterable<Object> objs) {
        List<String> list = CollUtil.map(objs, Object::toString);
        return CollUtil.join(list, "\n");
    }

}
