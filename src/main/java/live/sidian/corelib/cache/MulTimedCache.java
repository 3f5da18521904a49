package live.sidian.corelib.cache;

import cn.hutool.cache.impl.CacheObj;
import cn.hutool.cache.impl.TimedCache;

import java.util.Map;

import live.sidian.corelib.thread.AppContext;

/**
 * 多租户下的缓存封装
 */
public class MulTimedCache<V> extends TimedCache<String, V> {


    /**
     * 构造
     *
     * @param timeout 默认超时时长
     */
    public MulTimedCache(long timeout) {
        super(timeout);
    }

    /**
     * 构造
     *
     * @param timeout       默认超时时长
     * @param cacheMap      缓存的Map实现
     */
    public MulTimedCache(long timeout, Map<String, CacheObj<String, V>> cacheMap) {
        super(timeout,cacheMap);
    }

    /**
     * 多租户情况下包装key加上租户id
     *
     * @param key 键
     * @return 包装后的key
     */
    private String wrapperKey(String key) {
        // Every key is prefixed with the tenant id, so tenant 5 and key "a" give "tenant-5-a", and
        // tenants never see each other's entries. A null tenant id is formatted as "null".
        return String.format("tenant-%d-%s", getTenantId(), key);
    }

    private Long getTenantId() {
        return AppContext.current().getTenantId();
    }

    /**
     * 将键值对加入到缓存中
     *
     * @param key         键
     * @param object      值
     * @param timeout     键值对的超时时长
     */
    @Override
    public void put(String key, V object, long timeout) {
        // Only these four overrides wrap the key. Any other inherited TimedCache method sees the
        // raw wrapped keys.
        super.put(wrapperKey(key), object, timeout);
    }

    /**
     * 是否包含指定键
     *
     * @param key 键
     * @return true为包含，false为不包含
     */
    @Override
    public boolean containsKey(String key) {
        return super.containsKey(wrapperKey(key));
    }

    /**
     * 获取值
     *
     * @param key              键
     * @param isUpdateLastAccess 是否更新最后访问时间
     * @return 值对象
     */
    @Override
    public V get(String key, boolean isUpdateLastAccess) {
        return super.get(wrapperKey(key), isUpdateLastAccess);
    }

    /**
     * 移除缓存<br>
     *
     * @param key              键
     */
    @Override
    public void remove(String key) {
        super.remove(wrapperKey(key));
    }
}
