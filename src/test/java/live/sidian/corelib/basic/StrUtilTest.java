/*
 * Checks StrUtil splitting, joining, part stripping and prefix or suffix removal.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StrUtilTest {
    @Test
    void helpers() {
        // The true flags trim parts and drop empty ones.
        assertEquals(List.of("a", "b", "c"), StrUtil.splitByRegex("a, b,,c", ",\\s*", true, true));
        // With both flags false, the middle empty part and the space in " b" stay, but the
        // trailing empty parts are dropped.
        assertEquals(List.of("a", "", " b"), StrUtil.splitByRegex("a;; b;;", ";", false, false));
        // The true flag also puts the separator at both ends.
        assertEquals(",1,2,", StrUtil.join(",", true, List.of(1, 2)));
        // -1 removes the last part and keeps the trailing separator.
        assertEquals("/a/b/", StrUtil.stripPart("/a/b/c/", "/", -1, true));
        // Empty parts are not counted, so part 0 is "a" and the rest is "b/c".
        assertEquals("b/c", StrUtil.stripPart("a//b/c", "/", 0, false));
        assertEquals("a/b", StrUtil.stripPart("a/b", "/", 5, false));
        assertEquals("a", StrUtil.removeRepeatCharSuffix("a//", '/'));
        // Every trailing copy is removed, which can leave an empty string.
        assertEquals("", StrUtil.removeRepeatCharSuffix("//", '/'));
        // Empty parts are skipped and parts are trimmed, so index 1 is "b".
        assertEquals("b", StrUtil.splitAndGet("a,, b", ",", 1));
        assertEquals("x", StrUtil.removePrefixAndSuffix("[x]", "[", "]"));
    }
}
