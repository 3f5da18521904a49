package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ClasspathUtilTest {
    @Test
    void resources() {
        assertArrayEquals(new String[]{"holiday.json"}, ClasspathUtil.getResources("classpath:holiday.json"));
        assertArrayEquals(new String[]{"tls/test.p12"}, ClasspathUtil.getResources("classpath*:tls/*.p12"));
        assertEquals(0, ClasspathUtil.getResources("classpath*:none/*.x").length);
    }
}
