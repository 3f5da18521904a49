package live.sidian.corelib.cache;

import cn.hutool.cache.impl.TimedCache;

/**
 * 多租户下的单值缓存，采用TimedCache实现，不需要指定KEY，内部默认使用固定KEY
 * @param <T>   范型
 */
public class MulTimedValue<T> {

    /**
     * 缓存实现
     */
    TimedCache<String, T> cache;

    /**
     * 固定缓存的KEY
     */
    private static final String KEY = "VALUE";

    /**
     * @param timeout 缓存的失效时间，单位毫秒
     */
    public MulTimedValue(long timeout) {
        // Unlike TimedValue, this uses a tenant-scoped MulTimedCache, so each tenant holds its own
        // value under the same fixed key.
        this.cache = CacheUtil.newMulTimedCache(timeout);
    }

    /**
     * @param val 缓存的初始值
     * @param timeout 缓存的失效时间，单位毫秒
     */
    public MulTimedValue(T val, long timeout) {
        this(timeout);
        // The initial value is stored for the tenant that is current in the constructing thread
        // only.
        setValue(val);
    }

    /**
     * 获取缓存的值
     * @return 当前缓存的值
     */
    public T getValue() {
        return cache.get(KEY, false);
    }

    /**
     * 获取缓存的值
     * @param resetTime 是否重置过期时间
     * @return 当前缓存的值
     */
    public T getValue(boolean resetTime) {
        return cache.get(KEY, resetTime);
    }

    /**
     * 设置缓存值
     * @param val   需要缓存的值
     */
    public void setValue(T val) {
        cache.put(KEY, val);
    }

    /**
     * 当前缓存是否已过期
     * @return  缓存是否过期
     */
    public boolean isExpire() {
        // True if no value has been set for the current tenant, as well as after timeout.
        return !cache.containsKey(KEY);
    }
}
