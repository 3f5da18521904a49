/*
 * Spring Boot tests for AsyncUtil task tracking in Redis: task keys with run, success and fail
 * states, key strategies, the IGNORE execute strategy and the task REST endpoint. Tasks are held
 * open with a latch so the run state can be asserted, and await polls until a task leaves that
 * state. The tenant id set in AppContext is cleared after each test.
 */
package live.sidian.corelib.async;

import live.sidian.corelib.cache.RedisTimedValueTest;
import live.sidian.corelib.cache.RedisUtil;
import live.sidian.corelib.exception.BizException;
import live.sidian.corelib.thread.AppContext;
import live.sidian.corelib.thread.ThreadUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;
import static live.sidian.corelib.async.AsyncOption.KEY_STRATEGY.*;

@SpringBootTest(classes = RedisTimedValueTest.Cfg.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"util.async.enable=true", "util.async.api-prefix=/redis-helper"})
class AsyncUtilTest {
    @Autowired
    TestRestTemplate rest;

    // Without this, a tenant set by one test could leak into the task keys of a later test on the
    // same thread.
    @AfterEach
    void reset() {
        AppContext.reset();
    }

    static Task<Object> await(String key) {
        // Polls every 10 ms while the status is run, giving up after 3 seconds and returning the
        // last task read.
        long end = System.currentTimeMillis() + 3000;
        Task<Object> task;
        while ("run".equals((task = AsyncUtil.getTask(key)).getStatus()) && System.currentTimeMillis() < end) {
            ThreadUtil.sleep(10);
        }
        return task;
    }

    // Blocks the task until the gate opens or 3 seconds pass; returning 0 lets it serve as a task
    // result.
    static int hold(CountDownLatch gate) {
        try {
            gate.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        return 0;
    }

    @Test
    void startRecordsState() {
        var gate = new CountDownLatch(1);
        String key = AsyncUtil.start(() -> {
            hold(gate);
            return 42L;
        });
        assertTrue(key.startsWith("async-task-"));
        // The gate is still closed, so the task cannot have finished yet.
        assertEquals("run", AsyncUtil.getTask(key).getStatus());
        gate.countDown();
        assertEquals(new Task<>().setKey(key).setStatus("success").setResult(42L), await(key));
        String failed = AsyncUtil.start(() -> {
            throw new IllegalStateException("boom");
        }, true);
        assertEquals(new Task<>().setKey(failed).setStatus("fail").setFailMsg("boom"), await(failed));
    }

    @Test
    void keyAndExecuteStrategies() {
        AppContext.current().setTenantId(9L);
        var o = new AsyncOption().setCustomKey("redis-helper-k");
        // With tenant 9 and custom key redis-helper-k, the three strategies give a
        // tenant-prefixed, a prefixed and a bare key.
        assertEquals("async-task-9-redis-helper-k", o.setKeyStrategy(TENANT_CUSTOM).getTaskKey());
        assertEquals("async-task-redis-helper-k", o.setKeyStrategy(CUSTOM).getTaskKey());
        assertEquals("redis-helper-k", o.setKeyStrategy(FULL_CUSTOM).getTaskKey());
        // CUSTOM without a custom key is rejected with BizException.
        assertThrows(BizException.class, () -> AsyncUtil.start(() -> 1, false, new AsyncOption().setKeyStrategy(CUSTOM)));
        var gate = new CountDownLatch(1);
        var runs = new AtomicInteger();
        o.setExecuteStrategy(AsyncOption.EXECUTE_STRATEGY.IGNORE);
        String key = AsyncUtil.start(() -> {
            runs.incrementAndGet();
            return hold(gate);
        }, false, o);
        // While the first task holds the gate, a second start with IGNORE returns the same key and
        // its supplier never runs, so runs stays 1.
        assertEquals(key, AsyncUtil.start(runs::incrementAndGet, false, o));
        gate.countDown();
        assertEquals("success", await(key).getStatus());
        assertEquals(1, runs.get());
        // Once the first task has finished, the same key can run again; the result 2 is the second
        // increment.
        AsyncUtil.start(runs::incrementAndGet, false, o);
        assertEquals(2, await(key).getResult());
        // Removes the fixed key so later runs start without a stored task.
        RedisUtil.delete(key);
    }

    @Test
    void restGetTask() {
        String key = AsyncUtil.start(() -> "done");
        await(key);
        Map<?, ?> body = rest.getForObject("/redis-helper/task/get?taskKey=" + key, Map.class);
        assertEquals(Map.of("key", key, "status", "success", "result", "done"), Map.of("key", body.get("key"),
                "status", body.get("status"), "result", body.get("result")));
        // Without util.async.enable, no AsyncApi bean is created even with the prefix set.
        new WebApplicationContextRunner().withUserConfiguration(AsyncApi.class)
                .withPropertyValues("util.async.api-prefix=/redis-helper")
                .run(ctx -> assertTrue(ctx.getBeansOfType(AsyncApi.class).isEmpty()));
    }
}
