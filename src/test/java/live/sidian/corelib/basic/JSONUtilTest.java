/*
 * Covers JSONUtil: lenient parsing that returns empty or null on bad input, strict Jackson calls
 * that throw, and reading and writing values by JSON path.
 */
package live.sidian.corelib.basic;

import com.fasterxml.jackson.core.type.TypeReference;
import live.sidian.corelib.basic.BeanUtilTest.B;
import live.sidian.corelib.basic.json.JsonPath;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JSONUtilTest {
    @Test
    void lenient() {
        // The string "2" is coerced to Integer 2.
        assertEquals(List.of(1, 2), JSONUtil.parseArray("[1,\"2\"]", Integer.class));
        // Malformed input gives an empty list, not an exception.
        assertEquals(List.of(), JSONUtil.parseArray("{bad", Integer.class));
        // Top-level scalars count as JSON, and surrounding whitespace is allowed.
        assertTrue(JSONUtil.isJson(" 12 ") && JSONUtil.isJson("\"x\"") && JSONUtil.isJson("[1]") && JSONUtil.isJson("false"));
        assertFalse(JSONUtil.isJson("abc"));
        // The unknown property "x" is ignored.
        assertEquals(new B("a", 1, null), JSONUtil.toBean("{\"name\":\"a\",\"age\":1,\"x\":2}", B.class));
        assertNull(JSONUtil.toBean(" null ", B.class));
        assertEquals(Map.of("a", 1), JSONUtil.toBean2("{\"a\":1}", new TypeReference<Map<String, Integer>>() {}));
        assertNull(JSONUtil.toBean2("{bad", new TypeReference<Map<String, Integer>>() {}));
        // Only whitespace outside string values is removed.
        assertEquals("{\"a\":[1,2]}", JSONUtil.trim(" { \"a\" : [ 1, 2 ] } "));
    }

    @Test
    void jackson() {
        assertEquals(new B("a", null, null), JSONUtil.map(Map.of("name", "a", "x", 1), B.class));
        assertEquals(List.of(1L), JSONUtil.parseJson2("[1]", new TypeReference<List<Long>>() {}));
        // Null fields are still written, as null.
        assertEquals("{\"name\":\"a\",\"age\":null,\"note\":null}", JSONUtil.toJsonStr2(new B("a", null, null)));
        assertNull(JSONUtil.toJsonStr2(null));
        // Unlike the lenient toBean2, parseJson2 throws on malformed input.
        assertThrows(RuntimeException.class, () -> JSONUtil.parseJson2("{bad", B.class));
    }

    @Test
    void jsonPath() {
        String json = "{\"a\":[{\"b\":1},{\"b\":2},{}]}";
        List<JsonPath.Value<Integer>> values = JSONUtil.readByPath(json, "$.a[*].b", Integer.class);
        // [*] skips the third element, which has no "b", and each value keeps its array index path
        // ([0], [1]).
        assertEquals(List.of(List.of(0), List.of(1)), CollUtil.map(values, JsonPath.Value::getIndex));
        values.get(1).setValue(5);
        // Only the values passed are written back, so b=1 stays and b=2 becomes 5.
        assertEquals("{\"a\":[{\"b\":1},{\"b\":5},{}]}", JSONUtil.updateByPath(json, "$.a[*].b", values.subList(1, 2)));
        // Whitespace inside a path step is tolerated.
        assertEquals(1, JSONUtil.readByPath("{\"code\":1}", "$. code").get(0).getValue());
        List<JsonPath.Value<Object>> v = JSONUtil.readByPath("{\"a\":[1,2]}", "$.a[ 1 ]");
        assertEquals(2, v.get(0).getValue());
        v.get(0).setValue(5);
        assertEquals("{\"a\":[1,5]}", JSONUtil.updateByPath("{\"a\":[1,2]}", "$.a[1]", v));
        // A blank path reads nothing.
        assertTrue(JSONUtil.readByPath("[1]", " ").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> JsonPath.compile("$.a[x]"));
        assertThrows(IllegalArgumentException.class, () -> JSONUtil.readByPath("{}", "a"));
        // A path must start with "$", and "$" on a scalar document is rejected.
        assertThrows(IllegalArgumentException.class, () -> JSONUtil.readByPath("1", "$"));
    }
}
