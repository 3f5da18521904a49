package live.sidian.corelib.cache;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import live.sidian.corelib.basic.JSONUtil;
import live.sidian.corelib.thread.AppContext;
import live.sidian.corelib.thread.ThreadPoolUtil;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.serializer.SerializationException;

/**
 * Redis缓存值结构
 *
 * @param <T> 数据类型
 */
@Slf4j
public class RedisTimedValue<T> {

    /**
     * 缓存模式
     */
    CacheMode mode;
    /**
     * 缓存key
     */
    String key;
    /**
     * 本地缓存，节省与redis交互的通信开销
     */
    Map<Long, Value<T>> cache = new HashMap<>();
    /**
     * 重入锁
     */
    final ReentrantLock lock = new ReentrantLock();
    /**
     * Jackson 数据类型映射用于redis值的反序列化
     */
    TypeReference typeReference;
    /**
     * 获取最新数据函数
     */
    Supplier<T> supplier;
    /**
     * 缓存时间（秒）
     */
    long cacheTime;
    /**
     * 刷新缓存延时（秒）
     */
    long delayTime;
    /**
     * 刷新定时任务句柄
     */
    ScheduledFuture<?> refreshFuture;

    /**
     * 私有构造函数，用于其他工厂方法调用
     */
    private RedisTimedValue() {
    }

    /**
     * 已指定object的方式创建缓存，此时需使用者手动更新
     *
     * @param key      redis key
     * @param cacheTime 缓存时间，秒
     * @param typeReference redis value泛型映射，禁止使用 {@link RedisTimedValue.Value}相关内部类进行映射
     * @param <T>        数据类型
     * @return          缓存句柄
     */
    public static <T> RedisTimedValue<T> ofNormal(String key, long cacheTime, TypeReference<Value<T>> typeReference) {
        RedisTimedValue<T> value = new RedisTimedValue<>();
        value.mode = CacheMode.NORMAL;
        value.key = key;
        value.cacheTime = cacheTime;
        value.typeReference = typeReference;

        return value;
    }

    /**
     * 通过{@link java.util.function.Supplier}获取最新数据的方式创建缓存，每次在缓存过期的情况下会立刻重新获取数据
     *
     * @param key      redis key
     * @param cacheTime 缓存时间
     * @param supplier 数据获取函数
     * @param typeReference redis value泛型映射，禁止使用{@link RedisTimedValue.Value}相关内部类进行映射
     * @param <T>       数据类型
     * @return          缓存句柄
     */
    public static <T> RedisTimedValue<T> ofFetch(String key, long cacheTime, Supplier<T> supplier, TypeReference<Value<T>> typeReference) {
        RedisTimedValue<T> value = new RedisTimedValue<>();
        value.mode = CacheMode.FETCH;
        value.key = key;
        value.cacheTime = cacheTime;
        value.supplier = supplier;
        value.typeReference = typeReference;
        return value;
    }

    /**
     * 通过{@link java.util.function.Supplier}获取最新数据的定时刷新方式获取数据，缓存过期则返回旧值并异步刷新，不管缓存是否过期都会由定时任务定时刷新，定时刷新时间必须小于缓存时间
     *
     * @param key      redis key
     * @param cacheTime 缓存时间
     * @param delayTime 刷新缓存延时
     * @param supplier 数据获取函数
     * @param typeReference redis value泛型映射，禁止使用{@link RedisTimedValue.Value}相关内部类进行映射
     * @param <T>       数据类型
     * @return          缓存句柄
     */
    public static <T> RedisTimedValue<T> ofTimer(String key, long cacheTime, long delayTime, Supplier<T> supplier, TypeReference<Value<T>> typeReference) {
        RedisTimedValue<T> value = new RedisTimedValue<>();
        value.mode = CacheMode.TIMER;
        value.key = key;
        value.cacheTime = cacheTime;
        value.supplier = supplier;
        value.delayTime = delayTime;
        // The refresh task starts as soon as the value is built, first after delayTime seconds and
        // then every delayTime seconds after each run ends, and it keeps running until
        // refreshFuture is cancelled.
        value.refreshFuture = ThreadPoolUtil.scheduleWithFixedDelay(value::refresh, delayTime, delayTime, TimeUnit.SECONDS);
        value.typeReference = typeReference;
        return value;
    }


    /**
     * 获取数据，会优先从本地缓存中获取，如果过期则从redis缓存中获取
     *
     * @return 数据
     */
    public T get() {
        /*
            clone数据, 避免调用方修改缓存中的对象
         */
        T value = doGet();
        if (null == value) {
            return null;
        }
        // The value is copied through a JSON round trip with the same typeReference as Redis, so
        // the caller gets a new object and cannot change the cached one.
        Value<T> wrapper = new Value<>(null, value);
        return ((Value<T>) JSONUtil.map(wrapper, typeReference)).data;

    }

    private T doGet() {
        Value<T> value = getCache(getTenantId());
        // The timestamp is absolute epoch milliseconds, so an entry is valid only while it lies in
        // the future.
        if (Value.existed(value)) {
            return value.data;
        }

        value = getCacheFromRedis(getRealKey());
        if (Value.existed(value)) {
            // A Redis hit fills the local copy, so later reads on this node skip Redis until the
            // timestamp passes.
            putCache(getTenantId(), value);
            return value.data;
        }

        if (CacheMode.TIMER == mode) {
            // In TIMER mode, an expired Redis value is returned as is while refresh runs in the
            // background. Only a missing or unreadable value blocks the caller on the supplier.
            if (value != null) {
                ThreadPoolUtil.runAsync(this::forceRefresh);
                return value.data;
            } else {
                return forceRefresh();
            }
        } else if (CacheMode.FETCH == mode) {
            return forceRefresh();
        }

        // NORMAL mode returns null once the value is expired, even if stale data exists in Redis.
        return null;
    }

