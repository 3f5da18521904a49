/*
 * Extends the Hutool type utility with a check for simple value types.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.util.ClassUtil;

import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * 类型工具
 */
public class TypeUtil extends cn.hutool.core.util.TypeUtil {

    /**
     * 是否简单值类型: 基本类型及其包装类、字符串、数字、日期、枚举等, 可直接互相转换而无需经过JSON
     */
    public static boolean isSimpleType(Class<?> clazz) {
        // Besides Hutool's simple value types, any Number, Date or java.time subtype counts, e.g.
        // BigInteger or LocalDate.
        return ClassUtil.isSimpleValueType(clazz) || Number.class.isAssignableFrom(clazz)
                || Date.class.isAssignableFrom(clazz) || TemporalAccessor.class.isAssignableFrom(clazz);
    }
}
