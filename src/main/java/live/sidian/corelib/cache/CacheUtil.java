package live.sidian.corelib.cache;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import live.sidian.corelib.thread.ThreadUtil;

/**
 * Extends Hutool's CacheUtil, so newTimedCache and the other static factories of the parent stay
 * callable through this class.
 */
public class CacheUtil extends cn.hutool.cache.CacheUtil {

    /**
     * 获取一个自动超时的单键值对象 给定初始值
     *
     * @param val     初始值
     * @param timeout 过期时长
     * @param <T>     值类型
     * @return TimedValue<T>
     */
    public static <T> TimedValue<T> newTimedValue(T val, long timeout) {
        return new TimedValue<>(val, timeout);
    }

    /**
     * 获取一个自动超时的单键值对象
     *
     * @param timeout 过期时长
     * @param <T>     值类型
     * @return TimedValue<T>
     */
    public static <T> TimedValue<T> newTimedValue(long timeout) {
        return new TimedValue<>(timeout);
    }

    /**
     * 获取一个自动超时的单键值对象 给定初始值
     *
     * @param val     初始值
     * @param timeout 过期时长
     * @param <T>     值类型
     * @return MulTimedValue<T>
     */
    public static <T> MulTimedValue<T> newMulTimedValue(T val, long timeout) {
        return new MulTimedValue<>(val, timeout);
    }

    /**
     * 获取一个自动超时的单键值对象
     *
     * @param timeout 过期时长
     * @param <T>     值类型
     * @return MulTimedValue<T>
     */
    public static <T> MulTimedValue<T> newMulTimedValue(long timeout) {
        return new MulTimedValue<>(timeout);
    }

    /**
     * 获取一个自动超时的多键值对象
     *
     * @param timeout 过期时长
     * @param <V>     值类型
     * @return MulTimedCache<V>
     */
    public static <V> MulTimedCache<V> newMulTimedCache(long timeout) {
        return new MulTimedCache<>(timeout);
    }

    /**
     * One process-wide, tenant-scoped cache shared by every cache(...) caller; each entry expires
     * 60 * 1000 ms = 60 seconds after it is put.
     */
    static MulTimedCache<Object> globalMulTimedCache = newMulTimedCache(60 * 1000);

    /**
     * 通过本地缓存自动缓存方法返回值，自动使用方法名称作为key
     *
     * @param supplier 返回值获取函数
     * @param <V>      返回值类型
     * @return         返回值
     */
    public static <V> V cache(Supplier<V> supplier) {
        // The key is the full name of the method that called cache, so two call sites in different
        // methods never share an entry, while repeated calls from the same method do.
        String key = ThreadUtil.getUpperMethodFullName();
        return doCache(key, supplier);
    }

    /**
     * 通过本地缓存自动缓存方法返回值，自动使用方法名称作为前缀
     *
     * @param key      缓存key后缀
     * @param supplier 返回值获取函数
     * @param <V>      返回值类型
     * @return         返回值
     */
    public static <V> V cache(String key, Supplier<V> supplier) {
        // A blank suffix adds nothing, so cache("", s) and cache(s) from the same method share one
        // entry; "abc" gives "<method>#abc".
        String realKey = ThreadUtil.getUpperMethodFullName() + (StrUtil.isNotBlank(key) ? "#" + key : "");
        return doCache(realKey, supplier);
    }

    /**
     * A null result is never stored, so a supplier that returns null runs again on every call.
     */
    private static <V> V doCache(String key, Supplier<V> supplier) {
        // Passing false leaves the expiry time unchanged on a hit, so an entry still expires 60
        // seconds after it was put, however often it is read.
        Object value = globalMulTimedCache.get(key, false);
        if (value != null) {
            return (V) value;
        }
        // The check and the put are not atomic: two threads that miss together both run the
        // supplier, and the later put wins.
        V v = supplier.get();
        if (v != null) {
            globalMulTimedCache.put(key, v);
        }

        return v;
    }

    /**
     * Holds one RedisTimedValue per call-site key. It is a plain HashMap, so every access has to
     * synchronize on the map itself.
     */
    final static Map<String, RedisTimedValue<Object>> globalRedisTimedCache = new HashMap<>();

    /**
     * 通过redis缓存自动缓存方法返回值，自动使用方法名称作为key
     *
     * @param cacheTime      缓存时间
     * @param supplier       返回值获取函数
     * @param typeReference  返回值结构
     * @param <V>            返回值类型
     * @return               返回值
     */
    public static <V> V cacheRedis(long cacheTime, Supplier<V> supplier, TypeReference<RedisTimedValue.Value<V>> typeReference) {
        String key = ThreadUtil.getUpperMethodFullName();
        return doCacheRedis(key, cacheTime, supplier, typeReference);
    }

    /**
     * 通过redis缓存自动缓存方法返回值，自动使用方法名称作为前缀
     *
     * @param key            缓存key后缀
     * @param cacheTime      缓存时间
     * @param supplier       返回值获取函数
     * @param typeReference  返回值结构
     * @param <V>            返回值类型
     * @return               返回值
     */
    public static <V> V cacheRedis(String key, long cacheTime, Supplier<V> supplier, TypeReference<RedisTimedValue.Value<V>> typeReference) {
        String realKey = ThreadUtil.getUpperMethodFullName() + (StrUtil.isNotBlank(key) ? "#" + key : "");
        return doCacheRedis(realKey, cacheTime, supplier, typeReference);
    }

    private static <V> V doCacheRedis(String key, long cacheTime, Supplier<V> supplier, TypeReference<RedisTimedValue.Value<V>> typeReference) {
        RedisTimedValue<Object> value;

        // computeIfAbsent is called under the map lock, so a key maps to exactly one
        // RedisTimedValue even when threads race. cacheTime and typeReference take effect only on
        // the call that creates the entry.
        synchronized (globalRedisTimedCache) {
            value = globalRedisTimedCache.computeIfAbsent(key, k -> RedisTimedValue.ofFetch(k, cacheTime, (Supplier<Object>) supplier, (TypeReference) typeReference));

        }
        // The supplier is replaced on every call, so a hit runs the lambda of the current call,
        // not the one captured when the entry was created.
        value.setSupplier((Supplier<Object>) supplier);
        V result = (V) value.get();
        // Called on every call, so pruning runs on a call count rather than on a timer.
        clearRedisCache();

        return result;
    }

    /**
     * 清理本地Redis缓存的调用计数
     */
    static int redisCallCount = 0;

    /**
     * 清理本地Redis缓存
     */
    private static void clearRedisCache() {

        synchronized (globalRedisTimedCache) {
            // The counter increments before the test, so the first 101 calls (counter 0 through
            // 100) return early and the 102nd prunes; after the reset, every 101st call prunes.
            if (redisCallCount++ < 100) {
                return;
            }
            redisCallCount = 0;
            Iterator<Map.Entry<String, RedisTimedValue<Object>>> iterator = globalRedisTimedCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RedisTimedValue<Object>> entry = iterator.next();
                RedisTimedValue<Object> cache = entry.getValue();
                // isLocalExpire reads the current thread's tenant only, so an entry whose local
                // copy is stale for this tenant is dropped, even if other tenants still hold fresh
                // local values.
                if (cache.isLocalExpire()) {
                    iterator.remove();
                }
            }
        }
    }
}
