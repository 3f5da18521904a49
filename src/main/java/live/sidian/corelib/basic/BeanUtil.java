/*
 * Extends hutool's BeanUtil with four groups of helpers. Copy helpers skip null source values and
 * ignore per-property errors. Reflection helpers turn a serializable getter reference into a field
 * name, a Field or an annotation. Converters move between separated strings and sorted value
 * lists, and field-state checks test every field of a bean. The lambda helpers all read the
 * SerializedLambda behind a method reference and map its getter name to a field name with the same
 * get/is rule.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.text.CharSequenceUtil;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 定制化属性拷贝工具，取决于 hutool 和 spring
 *
 */
public class BeanUtil extends cn.hutool.core.bean.BeanUtil{

    /**
     * Passing an empty ignore array routes the call to the varargs overload below.
     */
    public static <T> T copyProperties(Object source, Class<T> tClass) {
        return copyProperties(source, tClass, new String[0]);
    }

    public static <T> T copyProperties(Object source, Class<T> tClass, String... ignoreProperties) {
        // A null source gives null before any instance is made.
        if (source == null) {
            return null;
        }
        T target = ReflectUtil.newInstanceIfPossible(tClass);
        // Null source values are skipped, so the new target keeps what its constructor set for
        // those properties. A property that fails to copy is skipped rather than aborting the
        // copy.
        copyProperties(source, target, CopyOptions.create().ignoreNullValue().ignoreError().setIgnoreProperties(ignoreProperties));
        return target;
    }

    public static void copyProperties(Object source, Object target, String... ignoreProperties) {
        // Uses the same null-skipping, error-ignoring options, so a null source property never
        // clears a value already in target.
        copyProperties(source, target, CopyOptions.create().setIgnoreProperties(ignoreProperties).ignoreError().ignoreNullValue());
    }

    /**
     * 重写，忽略null
     *
     */
    public static <T> T copyProperties(Object source, T target) {
        // Returns null for a null source, not the untouched target.
        if (source == null) {
            return null;
        }
        copyProperties(source, target, CopyOptions.create().ignoreNullValue().ignoreError());
        return target;
    }

    /**
     * 使用spring的BeanUtils
     *
     */
    public static <T> T copyProperties2(Object source, Class<T> tClass) {
        if (source == null) {
            return null;
        }
        T bean = ReflectUtil.newInstanceIfPossible(tClass);
        // Spring's copy does not skip nulls, so null source properties overwrite defaults in the
        // new instance.
        org.springframework.beans.BeanUtils.copyProperties(source, bean);
        return bean;
    }

    ///////////////////////////////////////// 获取 bean 的属性名、字段、注解等 begin ///////////////////////////////////////

    @FunctionalInterface
    public interface SerialFunction<T, R> extends Function<T, R>, Serializable {
    }

    /**
     * 获取字段名
     *
     * <br>
     * 获取Getter方法引用获取字段名
     * <pre>
     * getFieldName(Obj::getId)
     * </pre>
     * <br>
     * <p>注意：</p>
     * <ul>
     * <li>不提倡使用此方法</li>
     * <li>常规获取字段属性的方式应该直接用MP提供的Lambda表达式</li>
     * <li>此方法除特殊情况，不应该在实际应用中使用</li>
     * <li>此方法的目的旨在为底层基础功能的开发提供便利</li>
     * </ul>
     */
    public static <T> String getFieldName(SerialFunction<T, Object> function) {
        // The checked reflection exceptions are wrapped in an unchecked RuntimeException.
        try {
            return doGetFieldName(function);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException("字段名获取失败", e);
        }

    }

    /**
     * 获取字段对象
     *
     * <br>
     * 获取lambda对应字段对
     * <br>
     * <p>注意：</p>
     * <ul>
     * <li>不提倡使用此方法</li>
     * <li>此方法除特殊情况，不应该在实际应用中使用</li>
     * <li>此方法的目的旨在为底层基础功能的开发提供便利</li>
     * </ul>
     */
    public static <T> Field getField(SerialFunction<T, Object> function) {

        // Every exception, including a missing field, is wrapped in RuntimeException.
        try {
            return doGetField(function);
        } catch (Exception e) {
            throw new RuntimeException("字段获取失败", e);
        }
    }

