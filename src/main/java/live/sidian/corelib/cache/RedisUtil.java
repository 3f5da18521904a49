/*
 * Static helpers that store, read and delete Redis values as JSON carrying type ids, through a
 * template built lazily on the Spring RedisConnectionFactory bean. Every call first goes through
 * getTemplate, which reuses one cached template until the factory bean changes. The untyped get
 * relies on the stored type ids to rebuild the original class, while the typed gets read raw bytes
 * and map them with the same ObjectMapper into the requested type.
 */
package live.sidian.corelib.cache;

import cn.hutool.extra.spring.SpringUtil;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * redis工具，通过Spring上下文中的RedisConnectionFactory访问redis。
 * 值以带类型信息的json存储，读取时还原为原来的类型
 */
public class RedisUtil {

    /**
     * 值的json映射，所有值都记录类型信息，读取时还原为原来的类型
     */
    static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Lets the mapper handle Spring's NullValue marker the way
        // GenericJackson2JsonRedisSerializer does.
        GenericJackson2JsonRedisSerializer.registerNullValueSerializer(mapper, null);
        // EVERYTHING writes a type id as a property for every value, final types included, so
        // reads without a target type can restore the stored class.
        mapper.activateDefaultTyping(mapper.getPolymorphicTypeValidator(), ObjectMapper.DefaultTyping.EVERYTHING, JsonTypeInfo.As.PROPERTY);
    }

    /**
     * Cached template, replaced whenever the factory bean differs; it is only assigned inside the
     * synchronized getTemplate.
     */
    static RedisTemplate<String, Object> template;

    /**
     * 获取基于当前应用RedisConnectionFactory的template
     */
    static synchronized RedisTemplate<String, Object> getTemplate() {
        // The factory is fetched on every call so a replaced application context leads to a fresh
        // template instead of one bound to the old factory.
        RedisConnectionFactory factory = SpringUtil.getBean(RedisConnectionFactory.class);
        if (template == null || template.getConnectionFactory() != factory) {
            RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
            redisTemplate.setConnectionFactory(factory);
            redisTemplate.setKeySerializer(RedisSerializer.string());
            redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer(mapper));
            // Initialises the template; it must run before the template is used.
            redisTemplate.afterPropertiesSet();
            template = redisTemplate;
        }
        return template;
    }

    /**
     * 设置值及过期时间
     *
     * @param key   键
     * @param value 值
     * @param time  过期时长
     * @param unit  时长单位
     */
    public static void setEx(String key, Object value, long time, TimeUnit unit) {
        getTemplate().opsForValue().set(key, value, time, unit);
    }

    /**
     * 获取值，值为存入时的类型
     *
     * @param key 键
     * @return 值，不存在返回null
     */
    public static Object get(String key) {
        return getTemplate().opsForValue().get(key);
    }

    /**
     * 获取指定类型的值
     *
     * @param key   键
     * @param clazz 值类型
     * @return 值，不存在返回null
     * @throws SerializationException 值无法读取为指定类型
     */
    public static <T> T get(String key, Class<T> clazz) {
        return get(key, mapper.constructType(clazz));
    }

    /**
     * 获取指定类型的值
     *
     * @param key           键
     * @param typeReference 值类型，返回类型由调用处决定（可为原始类型）
     * @return 值，不存在返回null
     * @throws SerializationException 值无法读取为指定类型
     */
    public static <T> T get(String key, TypeReference<?> typeReference) {
        return get(key, mapper.getTypeFactory().constructType(typeReference));
    }

    /**
     * Bypasses the template's value serializer and maps the raw bytes with the shared mapper, so
     * type ids in the JSON are still honoured while the requested type is applied.
     */
    private static <T> T get(String key, JavaType type) {
        // The key is encoded as UTF-8, matching the template's string key serializer, so keys
        // written by setEx are found.
        byte[] bytes = getTemplate().execute((RedisCallback<byte[]>) connection ->
                connection.stringCommands().get(key.getBytes(StandardCharsets.UTF_8)));
        // A missing key yields null rather than an error.
        if (bytes == null) {
            return null;
        }
        try {
            return mapper.readValue(bytes, type);
        } catch (IOException e) {
            // Parse failures are rethrown unchecked, as the same exception type the template's
            // serializer uses.
            throw new SerializationException("Could not read JSON: " + e.getMessage(), e);
        }
    }

    /**
     * 删除值
     *
     * @param key 键
     */
    public static void delete(String key) {
        getTemplate().delete(key);
    }
}
