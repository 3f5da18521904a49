/*
 * Checks ConvertUtil.convert between strings, numbers, dates, maps, beans and generic lists, and
 * that failed conversions give null.
 */
package live.sidian.corelib.basic;

import com.fasterxml.jackson.core.type.TypeReference;
import live.sidian.corelib.basic.BeanUtilTest.B;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConvertUtilTest {
    @Test
    void convert() {
        assertEquals(12, ConvertUtil.convert(Integer.class, "12"));
        assertEquals("2.5", ConvertUtil.convert(String.class, 2.5));
        // A midnight date formats without a time part; the next line shows a time other than
        // midnight is kept.
        assertEquals("2024-01-02", ConvertUtil.convert(String.class, DateUtil.parse("2024-01-02")));
        assertEquals("2024-01-02 03:04:05", ConvertUtil.convert(String.class, DateUtil.parse("2024-01-02 03:04:05")));
        // A numeric string converts to a Date as epoch milliseconds.
        assertEquals(new Date(1700000000000L), ConvertUtil.convert(Date.class, "1700000000000"));
        assertEquals(DateUtil.parse("2024-01-02"), ConvertUtil.convert(Date.class, "2024-01-02"));
        assertEquals("{\"a\":1}", ConvertUtil.convert(String.class, Map.of("a", 1)));
        assertEquals(new B("a", 1, null), ConvertUtil.convert(B.class, Map.of("name", "a", "age", "1")));
        // An unparsable value gives null rather than an exception, for plain classes and
        // TypeReference targets alike.
        assertNull(ConvertUtil.convert(Integer.class, "x"));
        // Each list element is converted, so the string "1" and the number 2 both become Integer.
        assertEquals(List.of(1, 2), ConvertUtil.convert(new TypeReference<List<Integer>>() {}, List.of("1", 2)));
        assertNull(ConvertUtil.convert(new TypeReference<List<Integer>>() {}, "x"));
    }
}
