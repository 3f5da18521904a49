/*
 * Runs RedisTimedValue and RedisUtil against Redis inside a Spring Boot context that also exposes
 * AsyncApi. Stored keys take the form key#tenantId, so each tenant set in AppContext sees its own
 * value. ofNormal only stores what is set, ofFetch loads through a supplier on a miss, and ofTimer
 * adds refreshing. calls counts how many times the suppliers run.
 */
package live.sidian.corelib.cache;

import com.fasterxml.jackson.core.type.TypeReference;

import live.sidian.corelib.async.AsyncApi;
import live.sidian.corelib.async.Task;
import live.sidian.corelib.thread.AppContext;
import live.sidian.corelib.thread.ThreadPoolUtil;
import live.sidian.corelib.thread.ThreadUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.serializer.SerializationException;

import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Its context (also the one of AsyncUtilTest) hosts AsyncApi.
 */
@SpringBootTest(classes = RedisTimedValueTest.Cfg.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"util.async.enable=true", "util.async.api-prefix=/redis-helper"})
public class RedisTimedValueTest {
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(AsyncApi.class)
    public static class Cfg {
    }

    static final String K = "redis-helper-rtv-";
    // Captures the full generic type so that stored JSON is read back as Value<List<Long>>.
    final TypeReference<RedisTimedValue.Value<List<Long>>> type = new TypeReference<>() {
    };
    final AtomicInteger calls = new AtomicInteger();

    static List<Long> l(long v) {
        return new ArrayList<>(List.of(v));
    }

    static void tenant(Long id) {
        AppContext.current().setTenantId(id);
    }

    @AfterEach
    void reset() {
        AppContext.reset();
    }

    @Test
    void redisUtil() {
        // A Task whose result is a list holding another Task checks that nested objects keep their
        // types through the round trip.
        var task = new Task<Object>().setKey("k").setResult(new ArrayList<>(List.of(new Task<Long>().setResult(5L))));
        RedisUtil.setEx(K + "u", task, 1, TimeUnit.MINUTES);
        Task<?> back = (Task<?>) RedisUtil.get(K + "u");
        assertEquals(task, back);
        assertEquals(5L, ((List<Task<?>>) back.getResult()).get(0).getResult());
        assertEquals(task, RedisUtil.get(K + "u", Task.class));
        assertEquals(task, RedisUtil.get(K + "u", new TypeReference<Task<List<Object>>>() {
        }));
        // Reading the stored Task as a Map throws a SerializationException instead of returning
        // null.
        assertThrows(SerializationException.class, () -> RedisUtil.get(K + "u", Map.class));
        RedisUtil.delete(K + "u");
        assertNull(RedisUtil.get(K + "u"));
        assertNull(RedisUtil.get(K + "u", Task.class));
    }

    @Test
    void normalAndFetch() {
        tenant(1L);
        var normal = RedisTimedValue.ofNormal(K + "n", 1, type);
        var fetch = RedisTimedValue.ofFetch(K + "f", 1, () -> l(calls.incrementAndGet()), type);
        assertNull(normal.get());
        normal.set(l(3));
        // The first fetch misses, runs the supplier and stores its result, 1.
        assertEquals(List.of(1L), fetch.get());
        // a fresh handle reads what Redis holds; another tenant sees nothing
        assertEquals(List.of(3L), RedisTimedValue.ofNormal(K + "n", 1, type).get());
        // The null supplier is not used, because Redis already holds 1 for this key.
        assertEquals(List.of(1L), RedisTimedValue.ofFetch(K + "f", 1, () -> null, type).get());
        tenant(2L);
        assertNull(normal.get());
        tenant(1L);
        // Waits past the lifetime of 1, so the set value is gone and fetch must call the supplier
        // again, which makes it 2.
        ThreadUtil.sleep(1100);
        assertNull(normal.get());
        assertEquals(List.of(2L), fetch.get());
        // The second read hits Redis, so calls stays at 2.
        assertEquals(List.of(2L), fetch.get());
        fetch.clear();
        assertNull(RedisUtil.get(K + "f#1"));
        var nulls = RedisTimedValue.ofFetch(K + "z", 1, () -> {
            calls.incrementAndGet();
            return null;
        }, type);
        // A null result is not stored, so each get reruns the supplier and calls goes 2, 3, 4.
        assertNull(nulls.get());
        assertNull(nulls.get());
        assertEquals(4, calls.get());
        assertNull(RedisUtil.get(K + "z#1"));
        // an unreadable stored value counts as absent
        RedisUtil.setEx(K + "n#1", "other", 1, TimeUnit.MINUTES);
        assertNull(RedisTimedValue.ofNormal(K + "n", 1, type).get());
        RedisUtil.delete(K + "n#1");
    }

    @Test
    void timer() {
        tenant(3L);
        // Built under tenant 3, yet each get loads under the tenant current at the call: tenant 4
        // gets 1 and tenant 3 gets 2.
        var timer = RedisTimedValue.ofTimer(K + "t", 60, 1, () -> l(calls.incrementAndGet()), type);
        try {
            tenant(4L);
            assertEquals(l(1), timer.get());
            tenant(3L);
            assertEquals(l(2), timer.get());
            timer.refresh();
            // refresh must leave the caller's tenant unchanged.
            assertEquals(3L, AppContext.current().getTenantId());
            RedisUtil.delete(K + "t#3");
            // Waits up to 3 s for the supplier's third run; after it, both the timer and a fresh
            // ofNormal handle on the key must read 3 from Redis.
            long end = System.currentTimeMillis() + 3000;
            while (calls.get() < 3 && System.currentTimeMillis() < end) {
                ThreadUtil.sleep(20);
            }
            assertEquals(l(3), timer.get());
            assertEquals(l(3), RedisTimedValue.ofNormal(K + "t", 60, type).get());
        } finally {
            // Stops the scheduled refresh before both tenants' keys are deleted.
            timer.refreshFuture.cancel(false);
            timer.clear();
            RedisUtil.delete(K + "t#4");
        }
    }

    @Test
    void refreshWhileNewTenantsStore() {
        // refresh runs again and again while another thread adds values for tenants 50 to 249; the
        // test passes if the writer completes without an error.
        var normal = RedisTimedValue.ofNormal(K + "r", 60, type);
        try {
            for (long i = 0; i < 50; i++) {
                tenant(i);
                normal.set(l(i));
            }
            var writer = ThreadPoolUtil.runAsync(() -> {
                for (long i = 50; i < 250; i++) {
                    tenant(i);
                    normal.set(l(i));
                }
            }, true);
            while (!writer.isDone()) {
                normal.refresh();
            }
            writer.join();
        } finally {
            for (long i = 0; i < 250; i++) {
                RedisUtil.delete(K + "r#" + i);
            }
        }
    }

    // The Redis key is built from this class name, the calling method and the tenant, as the
    // cleanup key below shows.
    Integer cached() {
        return CacheUtil.cacheRedis(60, calls::incrementAndGet, new TypeReference<>() {
        });
    }

    @Test
    void cacheRedis() {
        tenant(4L);
        try {
            assertEquals(1, cached());
            // Clearing the local layer forces the next call to go to Redis, which still returns 1
            // without rerunning the supplier.
            CacheUtil.globalRedisTimedCache.clear();
            assertEquals(1, cached());
            assertEquals(1, calls.get());
        } finally {
            RedisUtil.delete(getClass().getName() + "#cached#4");
        }
    }
}
