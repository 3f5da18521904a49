package live.sidian.corelib.cache;

import cn.hutool.cache.impl.TimedCache;

/**
 * 单值缓存，采用TimedCache实现，不需要指定KEY，内部默认使用固定KEY
 * @param <T>   范型
 */
public class TimedValue<T> {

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
    public TimedValue(long timeout) {
        // Uses the parent's plain TimedCache, so the single value is shared across all tenants.
        // Compare MulTimedValue.
        this.cache = CacheUtil.newTimedCache(timeout);
    }

    /**
     * @param val 缓存的初始值
     * @param timeout 缓存的失效时间，单位毫秒
     */
    public TimedValue(T val, long timeout) {
        this(timeout);
        setValue(val);
    }

    /**
     * 获取缓存的值
     * @return 当前缓存的值
     */
    public T getValue() {
        // Passing false leaves the expiry time unchanged, so the value expires timeout ms after
        // setValue, however often it is read.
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
        // True both when the value timed out and when it was never set.
        return !cache.containsKey(KEY);
    }
}
