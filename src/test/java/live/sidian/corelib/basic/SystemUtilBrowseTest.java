package live.sidian.corelib.basic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SystemUtilBrowseTest {
    @Test
    void browseWithoutDesktop() throws Exception {
        // the test JVM has no desktop, so the address goes to xdg-open (the recorder in stubs/bin)
        String url = "http://localhost:1/page?a=1&b=" + System.nanoTime();
        assertTrue(SystemUtil.browse(url));
        Path log = Path.of("/tmp/xdg-open.log");
        // Opening is asynchronous; poll for up to 50 * 100 ms = 5 s.
        for (int i = 0; i < 50 && !(Files.exists(log) && Files.readAllLines(log).contains(url)); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readAllLines(log).contains(url));
    }
}
