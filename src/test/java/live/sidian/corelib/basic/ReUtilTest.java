/*
 * Checks ReUtil's match counting and its replacement of one indexed match or of every match.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReUtilTest {
    @Test
    void helpers() {
        // Both "a\n" and "a1" match, so "." also matches a newline.
        assertEquals(2, ReUtil.matchSize("a.", "a\nxa1"));
        assertEquals(0, ReUtil.matchSize(null, "a"));
        // Index 1 is the second match ("2"); "$1" expands to the group, and the "$" already in the
        // input is left as is.
        assertEquals("a1b[2]c$3", ReUtil.replaceByIndex("(\\d)", "a1b2c$3", 1, "[$1]"));
        // An index past the last match leaves the input unchanged.
        assertEquals("a1", ReUtil.replaceByIndex("\\d", "a1", 3, "#"));
        assertEquals("1a2b", ReUtil.replaceEach("(\\w)(\\d)", "a1b2", (m, g) -> g.apply(2) + g.apply(1)));
    }
}
