/*
 * Checks TryUtil: ignoreException swallows a failure and yields null for a value-returning call,
 * castToRuntime rethrows a checked exception as a RuntimeException with the same message and the
 * original as cause, and castEx wraps it in the requested exception type.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class TryUtilTest {
    @Test
    void wrap() {
        TryUtil.ignoreException(() -> { Integer.parseInt("x"); });
        assertNull(TryUtil.ignoreException(() -> Integer.parseInt("x")));
        assertEquals(1, TryUtil.ignoreException(() -> Integer.parseInt("1")));
        RuntimeException e = assertThrows(RuntimeException.class, () -> TryUtil.castToRuntime(() -> {
            if (true) throw new IOException("io");
        }));
        assertEquals("io", e.getMessage());
        assertInstanceOf(IOException.class, e.getCause());
        assertInstanceOf(IOException.class, assertThrows(IllegalStateException.class,
                () -> TryUtil.castEx(() -> { throw new IOException(); }, IllegalStateException.class)).getCause());
    }
}
