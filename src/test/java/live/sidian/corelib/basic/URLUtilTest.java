/*
 * Checks the query helpers: values stay percent-encoded, getParam returns the first of repeated
 * keys, and setParam removes every old value of a key and appends the new ones at the end.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class URLUtilTest {
    @Test
    void queryParams() {
        String url = "http://h/p?a=1&b=x%20y&a=2";
        assertEquals("1", URLUtil.getParam(url, "a"));
        assertEquals("x%20y", URLUtil.getParam(url, "b"));
        assertNull(URLUtil.getParam(url, "c"));
        assertEquals(List.of("1", "2"), URLUtil.getMultiParam(url, "a"));
        assertEquals("http://h/p?b=x%20y&a=3&a=4", URLUtil.setParam(url, "a", 3, 4));
    }
}
