/*
 * Signs a bean's properties into a JWT and reads them back into a new instance of a given class.
 * Both directions share the one static key, so setKey must run before any token is issued, since a
 * token verifies only under the key that signed it.
 */
package live.sidian.corelib.token;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ReflectUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.SecretKey;

import live.sidian.corelib.basic.TryUtil;

public class JwtUtil {
    /**
     * Until setKey runs, this is a random HS256 key made at class load, so tokens signed with it
     * stop verifying once the process restarts.
     */
    private static SecretKey key = Keys.secretKeyFor(SignatureAlgorithm.HS256);

    private final static int KEY_MINI_LENGTH = 32;

    public static void setKey(String key) {
        // 如果过短则补长度
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // Keys under 32 bytes are padded with trailing zero bytes; for example, a 10-byte key
        // becomes 32 bytes ending in 22 zeros, while longer keys are used unchanged.
        if (bytes.length < KEY_MINI_LENGTH){
            byte[] tBytes = new byte[KEY_MINI_LENGTH];
            ArrayUtil.copy(bytes,tBytes,bytes.length);
            for (byte i = (byte) bytes.length; i < KEY_MINI_LENGTH; i++) {
                tBytes[i] = 0;
            }
            bytes = tBytes;
        }

        JwtUtil.key = Keys.hmacShaKeyFor(bytes);
    }

    /**
     * 将Java对象转成token
     *
     * @param obj java bean对象
     * @return token
     */
    public static String generateToken(Object obj) {
        JwtBuilder builder = Jwts.builder();
        Map<String, Object> objectMap = BeanUtil.beanToMap(obj);

        // Each bean property becomes one claim under its property name.
        objectMap.forEach(builder::claim);

        builder.signWith(key);

        return builder.compact();
    }

    /**
     * 解析token获取java对象
     *
     * @param token  令牌
     * @param tClass 解析令牌的java对象类型
     * @param <T>    令牌对象类型
     * @return 解析后的对象，令牌无效时为null
     */
    public static <T> T parseToken(String token, Class<T> tClass) {
        try {
            Jws<Claims> jws = Jwts.parserBuilder()
                    .setSigningKey(key)
                    .build()
                    .parseClaimsJws(token);

            Claims claims = jws.getBody();
            T bean = ReflectUtil.newInstanceIfPossible(tClass);

            // Only properties that have both a non-null claim and a setter are filled, and a
            // failed field write is swallowed, which leaves that field at its default.
            BeanUtil.getPropertyDescriptorMap(tClass, false)
                    .forEach((fieldName, propertyDescriptor) -> {
                        Object value = claims.get(fieldName);
                        if (value == null) return;

                        if (propertyDescriptor.getWriteMethod() == null) return;

                        TryUtil.ignoreException(() -> ReflectUtil.setFieldValue(bean, fieldName, value));
                    });
            return bean;
        } catch (JwtException | IllegalArgumentException e) {
            return null;
        }
    }

}
