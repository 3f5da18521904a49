/*
 * Checks NumberUtil's tolerance-based double comparison, null-aware equality and whole-number
 * test.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NumberUtilTest {
    @Test
    void compareDoubles() {
        assertEquals(0, NumberUtil.compare(0.1 + 0.2, 0.3));
        // The default tolerance is smaller than the 0.00001 gap, so these differ.
        assertEquals(-1, NumberUtil.compare(1.0, 1.00001));
        // 1.3 - 1.0 = 0.3 is beyond the 0.2 tolerance, while 1.1 - 1.0 = 0.1 on the next line is
        // within it.
        assertEquals(1, NumberUtil.compare(1.3, 1.0, 0.2));
        assertEquals(0, NumberUtil.compare(1.1, 1.0, 0.2));
        assertTrue(NumberUtil.equalsAllowError(null, null) && !NumberUtil.equalsAllowError(1.0, null));
        assertTrue(NumberUtil.isInteger(2.0) && !NumberUtil.isInteger(2.5) && !NumberUtil.isInteger(Double.NaN));
    }
}
