/*
 * Guard checks that throw a caller-chosen RuntimeException when a condition, a null check, a blank
 * check or a fill check fails. Overloads taking a Class build the exception through hutool's
 * ReflectUtil, passing msg when one is given, so that class needs a matching constructor.
 * Overloads taking an instance throw it as is. The requireValidate family shares isFill to decide
 * what counts as provided.
 */
package live.sidian.corelib.basic;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 定制化断言工具
 *
 */
public class Assert {

    /**
     * eClass is instantiated only when the check fails; with msg it needs a constructor that
     * accepts a single String.
     */
    public static void isTrue(boolean expression, String msg, Class<? extends RuntimeException> eClass) {
        if (!expression) {
            throw cn.hutool.core.util.ReflectUtil.newInstance(eClass, msg);
        }
    }

    public static void isTrue(boolean expression, Class<? extends RuntimeException> eClass) {
        if (!expression) {
            throw cn.hutool.core.util.ReflectUtil.newInstance(eClass);
        }
    }

    public static void isTrue(boolean expression, RuntimeException exception) {
        if (!expression) {
            throw exception;
        }
    }

    public static <T> void notNull(T object, String msg, Class<? extends RuntimeException> eClass) {
        if (object == null) {
            throw cn.hutool.core.util.ReflectUtil.newInstance(eClass, msg);
        }
    }

    public static <T> void notNull(T object, Class<? extends RuntimeException> eClass) {
        if (object == null) {
            throw cn.hutool.core.util.ReflectUtil.newInstance(eClass);
        }
    }

    public static <T> void notNull(T object, RuntimeException exception) {
        if (object == null) {
            throw exception;
        }
    }

    public static void notBlank(String str, String msg, Class<? extends RuntimeException> eClass) {
        if (cn.hutool.core.util.StrUtil.isBlank(str)) {
            throw cn.hutool.core.util.ReflectUtil.newInstance(eClass, msg);
        }
    }

    public static void notBlank(String str, Class<? extends RuntimeException> eClass) {
        if (cn.hutool.core.util.StrUtil.isBlank(str)) {
            throw cn.hutool.core.util.ReflectUtil.newInstance(eClass);
        }
    }

    /**
     * Checking stops at the first unfilled value, and an empty values array passes.
     */
    public static void requireValidate(RuntimeException exception, Object... values) {
        boolean pass = true;
        for (Object value : values) {
            if (!isFill(value)) {
                pass = false;
                break;
            }
        }
        if (!pass) {
            throw exception;
        }
    }

    /**
     * The exception is built before any value is checked, so it is created even when every value
     * is filled.
     */
    public static void requireValidate(String msg, Class<? extends RuntimeException> eClass, Object... values) {
        requireValidate(cn.hutool.core.util.ReflectUtil.newInstance(eClass, msg), values);
    }

    /**
     * Blank strings, empty iterables or maps, and null count as not filled. Any other non-null
     * value, including 0 or false, counts as filled.
     */
    private static boolean isFill(Object value) {
        if (value instanceof String) {
            return cn.hutool.core.util.StrUtil.isNotBlank((String) value);
        }
        if (value instanceof Iterable) {
            return CollUtil.isNotEmpty((Iterable) value);
        }
        if (value instanceof Map) {
            return CollUtil.isNotEmpty((Map) value);
        }
        return value != null;
    }

    /**
     * Unlike the varargs form, this checks every pair and collects each missing name in encounter
     * order, dropping duplicate names. It then builds one message from the whole set.
     */
    public static void requireValidate(List<Pair<String, Object>> pairs, Class<? extends RuntimeException> eClass, Function<Set<String>, String> getMsg) {
        Set<String> notFills = new LinkedHashSet<>();
        for (Pair<String, Object> pair : pairs) {
            if (!isFill(pair.getRight())) {
                notFills.add(pair.getLeft());
            }
        }
        if (CollUtil.isNotEmpty(notFills)) {
            throw cn.hutool.core.util.ReflectUtil.newInstance(eClass, getMsg.apply(notFills));
        }
    }

    @SafeVarargs
    public static void requireValidate(Class<? extends RuntimeException> eClass, Pair<String, Object>... pairs) {
        // Example: the pairs ("name", " ") and ("age", null) give the message "必填项缺失：" followed by
        // name and age joined with ", ".
        requireValidate(Arrays.asList(pairs), eClass, notFills -> "必填项缺失：" + CollUtil.join(notFills, ", "));
    }
}
