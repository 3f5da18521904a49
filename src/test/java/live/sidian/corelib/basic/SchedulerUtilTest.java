/*
 * Checks SchedulerUtil.retry: the first call plus the given number of retries, returning the first
 * success or rethrowing the last failure.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SchedulerUtilTest {
    @Test
    void retry() {
        AtomicInteger calls = new AtomicInteger();
        // With 2 retries the call fails twice and succeeds on the third try.
        assertEquals("ok", SchedulerUtil.retry("t", 2, 1, () -> {
            if (calls.incrementAndGet() < 3) throw new IllegalStateException("no");
            return "ok";
        }));
        calls.set(0);
        assertThrows(IllegalStateException.class, () -> SchedulerUtil.retry(null, 1, -1, () -> {
            calls.incrementAndGet();
            throw new IllegalStateException();
        }));
        // One retry means two calls in all, and the negative interval is still accepted.
        assertEquals(2, calls.get());
    }
}
