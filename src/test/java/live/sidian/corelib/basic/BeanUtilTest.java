/*
 * Tests BeanUtil copying, filling, field lookup from getter references, delimited value lists and
 * all-fields checks on a small bean.
 */
package live.sidian.corelib.basic;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BeanUtilTest {
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class B {
        String name;
        Integer age;
        @Deprecated
        String note;
    }

    @Test
    void copyAndFill() {
        assertEquals(new B("a", null, null), BeanUtil.copyProperties(new B("a", 1, null), B.class, "age"));
        // Null source fields leave target values in place: name x and note y survive, age becomes
        // 2.
        assertEquals(new B("x", 2, "y"), BeanUtil.copyProperties(new B(null, 2, null), new B("x", 1, "y")));
        B t = new B("x", 1, "y");
        // note is ignored and the null age does not overwrite, giving z, 1, y.
        BeanUtil.copyProperties(new B("z", null, "w"), t, "note");
        assertEquals(new B("z", 1, "y"), t);
        assertEquals(new B(null, 2, null), BeanUtil.copyProperties2(new B(null, 2, null), B.class));
        // Only null fields of the first bean are filled from the second.
        assertEquals(new B("a", 3, "n"), BeanUtil.fill(new B("a", null, null), new B("b", 3, "n")));
        assertNull(BeanUtil.copyProperties(null, B.class));
    }

    @Test
    void fieldFromGetter() {
        assertEquals("age", BeanUtil.getFieldName(B::getAge));
        assertEquals(B.class, BeanUtil.getField(B::getName).getDeclaringClass());
        assertNotNull(BeanUtil.getAnnotation(B::getNote, Deprecated.class));
        assertNull(BeanUtil.getAnnotation(B::getName, Deprecated.class));
    }

    @Test
    void separatedValues() {
        // Blank parts are dropped and values trimmed, then sorted.
        assertEquals(List.of(1, 2, 3), BeanUtil.getPropValList(",3, 1,,2,", ",", Integer.class));
        assertEquals(List.of(), BeanUtil.getPropValList(" ", ",", Integer.class));
        // Values are sorted; true wraps the result in the delimiter.
        assertEquals(",1,3,", BeanUtil.setPropValList(new ArrayList<>(List.of(3, 1)), ",", true));
        assertEquals("1;3", BeanUtil.setPropValList(new ArrayList<>(List.of(3, 1)), ";", false));
    }

    @Test
    void allFieldsInState() {
        assertTrue(BeanUtil.isAllFieldsInNull(new B()));
        // An empty string is not null.
        assertFalse(BeanUtil.isAllFieldsInNull(new B("", null, null)));
        assertTrue(BeanUtil.isAllFieldInBlank(new B(" ", null, "")));
        // 0 is not blank, while null, " " and "" are.
        assertFalse(BeanUtil.isAllFieldInBlank(new B(" ", 0, "")));
        assertFalse(BeanUtil.isAllFieldsInState(null, v -> true));
    }
}
