/*
 * Checks that work handed to ThreadPoolUtil runs under the caller's AppContext tenant, how task
 * failures are swallowed or rethrown, delayed and repeated scheduling, the joinAll variants,
 * per-key delayed batching, LockUtil's exclusion and ThreadUtil's method-name lookups. AppContext
 * is reached through current() on each thread and is reset after each test, so a tenant set in one
 * test doesn't reach the next.
 */
package live.sidian.corelib.thread;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ThreadPoolUtilTest {
    /**
     * These helpers read and write the AppContext of whichever thread runs them, so tasks calling
     * them on pool threads see 7 or 8 only if the caller's tenant is carried over.
     */
    static Long tenant() {
        return AppContext.current().getTenantId();
    }

    static void tenant(Long id) {
        AppContext.current().setTenantId(id);
    }

    @AfterEach
    void reset() {
        AppContext.reset();
    }

    @Test
    void tasksSeeCallerTenant() throws Exception {
        tenant(7L);
        var q = new LinkedBlockingQueue<Long>();
        assertEquals(7L, ThreadPoolUtil.submit(ThreadPoolUtilTest::tenant).get());
        ThreadPoolUtil.execute(() -> q.add(tenant()));
        assertEquals(7L, q.poll(2, TimeUnit.SECONDS));
        assertEquals(7L, ThreadPoolUtil.supplyAsync(ThreadPoolUtilTest::tenant).join());
        ThreadPoolUtil.runAsync(() -> q.add(tenant())).join();
        ThreadPoolUtil.executeInNewThread(() -> q.add(tenant())).join();
        assertEquals(List.of(7L, 7L), List.of(q.poll(), q.poll()));
        // Without the flag a failing task yields null instead of an exception; passing true makes
        // join throw CompletionException.
        assertNull(ThreadPoolUtil.submit(() -> 1 / 0).get());
        assertNull(ThreadPoolUtil.supplyAsync(() -> 1 / 0).join());
        assertThrows(CompletionException.class, () -> ThreadPoolUtil.supplyAsync(() -> 1 / 0, true).join());
        assertThrows(CompletionException.class, () -> ThreadPoolUtil.runAsync(() -> tenant(1 / 0L), true).join());
        // Running tasks leaves the caller's own tenant unchanged.
        assertEquals(7L, tenant());
    }

    @Test
    void timeoutsAndSchedules() throws Exception {
        tenant(8L);
        var q = new LinkedBlockingQueue<Long>();
        long start = System.currentTimeMillis();
        ThreadPoolUtil.setTimeout(() -> q.add(tenant()), 50);
        ThreadPoolUtil.schedule(() -> q.add(tenant()), 50, TimeUnit.MILLISECONDS);
        assertEquals(List.of(8L, 8L), List.of(q.poll(2, TimeUnit.SECONDS), q.poll(2, TimeUnit.SECONDS)));
        assertTrue(System.currentTimeMillis() - start >= 50);
        var n = new CountDownLatch(3);
        // The task throws on every run, yet the test expects it to run at least three times, 10 ms
        // apart.
        var f = ThreadPoolUtil.scheduleWithFixedDelay(() -> {
            n.countDown();
            throw new IllegalStateException("x");
        }, 0, 10, TimeUnit.MILLISECONDS);
        assertTrue(n.await(2, TimeUnit.SECONDS));
        f.cancel(false);
    }

    @Test
    void joinAll() {
        var n = new AtomicInteger();
        // The failing middle task is swallowed, so both other tasks still count; with the list
        // call n ends at 3.
        ThreadPoolUtil.joinAll(n::incrementAndGet, () -> tenant(1 / 0L), n::incrementAndGet);
        ThreadPoolUtil.joinAll(List.<Runnable>of(n::incrementAndGet));
        assertEquals(3, n.get());
        assertThrows(CompletionException.class, () -> ThreadPoolUtil.joinAll(true, () -> tenant(1 / 0L)));
        // Results are keyed by input; key 0 divides by zero, so its value is null.
        var map = ThreadPoolUtil.joinAll(List.of(1, 2, 0), k -> 6 / k);
        assertEquals(Arrays.asList(6, 3, null), Arrays.asList(map.get(1), map.get(2), map.get(0)));
        assertEquals(List.of(6, 3), ThreadPoolUtil.joinAllAndGetList(false, List.of(1, 2), k -> 6 / k));
        assertThrows(CompletionException.class, () -> ThreadPoolUtil.joinAllAndGetList(true, List.of(0), k -> 6 / k));
    }

    @Test
    void delayExecutePerTenant() throws Exception {
        var q = new LinkedBlockingQueue<String>();
        // Count 2 and time 300 ms: 1a and 1b fill tenant 1's batch, which reaches its consumer
        // before the last call returns, as the unwaited poll shows, while 2a waits alone until the
        // time passes. Each consumer runs under its batch's tenant.
        var cfg = new DelayBatchExecutor.DelayExecutorConfig().setCount(2L).setTime(300L);
        for (var s : List.of("1a", "2a", "1b")) {
            tenant(Long.valueOf(s.substring(0, 1)));
            ThreadPoolUtil.delayExecute("redis-helper-delay", s, l -> q.add(tenant() + ":" + l), cfg);
        }
        // tenant 1 reached the count at once; tenant 2 waits for the time
        assertEquals("1:[1a, 1b]", q.poll());
        assertNull(q.poll(50, TimeUnit.MILLISECONDS));
        assertEquals("2:[2a]", q.poll(2, TimeUnit.SECONDS));
        assertNull(q.poll(50, TimeUnit.MILLISECONDS));
    }

    @Test
    void delayExecuteFromManyThreads() {
        // first calls for new keys from several threads at once: one executor a key, no batch lost
        var n = new AtomicInteger();
        var threads = new AtomicInteger();
        // Count 1 flushes on every call; 4 threads times 5000 distinct keys gives 20000 batches
        // and 20000 keys left in the map.
        var cfg = new DelayBatchExecutor.DelayExecutorConfig().setCount(1L);
        Runnable r = () -> {
            int t = threads.incrementAndGet();
            for (int i = 0; i < 5000; i++) {
                ThreadPoolUtil.delayExecute("delay-many-" + t + "-" + i, i, l -> n.incrementAndGet(), cfg);
            }
        };
        ThreadPoolUtil.joinAll(true, r, r, r, r);
        assertEquals(20000, n.get());
        assertEquals(20000, ThreadPoolUtil.delayBatchExecutorMap.keySet().stream().filter(k -> k.startsWith("delay-many-")).count());
    }

    @Test
    void lockPerCaller() throws Exception {
        var in = new AtomicInteger();
        var max = new AtomicInteger();
        // in counts the callers inside the lock and max keeps its peak; a peak of 1 means the
        // three callers never overlapped during the 20 ms sleep.
        Runnable r = () -> LockUtil.lock("k", () -> {
            max.accumulateAndGet(in.incrementAndGet(), Math::max);
            ThreadUtil.sleep(20);
            in.decrementAndGet();
        });
        ThreadPoolUtil.joinAll(r, r, r);
        assertEquals(1, max.get());
    }

    @Test
    void methodNames() {
        assertEquals("methodNames", ThreadUtil.getCurrentMethodName());
        assertEquals(getClass().getName() + "#methodNames", ThreadUtil.getCurrentMethodFullName());
        assertEquals(getClass().getName() + "#methodNames", upper());
    }

    /**
     * Returns the full name of its caller, methodNames.
     */
    String upper() {
        return ThreadUtil.getUpperMethodFullName();
    }
}
