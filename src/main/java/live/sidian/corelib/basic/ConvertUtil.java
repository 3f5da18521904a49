/*
 * Converts a value to a target class or generic type, returning null instead of throwing on
 * failure. The class form tries, in order, a null check, a direct cast, date-to-string formatting,
 * simple-type conversion through hutool Convert, and finally JSON. The TypeReference form goes
 * straight to JSON mapping.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.convert.Convert;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;

/**
 * 转换工具类
 */
public class ConvertUtil {

    /**
     * 转换
     * 1. 日期类型简单类型之间的转换
     * 2. 其它对象返回json串
     */
    public static <T> T convert(final Class<T> tClass, final Object value) {
        try {
            return doConvert(tClass, value);
        } catch (Exception e) {
            // A numeric string that failed to become a Date is converted to Long first, then to
            // the date type again; every other failure yields null.
            if (Date.class.isAssignableFrom(tClass) && value instanceof String) {
                if (NumberUtil.isNumber((String) value)) {
                    return convert(tClass, convert(Long.class, value));
                }
            }
            return null;
        }
    }

    /**
     * 转换
     */
    private static <T> T doConvert(final Class<T> tClass, final Object value) {

        if (value == null) {
            return null;
        }

        if (tClass.isAssignableFrom(value.getClass())) {
            return (T) value;
        }

        // This branch is checked before the simple-type branch, so it takes precedence. A date
        // exactly at the start of its day is formatted as a date alone; any other date gets date
        // and time.
        if (Date.class.isAssignableFrom(value.getClass()) && String.class.isAssignableFrom(tClass)) {
            Date date = (Date) value;
            if (DateUtil.beginOfDay(date).getTime() == date.getTime()) {
                // date
                return (T) DateUtil.formatDate(date);
            } else {
                // dateTime
                return (T) DateUtil.formatDateTime(date);
            }
        }

        if (TypeUtil.isSimpleType(tClass) && TypeUtil.isSimpleType(value.getClass())) {
            return Convert.convert(tClass, value);
        }

        // Non-simple values requested as String become their JSON text; other targets are mapped
        // through JSON.
        if (String.class.isAssignableFrom(tClass)) {
            return (T) JSONUtil.toJsonStr(value);
        }

        return JSONUtil.map(value, tClass);
    }

    /**
     * 类型安全转换
     */
    public static <T> T convert(final TypeReference<T> typeReference, final Object value) {
        // Any exception, like null input, yields null.
        try {
            return doConvert(typeReference, value);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 类型安全转换
     */
    private static <T> T doConvert(final TypeReference<T> typeReference, final Object value) {
        if (value == null) {
            return null;
        }

        return JSONUtil.map(value, typeReference);
    }

}
