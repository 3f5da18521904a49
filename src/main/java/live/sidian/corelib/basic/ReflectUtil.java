/*
 * Extends hutool's ReflectUtil with a strict subclass test and a field map merged across the class
 * hierarchy in which the subclass field wins name clashes. It also resolves a static method by
 * name against runtime argument types in two passes and rethrows the target's own
 * RuntimeException, and reads static fields by name.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.util.ClassUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ReflectUtil extends cn.hutool.core.util.ReflectUtil {
    /**
     * 判断 subClass 是否是 parentClass 的子类
     */
    public static boolean isSubClass(Class<?> subClass, Class<?> parentClass) {
        // A class does not count as its own subclass here, although isAssignableFrom alone would
        // return true.
        if (subClass == parentClass)
            return false;
        return parentClass.isAssignableFrom(subClass);
    }

    /**
     * 获取类以及所有父类字段合并 map
     */
    public static Map<String, Field> getFieldMap2(Class<?> aClass, List<Class<?>> excludeClass) {
        // Fields of aClass and its superclasses, as collected by hutool's getFields.
        List<Field> fields = CollUtil.newLinkedList(ReflectUtil.getFields(aClass));

        if (CollUtil.isNotEmpty(excludeClass)) {
            // Drops fields whose declaring class is listed exactly; fields of a subclass of an
            // excluded class remain.
            fields = fields.stream().filter(field -> !excludeClass.contains(field.getDeclaringClass())).collect(Collectors.toList());
        }

        // Keyed by field name in a LinkedHashMap, which keeps each name at the position of its
        // first occurrence. When B extends A and both declare id, B's field is kept in whichever
        // order the two arrive.
        return fields.stream().collect(Collectors.toMap(
                Field::getName,
                Function.identity(),
                (field1, field2) -> {
                    // 若字段名重复，取子类的字段
                    if (ReflectUtil.isSubClass(field1.getDeclaringClass(), field2.getDeclaringClass()))
                        return field1;
                    return field2;
                },
                LinkedHashMap::new
        ));
    }

    public static Map<String, Field> getFieldMap2(Class<?> aClass) {
        // The cast selects the single-class overload below.
        return getFieldMap2(aClass, (Class<?>) null);
    }

    public static Map<String, Field> getFieldMap2(Class<?> aClass, Class<?> excludeClass) {
        return getFieldMap2(aClass, CollUtil.newLinkedList(excludeClass));
    }

    public static List<Field> getFields2(Class<?> aClass) {
        // Values in map order, one field per name.
        return new ArrayList<>(getFieldMap2(aClass).values());
    }

    /**
     * Looks only at static methods declared on clazz itself. The first pass wants exactly one
     * non-null, assignable argument for every parameter (a wrapper fits its primitive). The second
     * accepts nulls, extra and too few arguments, padding with nulls. Among overloads, the first
     * match in reflection order wins.
     */
    public static Object invokeStatic(Class<?> clazz, String methodName, Object... args) {
        List<Method> methods = CollUtil.filter2(Arrays.asList(clazz.getDeclaredMethods()),
                method -> method.getName().equals(methodName) &&
                        (method.getModifiers() & Modifier.STATIC) == Modifier.STATIC);

        // 先寻找完全匹配参数的方法
        Method targetMethod = CollUtil.findOne(methods, method -> {
            // Pass one: the parameter count must equal the argument count, and the loop rejects
            // any null argument or any argument whose type does not fit.
            boolean match = method.getParameterCount() == args.length;
            for (int i = 0; i < method.getParameterTypes().length; i++) {
                if (i>=args.length || args[i]==null) {
                    match = false;
                    break;
                } else if (!ClassUtil.isAssignable(method.getParameterTypes()[i], args[i].getClass())) {
                    match = false;
                    break;
                }
            }
            return match;
        });
        if (targetMethod != null) {
            return doInvokeStatic(targetMethod, args);
        }

        // 再寻找部分参数匹配的方法
        List<Object> argList = CollUtil.newArrayList(args);
        targetMethod = CollUtil.findOne(methods, method -> {
            boolean match = true;
            for (int i = 0; i < method.getParameterTypes().length; i++) {
                if (i>=args.length) {
                    argList.add(null);
                } else if (args[i]!=null && !ClassUtil.isAssignable(method.getParameterTypes()[i], args[i].getClass())) {
                    match = false;
                    break;
                }
            }
            return match;
        });
        if (targetMethod != null) {
            return doInvokeStatic(targetMethod, argList.toArray());
        }
        // Reached when neither pass finds a static method with that name and usable arguments.
        throw new UtilException(String.format("no such method: %s from %s", methodName, clazz.getCanonicalName()));
    }

    /**
     * hutool's invokeStatic wraps failures in UtilException. When the invoked method itself threw
     * a RuntimeException, that exception is rethrown unwrapped so callers see it directly;
     * anything else, checked exceptions included, stays wrapped.
     */
    private static Object doInvokeStatic(Method method, Object... args) {
        try {
            return ReflectUtil.invokeStatic(method, args);
        } catch (UtilException e) {
            if (e.getCause() instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException) e.getCause()).getTargetException();
                if (targetException instanceof RuntimeException) {
                    throw ((RuntimeException) targetException);
                }
            }
            throw e;
        }
    }

    public static Object getStaticFieldValue(Class<?> clazz, String fieldName) {
        // Looked up through hutool's getField. A missing or non-static field fails with
        // UtilException, and the value is read with a null target because a static field needs no
        // instance.
        Field field = getField(clazz, fieldName);
        if (field == null)
            throw new UtilException("不存在字段 " + fieldName);
        if ((field.getModifiers() & Modifier.STATIC) == 0)
            throw new UtilException(String.format("字段 %s 不是静态字段", fieldName));
        return ReflectUtil.getFieldValue(null, field);
    }
}
