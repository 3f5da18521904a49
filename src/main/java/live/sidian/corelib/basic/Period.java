/*
 * Models a half-open time interval in epoch milliseconds and provides the interval arithmetic used
 * across the library. Factories build periods from exclusive ends (of) or inclusive ends (of2).
 * Static helpers test containment, compute intersections of single periods and of lists, and cut a
 * period into fixed-length pieces. getOverlapType classifies how two periods overlap, and merge
 * uses that code to decide which uncovered parts of the second period to append after the first.
 */
package live.sidian.corelib.basic;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Period {
    /**
     * Bounds of the interval: startDate is included and endDate is excluded, which is how the
     * factories and contain(long) treat them.
     */
    Date startDate;
    Date endDate;

    /**
     * Last millisecond inside the period, so an end of 1000 gives 999; getOverlapType and toString
     * use it for inclusive comparisons.
     */
    public Date getIncludeEndDate() {
        return new Date(endDate.getTime() - 1);
    }

    /**
     * Length in milliseconds; an empty or reversed period gives zero or less, which merge relies
     * on to drop pieces.
     */
    public long getLength() {
        return endDate.getTime() - startDate.getTime();
    }

    /**
     * @param startDate 起止时间，包含 startDate，不包含 endDate
     */
    public static Period of(long startDate, long endDate) {
        return new Period(new Date(startDate), new Date(endDate));
    }

    /**
     * @param startDate 起止时间，包含 startDate，不包含 endDate
     */
    public static Period of(Date startDate, Date endDate) {
        return new Period(startDate, endDate);
    }

    /**
     * @param startDate 起止时间，包含 startDate、endDate
     */
    public static Period of2(long startDate, long endDate) {
        // Turns an inclusive end into the exclusive one by adding 1 ms: of2(0, 999) builds [0,
        // 1000).
        return Period.of(startDate, endDate + 1);
    }

    /**
     * @param startDate 起止时间，包含 startDate、endDate
     */
    public static Period of2(Date startDate, Date endDate) {
        return Period.of(startDate.getTime(), endDate.getTime() + 1);
    }

    /**
     * 在某个区间内有效的区间集合
     * @param target 区间
     * @param periods 原区间集合
     * @return 取原区间集合的交集合
     */
    public static List<Period> ofActive(Period target, List<Period> periods) {
        // Clips each period to target and drops the ones that do not overlap it, keeping the input
        // order.
        return periods.stream().map(period -> Period.ofIntersection(target, period))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public boolean contain(long time) {
        return startDate.getTime() <= time && time < endDate.getTime();
    }
    public boolean contain(Date time) {
        return contain(time.getTime());
    }
    public boolean contain(Period period) {
        // Both ends compare with <= and >=, so a period equal to this one counts as contained.
        return startDate.getTime() <= period.getStartDate().getTime() && endDate.getTime() >= period.getEndDate().getTime();
    }

    public static boolean isSameDay(Period period1, Period period2) {
        return DateUtil.isSameDay(period1.getStartDate(), period2.getStartDate()) &&
                DateUtil.isSameDay(period1.getEndDate(), period2.getEndDate());
    }

    public static boolean isSame(Period period1, Period period2) {
        if (period1==null || period2==null)
            return false;
        return period1.getStartDate().getTime() == period2.getStartDate().getTime() &&
                period1.getEndDate().getTime() == period2.getEndDate().getTime();
    }

    public static Period ofIntersection(Period period1, Period period2) {
        // The intersection starts at the later start and ends at the earlier end: [0,10) and
        // [5,20) give [5,10).
        Period period = Period.of(
                Math.max(period1.getStartDate().getTime(), period2.getStartDate().getTime()),
                Math.min(period1.getEndDate().getTime(), period2.getEndDate().getTime())
        );
        // The strict > makes periods that only touch, like [0,5) and [5,10), or that lie apart
        // yield null rather than an empty period.
        if (period.getEndDate().getTime() > period.getStartDate().getTime())
            return period;
        return null;
    }

    public static List<Period> ofIntersection(List<Period> periods1, List<Period> periods2) {
        List<Period> result = new ArrayList<>();
        for (Period period1 : periods1) {
            for (Period period2 : periods2) {
                Period period = ofIntersection(period1, period2);
                if (period != null) {
                    result.add(period);
                }
            }
        }
        // Results from every pair are sorted by start time; overlaps between the results are kept.
        CollUtil.sort(result, Comparator.comparingLong(period -> period.getStartDate().getTime()));
        return result;
    }

    @Override
    public String toString() {
        // Shows the inclusive end, one millisecond before endDate.
        return String.format("%s|%s", DateUtil.formatDate(startDate), DateUtil.formatDate(getIncludeEndDate()));
    }

    /**
     * Cuts the period into consecutive pieces of length ms and clips the last piece at endDate:
     * [0,25) with 10 gives [0,10), [10,20), [20,25). At least one piece is always added, even for
     * an empty period.
     */
    public static List<Period> split(Period period, long length) {
        List<Period> result = new ArrayList<>();
        long start = period.getStartDate().getTime();
        long end = start + length;
        while (true) {
            result.add(Period.of(start, Math.min(end, period.getEndDate().getTime())));
            if (end >= period.getEndDate().getTime())
                break;
            start += length;
            end = start + length;
        }
        return result;
    }

    /**
     * 获取重叠类型
     */
    public static int getOverlapType(Period target, Period period) {
        // Inclusive ends are used, so touching periods such as [0,5) and [5,10), with inclusive
        // ends 4 and 9, are classed as not overlapping.
        long tS = target.getStartDate().getTime();
        long tE = target.getIncludeEndDate().getTime();
        long pS = period.getStartDate().getTime();
        long pE = period.getIncludeEndDate().getTime();
        // not overlap
        if (tE < pS || pE < tS) {
            return -1;
        // equal
        } else if (pS == tS && pE == tE) {
            return 0;
        // contain
        } else if ((pS < tS && pE >= tE) || (pS <= tS && pE > tE)) {
            return 1;
        // start overlap
        } else if (tS < pS && tE >= pS && tE < pE) {
            return 2;
        // end overlap
        } else if (tE > pE && tS > pS && tS <= pE) {
            return 3;
        } else {
            // Type 4 is what remains: target covers period and reaches past it on at least one
            // side, e.g. target [0,10) with period [5,10).
            return 4;
        }
    }

    public static List<Period> merge(Period target, Period period) {
        // The result always begins with target unchanged, and the switch appends only the parts of
        // period that target does not cover, so a piece lying before target still comes after it
        // in the list.
        List<Period> result = CollUtil.newArrayList(target);
        int overlapType = getOverlapType(target, period);
        switch (overlapType) {
            case -1:
                result.add(period);
                break;
            case 0:
            case 4:
                break;
            case 1:
                result.add(Period.of(period.getStartDate(), target.getStartDate()));
                result.add(Period.of(target.getEndDate(), period.getEndDate()));
                break;
            case 2:
                result.add(Period.of(target.getEndDate(), period.getEndDate()));
                break;
            case 3:
                result.add(Period.of(period.getStartDate(), target.getStartDate()));
                break;
            default:
                throw new IllegalStateException();
        }
        // Removes zero-length pieces, such as [0,0) from type 1 when both periods share a start.
        CollUtil.filter(result, p -> p.getLength() > 0);
        return result;
    }
}
