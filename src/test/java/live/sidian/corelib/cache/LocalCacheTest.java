/*
 * Checks the in-memory caches against the thread's tenant in AppContext: TimedValue ignores the
 * tenant, MulTimedValue and MulTimedCache keep a separate entry per tenant, and CacheUtil.cache
 * memoises a supplier per calling method and optional key. AppContext is reset after each test so
 * that tenants do not leak between tests.
 */
package live.sidian.corelib.cache;

import live.sidian.corelib.thread.AppContext;
import live.sidian.corelib.thread.ThreadUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class LocalCacheTest {
    static void tenant(Long id) {
        AppContext.current().setTenantId(id);
    }

    @AfterEach
    void reset() {
        AppContext.reset();
    }

    @Test
    void timedValue() {
        TimedValue<String> v = CacheUtil.newTimedValue("a", 200);
        tenant(2L);
        assertEquals("a", v.getValue());
        assertFalse(v.isExpire());
        ThreadUtil.sleep(250);
        assertNull(v.getValue());
        assertTrue(v.isExpire());
        // A value created with only a lifetime holds nothing and counts as expired from the start.
        assertTrue(CacheUtil.newTimedValue(1000).isExpire());
    }

    @Test
    void tenantsDoNotShare() {
        tenant(1L);
        MulTimedValue<String> v = CacheUtil.newMulTimedValue("one", 200);
        MulTimedCache<String> c = CacheUtil.newMulTimedCache(1000);
        c.put("k", "one");
        tenant(2L);
        assertTrue(v.isExpire());
        assertNull(v.getValue());
        assertFalse(c.containsKey("k"));
        v.setValue("two");
        c.put("k", "two");
        // Removing under tenant 2 leaves tenant 1's entry in place, as the read below shows.
        c.remove("k");
        tenant(1L);
        assertEquals("one", v.getValue(true));
        assertEquals("one", c.get("k", false));
        ThreadUtil.sleep(250);
        assertTrue(v.isExpire());
    }

    /**
     * JUnit creates a new instance for each test method, so this counter starts at zero in each
     * test.
     */
    final AtomicInteger runs = new AtomicInteger();

    Integer first() {
        return CacheUtil.cache(runs::incrementAndGet);
    }

    Integer second() {
        return CacheUtil.cache(runs::incrementAndGet);
    }

    Integer keyed(String key) {
        return CacheUtil.cache(key, runs::incrementAndGet);
    }

    @Test
    void cacheByMethod() {
        assertEquals(1, first());
        assertEquals(1, first());
        // A different calling method gets its own entry even with an identical supplier, so the
        // supplier runs again.
        assertEquals(2, second());
        assertEquals(2, second());
        assertEquals(3, keyed("a"));
        assertEquals(3, keyed("a"));
        assertEquals(4, keyed("b"));
        assertNull(CacheUtil.cache(() -> null));
    }
}
