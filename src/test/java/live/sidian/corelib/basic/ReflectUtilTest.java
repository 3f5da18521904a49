/*
 * Checks ReflectUtil: strict subclass test, field order and shadowing, static method calls chosen
 * from the arguments, and static field reads, using the nested Base and Sub classes.
 */
package live.sidian.corelib.basic;

import cn.hutool.core.exceptions.UtilException;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

class ReflectUtilTest {
    static class Base {
        String name, base;
    }

    static class Sub extends Base {
        /**
         * Sub redeclares name to test shadowing, and the unsorted names test declaration order.
         */
        String zeta, alpha, name, mid, b;
    }

    @Test
    void subClass() {
        assertTrue(ReflectUtil.isSubClass(Integer.class, Number.class));
        // A class is not counted as its own subclass.
        assertFalse(ReflectUtil.isSubClass(Number.class, Number.class));
    }

    @Test
    void fieldsInDeclarationOrder() {
        // Subclass fields come first in declaration order, then superclass fields; the shadowed
        // Base.name is left out.
        assertEquals(List.of("zeta", "alpha", "name", "mid", "b", "base"),
                CollUtil.map(ReflectUtil.getFields2(Sub.class), Field::getName));
        assertEquals(Sub.class, ReflectUtil.getFieldMap2(Sub.class).get("name").getDeclaringClass());
        // Passing Base as the second argument leaves out fields declared in Base.
        assertEquals(List.of("zeta", "alpha", "name", "mid", "b"), List.copyOf(ReflectUtil.getFieldMap2(Sub.class, Base.class).keySet()));
    }

    @Test
    void invokeStatic() {
        // The two-argument overload is picked, and "12" in base 8 is 10.
        assertEquals(10, ReflectUtil.invokeStatic(Integer.class, "parseInt", "12", 8));
        assertEquals(3, ReflectUtil.invokeStatic(Math.class, "abs", -3));
        assertEquals("d", ReflectUtil.invokeStatic(Objects.class, "requireNonNullElse", null, "d"));
        // A single argument still reaches the two-parameter method and returns "x".
        assertEquals("x", ReflectUtil.invokeStatic(Objects.class, "requireNonNullElse", "x"));
        // An exception thrown by the target comes through as is, not wrapped.
        assertThrows(NumberFormatException.class, () -> ReflectUtil.invokeStatic(Integer.class, "parseInt", "x"));
        assertThrows(UtilException.class, () -> ReflectUtil.invokeStatic(Integer.class, "nope"));
    }

    @Test
    void staticField() {
        assertEquals(Integer.MAX_VALUE, ReflectUtil.getStaticFieldValue(Integer.class, "MAX_VALUE"));
        // Reading an instance field as static fails like reading a missing field.
        assertThrows(UtilException.class, () -> ReflectUtil.getStaticFieldValue(Sub.class, "mid"));
        assertThrows(UtilException.class, () -> ReflectUtil.getStaticFieldValue(Sub.class, "none"));
    }
}
