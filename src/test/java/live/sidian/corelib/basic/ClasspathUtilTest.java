/*
 * Checks that ClasspathUtil.getResources returns classpath-relative names for a plain "classpath:"
 * name and for "classpath*:" wildcard patterns, including roots added through the thread's context
 * class loader.
 */
package live.sidian.corelib.basic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ClasspathUtilTest {
    @Test
    void resources() {
        assertArrayEquals(new String[]{"holiday.json"}, ClasspathUtil.getResources("classpath:holiday.json"));
        assertArrayEquals(new String[]{"tls/test.p12"}, ClasspathUtil.getResources("classpath*:tls/*.p12"));
        // A pattern that matches nothing gives an empty array, not null.
        assertEquals(0, ClasspathUtil.getResources("classpath*:none/*.x").length);
    }

    @Test
    void resourcesOutsideClassesFolder(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("res/extra"));
        Files.writeString(dir.resolve("res/extra/a.txt"), "a");
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // The temp "res" folder becomes a classpath root, so the name comes back relative to it as
        // "extra/a.txt".
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("res").toUri().toURL()}, old)) {
            Thread.currentThread().setContextClassLoader(loader);
            assertArrayEquals(new String[]{"extra/a.txt"}, ClasspathUtil.getResources("classpath*:extra/*.txt"));
        } finally {
            // Restoring the previous loader keeps the swap from leaking into later tests on this
            // thread.
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
