/*
 * Checks that Assert throws the exception class passed in, with the given message, and how
 * requireValidate treats missing values.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AssertTest {
    @Test
    void chosenException() {
        assertEquals("m", assertThrows(IllegalStateException.class, () -> Assert.isTrue(false, "m", IllegalStateException.class)).getMessage());
        Assert.isTrue(true, IllegalStateException.class);
        assertThrows(UnsupportedOperationException.class, () -> Assert.notNull(null, UnsupportedOperationException.class));
        assertThrows(ArithmeticException.class, () -> Assert.notBlank(" ", "b", ArithmeticException.class));
        // A non-empty list and 0 count as present, so nothing is thrown.
        Assert.requireValidate(new IllegalStateException(), "a", List.of(1), 0);
        // An empty list counts as missing.
        assertThrows(IllegalStateException.class, () -> Assert.requireValidate("r", IllegalStateException.class, "a", List.of()));
        // Blank " " and null count as missing while 1 does not, so only a and c are named in the
        // message.
        assertEquals("必填项缺失：a, c", assertThrows(IllegalArgumentException.class, () -> Assert.requireValidate(IllegalArgumentException.class,
                Pair.of("a", " "), Pair.of("b", 1), Pair.of("c", null))).getMessage());
    }
}