    /**
     * 设置新值到缓存中
     *
     * @param data 数据
     */
    public void set(T data) {
        // cacheTime is in seconds. The local expiry and the Redis TTL are both cacheTime, so
        // cacheTime 60 gives now + 60000 ms.
        Value<T> value = new Value<>(System.currentTimeMillis() + cacheTime * 1000, data);
        putCache(getTenantId(), value);
        RedisUtil.setEx(getRealKey(), value, cacheTime, TimeUnit.SECONDS);
    }

    /**
     * 清空缓存
     */
    public void clear() {
        clearCache(getTenantId());
        RedisUtil.delete(getRealKey());
    }

    /**
     * 本地缓存是否过期
     * @return  是否过期
     */
    public boolean isLocalExpire() {
        Value<T> value = getCache(getTenantId());
        return !Value.existed(value);
    }

    /**
     * 刷新缓存
     */
    public void refresh() {
        // Each entry switches the thread's tenant context before reading, because getRealKey and
        // putCache read the tenant from that context. The caller's tenant is restored afterwards.
        // The walk goes over a copy, so other threads may store new tenants meanwhile.
        Long tenantId = getTenantId();
        for (Map.Entry<Long, Value<T>> entry : copyCache().entrySet()) {
            setTenantId(entry.getKey());
            try {
                Value<T> value = getCacheFromRedis(getRealKey());
                if (Value.existed(value)) {
                    putCache(getTenantId(), value);
                    continue;
                }
                // Reached when Redis has no valid value for the tenant. In NORMAL mode,
                // forceRefresh does nothing.
                forceRefresh();
            } catch (Exception e) {
                log.error("刷新缓存失败", e);
            }
        }
        setTenantId(tenantId);
    }

    /**
     * 强制刷新缓存，只对mode为FETCH与TIMER有效
     *
     * @return 数据
     */
    public T forceRefresh() {
        if (CacheMode.TIMER == mode) {
            // TIMER stores even a null result, so null is cached; FETCH skips null and refetches
            // on the next read.
            T data = supplier.get();
            set(data);
            return data;
        } else if (CacheMode.FETCH == mode) {
            T data = supplier.get();
            if (data != null) {
                set(data);
            }
            return data;
        }

        return null;
    }

    /**
     * 从redis中直接获取缓存数据
     *
     * @param redisKey  redis key
     * @return          redis缓存数据
     */
    private Value<T> getCacheFromRedis(String redisKey) {
        try {
            return RedisUtil.get(redisKey, typeReference);
        } catch (SerializationException e) {
            //防止因CacheClass变更导致出错
            return null;
        }
    }

    /**
     * 从本地缓存中获取数据
     *
     * @param tenantId  租户id
     * @return          本地缓存数据
     */
    private Value<T> getCache(Long tenantId) {
        lock.lock();
        try {
            return cache.get(tenantId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 将数据放入本地缓存
     *
     * @param tenantId  租户id
     * @param value     缓存数据
     */
    private void putCache(Long tenantId, Value<T> value) {
        lock.lock();
        try {
            cache.put(tenantId, value);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 复制本地缓存
     *
     * @return          本地缓存的副本
     */
    private Map<Long, Value<T>> copyCache() {
        lock.lock();
        try {
            return new HashMap<>(cache);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 从本地缓存中删除数据
     *
     * @param tenantId  租户id
     */
    private void clearCache(Long tenantId) {
        lock.lock();
        try {
            cache.remove(tenantId);
        } finally {
            lock.unlock();
        }
    }


    /**
     * 缓存模式
     */
    enum CacheMode {
        /**
         * 通过set设置最新数据，get会根据过期时间无条件返回值
         */
        NORMAL,
        /**
         * 通过{@link java.util.function.Supplier}获取最新数据, get会根据过期时间直接获取最新数据，缓存过期则立刻重新获取
         */
        FETCH,
        /**
         * 通过{@link java.util.function.Supplier}获取最新数据的定时刷新方式获取数据，缓存过期则返回旧值并异步刷新，不管缓存是否过期都会由定时任务定时刷新
         */
        TIMER
    }

    void setSupplier(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    String getRealKey() {
        // Each tenant has its own Redis entry, for example key "k" and tenant 7 give "k#7".
        return key + "#" + getTenantId();
    }

    Long getTenantId() {
        return AppContext.current().getTenantId();
    }

    void setTenantId(Long tenantId) {
        AppContext.current().setTenantId(tenantId);
    }

    /**
     * 缓存值
     *
     * @param <T> 数据类型
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Value<T> {
        /**
         * 过期时间
         */
        Long timestamp;
        /**
         * 数据
         */
        T data;

        /**
         * 数据是否存在与有效期内
         * @param value 数据
         * @return 是否存在
         */
        static boolean existed(Value<?> value) {
            // A null timestamp counts as absent, so a Value with no expiry is never treated as
            // valid.
            return value != null && value.timestamp != null && value.timestamp > System.currentTimeMillis();
        }
    }
}