    /**
     * 获取字段指定注解
     *
     */
    public static <T, A extends Annotation> A getAnnotation(SerialFunction<T, Object> function, Class<A> annotationClass) {
        try {
            // Returns null when the field exists but does not carry the annotation, as
            // Field.getAnnotation does.
            return doGetField(function).getAnnotation(annotationClass);
        } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e) {
            throw new RuntimeException("字段上注解获取失败", e);
        }
    }

    private static <T> Field doGetField(SerialFunction<T, Object> function) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException, NoSuchFieldException {
        // A serializable lambda has a private writeReplace method that returns a SerializedLambda
        // describing the target method; setAccessible is needed because that method is private.
        Method writeReplace = function.getClass().getDeclaredMethod("writeReplace");
        writeReplace.setAccessible(true);
        SerializedLambda serializedLambda = (SerializedLambda) writeReplace.invoke(function);
        // For Obj::getId the impl method name is "getId", which becomes "id" on the next line.
        String getterName = serializedLambda.getImplMethodName();
        String fieldName = BeanUtil.getFieldName(getterName);
        // getImplClass gives a slash-separated internal name such as "a/b/Obj", so the slashes
        // become dots for Class.forName.
        String clazzName = serializedLambda.getImplClass().replace("/", ".");
        Class<?> clazz = Class.forName(clazzName);

        // The field must be declared in the same class as the getter; otherwise
        // NoSuchFieldException is thrown.
        return clazz.getDeclaredField(fieldName);
    }

    private static <T> String doGetFieldName(SerialFunction<T, Object> function) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method writeReplace = function.getClass().getDeclaredMethod("writeReplace");
        writeReplace.setAccessible(true);

        String getter = ((SerializedLambda) writeReplace.invoke(function)).getImplMethodName();
        return getFieldName(getter);
    }

    /**
     * "getId" becomes "id", "isActive" becomes "active", and a name with neither prefix is
     * returned unchanged. The prefix test does not check what follows, so "getter" becomes "ter".
     */
    private static String getFieldName(String getter) {
        if (getter.startsWith("get")) {
            return cn.hutool.core.util.StrUtil.lowerFirst(getter.substring("get".length()));
        } else if (getter.startsWith("is")) {
            return cn.hutool.core.util.StrUtil.lowerFirst(getter.substring("is".length()));
        } else {
            return getter;
        }
    }

    ///////////////////////////////////////// 获取 bean 的属性名、字段、注解等 end ///////////////////////////////////////

    ///////////////////////////////////////// 处理多个值，常见场景：区县编码格式化 begin ///////////////////////////////////////

    /**
     * 通过分隔符获取对象属性值列表
     *
     */
    public static <T> List<T> getPropValList(String listStr, String separator, Class<T> clazz) {
        // Blank input gives a new empty list rather than null.
        if (cn.hutool.core.util.StrUtil.isBlank(listStr)) {
            return new ArrayList<>();
        }
        // Example: "3, 1,,2" with "," and Integer.class drops the blank piece, trims and converts
        // the rest, then sorts to [1, 2, 3]. sorted() needs the converted values to be Comparable.
        return cn.hutool.core.util.StrUtil.split(listStr, separator)
                .stream()
                .filter(CharSequenceUtil::isNotBlank)
                .map(String::trim)
                .map(val -> Convert.convert(clazz, val))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * 设置过滤值
     *
     * @param around      前后是否添加分隔符
     */
    public static <T extends Comparable<? super T>> String setPropValList(List<T> valList, String separator, boolean around) {
        // Null stays null and an empty list becomes "", so callers can tell the two cases apart.
        if (valList == null) {
            return null;
        }
        if (valList.isEmpty()) {
            return "";
        }
        // The caller's list is sorted in place, so its order has changed after the call.
        Collections.sort(valList);
        String joinStr = CollUtil.join(valList, separator);
        if (!around) {
            return joinStr;
        }
        // Example: [3, 1] with "," gives ",1,3," when around is true and "1,3" when it is false.
        return separator + joinStr + separator;
    }


    ///////////////////////////////////////// 处理多个值，常见场景：区县编码格式化 end ///////////////////////////////////////

    ///////////////////////////////////////// 其他 begin ///////////////////////////////////////

    /**
     * 属性值从 source 拷贝到 target，然后结果返回给 target
     *
     */
    public static <T> T fill(T target, T source) {
        // If either side is null, the other is returned unchanged.
        if (target == null) {
            return source;
        }
        if (source == null) {
            return target;
        }
        // Copying source first leaves source itself unmodified. Target's non-null values are laid
        // over this copy, and the merged copy is then written back into target. So target keeps
        // its own non-null values and takes source's only where its own are null. Example: target
        // {a=1, b=null} and source {a=2, b=3} give target {a=1, b=3}.
        Object sourceCopy = copyProperties(source, source.getClass());
        // These two-argument calls resolve to copyProperties(Object, T), which skips null values.
        copyProperties(target, sourceCopy);
        copyProperties(sourceCopy, target);
        return target;
    }

    /**
     * 所有字段都是 null
     *
     */
    public static <T> boolean isAllFieldsInNull(T bean) {
        return isAllFieldsInState(bean, Objects::isNull);
    }

    /**
     * 所有字段都是 blank （即：空白字符串 或 null）
     *
     */
    public static <T> boolean isAllFieldInBlank(T bean) {
        // isBlankIfStr treats null and blank strings as blank; a value of any other type counts
        // only when it is null.
        return isAllFieldsInState(bean, cn.hutool.core.util.StrUtil::isBlankIfStr);
    }

    /**
     * 所有字段都满足特定状态
     *
     */
    public static <T> boolean isAllFieldsInState(T bean, Function<Object, Boolean> statePredicate) {
        // A null bean yields false, while a bean with no fields yields true because the loop never
        // runs.
        if (bean == null) {
            return false;
        }
        List<Field> fields = ReflectUtil.getFields2(bean.getClass());
        for (Field field : fields) {
            Object value = ReflectUtil.getFieldValue(bean, field);
            if (!statePredicate.apply(value)) {
                return false;
            }
        }
        return true;
    }

    ///////////////////////////////////////// 其他 end ///////////////////////////////////////
}
