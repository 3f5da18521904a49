package live.sidian.corelib.other;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.io.IoUtil;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import live.sidian.corelib.other.OssUtil.OssFile;
import live.sidian.corelib.stubs.oss.OssStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest(classes = OssUtilTest.Cfg.class, properties = "oss.bucket=importer-bucket")
@DirtiesContext
public class OssUtilTest {

    /** 应用的OSS客户端，endpoint指向本地的OSS替身 */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class Cfg {
        @Bean
        OssStandIn ossStandIn() throws IOException {
            return new OssStandIn();
        }

        @Bean
        OSS oss(OssStandIn standIn) {
            return new OSSClientBuilder().build(standIn.endpoint(), "test-ak", "test-sk");
        }
    }

    @Test
    void uploadReadAndPaths() throws IOException {
        OssFile file = OssUtil.upload(OssFile.of("docs/", "说明 1.txt"), new ByteArrayInputStream("你好".getBytes(UTF_8)));
        assertEquals("importer-bucket", file.getBucket());
        // Expected key: the prefix, 24 word characters, a yyyy-MM-dd date, then the original name
        // with its space and Chinese kept.
        assertTrue(file.getFileKey().matches("docs/\\w{24}-\\d{4}-\\d\\d-\\d\\d-说明 1\\.txt"), file.getFileKey());
        OssFile back = OssFile.ofPath(file.toPath());
        assertEquals(file, back);
        assertEquals("你好", new String(OssUtil.read(back).readAllBytes(), UTF_8));

        // A prefix without a trailing slash and an upload through a writer callback are also
        // expected to work.
        OssFile produced = OssUtil.upload(OssFile.of("docs", "b.bin"), out -> IoUtil.write(out, false, new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, OssUtil.read(produced).readAllBytes());
        assertTrue(produced.getTempUrl().startsWith("https://127.0.0.1:"), produced.getTempUrl());
        // A bucket:key string is not a form ofPath accepts.
        assertThrows(IllegalArgumentException.class, () -> OssFile.ofPath("importer-bucket:docs/a"));
    }
}
