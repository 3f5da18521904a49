/*
 * Checks DebugUtil's date and object printing: one line per value, optional sorting, and null
 * input.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DebugUtilTest {
    @Test
    void print() {
        long t1 = DateUtil.parse("2024-01-02 03:04:05").getTime(), t2 = DateUtil.parse("2023-05-06").getTime();
        List<Long> dates = new ArrayList<>(List.of(t1, t2));
        // The true flag prints in ascending order.
        assertEquals("2023-05-06 00:00:00\n2024-01-02 03:04:05", DebugUtil.printDate(dates, true));
        // The caller's list keeps its order after the sorted print.
        assertEquals(List.of(t1, t2), dates);
        // Varargs are printed in the order given.
        assertEquals("2024-01-02 03:04:05\n2023-05-06 00:00:00", DebugUtil.printDate(t1, t2));
        assertNull(DebugUtil.printDate((Long) null));
        assertEquals("1\na", DebugUtil.printObjs(List.of(1, "a")));
    }
}
