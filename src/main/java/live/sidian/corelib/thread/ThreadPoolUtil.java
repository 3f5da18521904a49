/*
 * Runs tasks on a shared bounded pool, a scheduled pool, a Timer or a fresh thread, wrapping each
 * in a proxy that runs it under the submitting thread's AppContext. A proxy captures that context
 * and thread id when built, installs the context before the task, logs any exception and rethrows
 * or swallows it per throwEx, then resets the context unless it ran on the submitting thread. The
 * joinAll helpers fan tasks out through runAsync or supplyAsync and block on the futures.
 * delayExecute caches one DelayBatchExecutor per key in a static map.
 */
package live.sidian.corelib.thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.JSONUtil;
import live.sidian.corelib.thread.DelayBatchExecutor.DelayExecutorConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolUtil {

    private static final Logger log = LoggerFactory.getLogger(ThreadPoolUtil.class);
    /**
     * Up to 8 threads run tasks; more wait in a queue of 1000, threads grow to 16 only once it is
     * full, and beyond that CallerRunsPolicy runs the task on the submitting thread. Threads above
     * 8 exit after 3 idle minutes.
     */
    static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            8,
            16,
            3,
            TimeUnit.MINUTES,
            new ArrayBlockingQueue<>(1000),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    static final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(4);

    public static <T> Future<T> submit(Callable<T> task) {
        // With throwEx false, a failing callable is logged and the future yields null instead of
        // failing.
        return executor.submit(new CallableProxy<>(task));
    }

    public static void execute(Runnable task) {
        executor.execute(new RunnableProxy(task));
    }

    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> task) {
        return supplyAsync(task, false);
    }

    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> task, boolean throwEx) {
        // With throwEx true the supplier's exception completes the future exceptionally, so join
        // throws CompletionException; otherwise the result is null.
        return CompletableFuture.supplyAsync(new SupplierProxy<>(task, throwEx), executor);
    }

    public static CompletableFuture<Void> runAsync(Runnable task) {
        return runAsync(task, false);
    }

    public static CompletableFuture<Void> runAsync(Runnable task, boolean throwEx) {
        return CompletableFuture.runAsync(new RunnableProxy(task, throwEx), executor);
    }

    public static CompletableFuture<Void> executeInNewThread(Runnable task) {
        var future = new CompletableFuture<Void>();
        // The proxy is built here, on the caller's thread, so it captures the caller's context;
        // its throwEx is false, so a failing task is logged and the future still completes with
        // null.
        var proxy = new RunnableProxy(task);
        new Thread(() -> {
            try {
                proxy.run();
                future.complete(null);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }).start();
        return future;
    }

    /**
     * One Timer thread fires every setTimeout; each callback only hands its task to the pool, so a
     * slow task does not hold up later timeouts.
     */
    static Timer timer = new Timer();

    public static void setTimeout(Runnable task, long delay) {
        // The timer proxy installs the caller's context before execute builds a RunnableProxy, so
        // the context carries on to the pool task.
        timer.schedule(new TimerTaskProxy(() -> {
            execute(task);
        }), delay);
    }

    public static void joinAll(Runnable... tasks) {
        joinAll(false, tasks);
    }

    /**
     * All tasks start before any join, so the call returns once the slowest finishes; with throwEx
     * true the first failed future reached in join order throws CompletionException.
     */
    public static void joinAll(boolean throwEx, Runnable... tasks) {
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (Runnable task : tasks) {
            futures.add(runAsync(task, throwEx));
        }
        futures.forEach(CompletableFuture::join);
    }

    /**
     * Uses throwEx false, so failures are logged and the joins still return normally.
     */
    public static void joinAll(Collection<Runnable> tasks) {
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (Runnable task : tasks) {
            futures.add(runAsync(task));
        }
        futures.forEach(CompletableFuture::join);
    }

    public static <K, V> Map<K, V> joinAll(Collection<K> keys, Function<K, V> func) {
        return joinAll(false, keys, func);
    }

    public static <K, V> Map<K, V> joinAll(boolean throwEx, Collection<K> keys, Function<K, V> func) {
        // A key whose func fails with throwEx false gets null from its future.
        var futureMap = CollUtil.toMap(keys, Function.identity(), key -> ThreadPoolUtil.supplyAsync(() -> func.apply(key), throwEx));
        return CollUtil.mapValue(futureMap, CompletableFuture::join);
    }

    public static <K, V> List<V> joinAllAndGetList(boolean throwEx, Collection<K> keys, Function<K, V> func) {
        return new ArrayList<>(joinAll(throwEx, keys, func).values());
    }

    static Map<String, DelayBatchExecutor<?>> delayBatchExecutorMap = new ConcurrentHashMap<>();

    public static <T> void delayExecute(String key, T item, Consumer<List<T>> handler, DelayExecutorConfig config) {
        // The first call for a key fixes the executor's config. Later configs for the same key are
        // ignored. computeIfAbsent is atomic, so concurrent first calls share one executor.
        var delayBatchExecutor = (DelayBatchExecutor<T>) delayBatchExecutorMap.computeIfAbsent(key, str -> new DelayBatchExecutor<>(config));
        delayBatchExecutor.delay(item, handler);
    }

    public static <T> void delayExecute(String key, T item, Consumer<List<T>> handler) {
        // A blank config leaves every field null, so an executor created by this call keeps its
        // defaults of 3 items, 5 seconds and synchronous handling.
        delayExecute(key, item, handler, new DelayExecutorConfig());
    }

    public static <T> void delayExecute(T item, Consumer<List<T>> handler, DelayExecutorConfig config) {
        // Keyed by the calling method
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[2];
        var key = traceElement.getClassName() + "#" + traceElement.getMethodName();
        delayExecute(key, item, handler, config);
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        // The proxy's throwEx is false, so a failing run is logged and swallowed and later runs
        // stay scheduled.
        return scheduledExecutor.scheduleWithFixedDelay(new RunnableProxy(task), initialDelay, delay, unit);
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return scheduledExecutor.schedule(new RunnableProxy(task), delay, unit);
    }


    /**
     * Wraps a Runnable to run under the submitter's AppContext; context and thread id are captured
     * at construction, so the proxy has to be built on the submitting thread.
     */
    private static class RunnableProxy implements Runnable {

        final AppContext appContext;
        final Runnable runnable;
        final long parentThreadId = Thread.currentThread().getId();
        final boolean throwEx;

        public RunnableProxy(Runnable runnable) {
            this(runnable, false);
        }

        public RunnableProxy(Runnable runnable, boolean throwEx) {
            this.runnable = runnable;
            this.appContext = JSONUtil.map(AppContext.current(), AppContext.class);
            this.throwEx = throwEx;
        }

        @Override
        public void run() {
            try {
                AppContext.set(appContext);
                runnable.run();
            } catch (Exception e) {
                log.warn("线程任务执行失败:{}", e.getMessage(), e);
                if (throwEx) {
                    // Rethrowing compiles without a throws clause because the try body can only
                    // throw unchecked exceptions.
                    throw e;
                }
            } finally {
                // When CallerRunsPolicy runs the task on the submitting thread, resetting would
                // wipe that thread's own context, so it is left in place.
                if (Thread.currentThread().getId() != parentThreadId) {
                    AppContext.reset();
                }
            }
        }
    }

    /**
     * Callable form of the same wrapper: a failure with throwEx false is logged and null is
     * returned.
     */
    private static class CallableProxy<T> implements Callable<T> {

        final AppContext appContext;
        final Callable<T> callable;
        final long parentThreadId = Thread.currentThread().getId();
        final boolean throwEx;

        public CallableProxy(Callable<T> callable) {
            this(callable, false);
        }

        public CallableProxy(Callable<T> callable, boolean throwEx) {
            this.callable = callable;
            this.appContext = JSONUtil.map(AppContext.current(), AppContext.class);
            this.throwEx = throwEx;
        }

        @Override
        public T call() throws Exception {
            try {
                AppContext.set(appContext);
                return callable.call();
            } catch (Exception e) {
                log.warn("线程任务执行失败:{}", e.getMessage(), e);
                if (throwEx) {
                    throw e;
                }
            } finally {
                if (Thread.currentThread().getId() != parentThreadId) {
                    AppContext.reset();
                }
            }
            return null;
        }
    }

    /**
     * Supplier form used by supplyAsync; failures turn into a null result unless throwEx is set.
     */
    private static class SupplierProxy<T> implements Supplier<T> {
        final AppContext appContext;
        final Supplier<T> supplier;
        final long parentThreadId = Thread.currentThread().getId();
        final boolean throwEx;

        public SupplierProxy(Supplier<T> supplier) {
            this(supplier, false);
        }

        public SupplierProxy(Supplier<T> supplier, boolean throwEx) {
            this.supplier = supplier;
            this.appContext = JSONUtil.map(AppContext.current(), AppContext.class);
            this.throwEx = throwEx;
        }

        @Override
        public T get() {
            try {
                AppContext.set(appContext);
                return supplier.get();
            } catch (Exception e) {
                log.warn("线程任务执行失败:{}", e.getMessage(), e);
                if (throwEx) {
                    throw e;
                }
            } finally {
                if (Thread.currentThread().getId() != parentThreadId) {
                    AppContext.reset();
                }
            }
            return null;
        }
    }

    /**
     * TimerTask form used by setTimeout, so the Timer thread runs the handoff under the caller's
     * context.
     */
    private static class TimerTaskProxy extends TimerTask {

        final AppContext appContext;
        final Runnable task;
        final long parentThreadId = Thread.currentThread().getId();
        final boolean throwEx;

        public TimerTaskProxy(Runnable task) {
            this(task, false);
        }

        public TimerTaskProxy(Runnable task, boolean throwEx) {
            this.task = task;
            this.appContext = JSONUtil.map(AppContext.current(), AppContext.class);
            this.throwEx = throwEx;
        }

        @Override
        public void run() {
            try {
                AppContext.set(appContext);
                task.run();
            } catch (Exception e) {
                log.warn("线程任务执行失败:{}", e.getMessage(), e);
                if (throwEx) {
                    throw e;
                }
            } finally {
                if (Thread.currentThread().getId() != parentThreadId) {
                    AppContext.reset();
                }
            }
        }
    }

    /**
     * Consumer form: accept runs under the captured context, and failures are logged and swallowed
     * unless throwEx is set.
     */
    private static class ConsumerProxy<T> implements Consumer<T> {
        final AppContext appContext;
        final Consumer<T> consumer;
        final long parentThreadId = Thread.currentThread().getId();
        final boolean throwEx;

        public ConsumerProxy(Consumer<T> consumer) {
            this(consumer, false);
        }

        public ConsumerProxy(Consumer<T> consumer, boolean throwEx) {
            this.consumer = consumer;
            this.appContext = JSONUtil.map(AppContext.current(), AppContext.class);
            this.throwEx = throwEx;
        }

        @Override
        public void accept(T t) {
            try {
                AppContext.set(appContext);
                consumer.accept(t);
            } catch (Exception e) {
                log.warn("线程任务执行失败:{}", e.getMessage(), e);
                if (throwEx) {
                    throw e;
                }
            } finally {
                if (Thread.currentThread().getId() != parentThreadId) {
                    AppContext.reset();
                }
            }
        }
    }

}
