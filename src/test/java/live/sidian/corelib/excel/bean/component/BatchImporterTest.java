/*
 * Drives BatchImporter's HTTP endpoints in a Spring Boot app on a random port. It fetches a
 * template link and checks it matches the person template, uploads one workbook as a multipart
 * form and another by OSS path, then validates with a maximum age, reads the session state and the
 * error-workbook link, and saves. The PersonExecutor bean answers the code person, and a second
 * executor is registered in code as person2. Validate and save return task keys, which are polled
 * through AsyncUtil until they leave the run state.
 */
package live.sidian.corelib.excel.bean.component;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.util.URLUtil;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import live.sidian.corelib.async.AsyncUtil;
import live.sidian.corelib.excel.bean.component.BeanBatchImportAbstractExecutorTest.Person;
import live.sidian.corelib.excel.bean.component.BeanBatchImportAbstractExecutorTest.PersonExecutor;
import live.sidian.corelib.other.OssUtil;
import live.sidian.corelib.other.OssUtilTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(classes = BatchImporterTest.Cfg.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "oss.bucket=importer-bucket")
@DirtiesContext
class BatchImporterTest {
    /**
     * Prefix joined to every endpoint path below.
     */
    static final String API = "/api/other/excel/batch-import/";

    @SpringBootConfiguration
    @Import({OssUtilTest.Cfg.class, BatchImporter.class})
    static class Cfg {
        @Bean
        PersonExecutor person() {
            return new PersonExecutor();
        }
    }

    @Autowired
    TestRestTemplate http;
    @Autowired
    PersonExecutor person;

    String post(String uri, Object body, Object... vars) {
        return http.postForObject(API + uri, body, String.class, vars);
    }

    /**
     * Polls while the status is run, at most 200 times at 50 ms each (about ten seconds), and
     * returns whatever status it last read. A task still running after that returns run and fails
     * the caller's comparison.
     */
    String await(String taskKey) throws InterruptedException {
        for (int i = 0; i < 200 && "run".equals(AsyncUtil.getTask(taskKey).getStatus()); i++) {
            Thread.sleep(50);
        }
        return AsyncUtil.getTask(taskKey).getStatus();
    }

    @Test
    void importOverHttp() throws Exception {
        String templateUrl = http.getForObject(API + "export-template?code=person", String.class);
        // The link is https on the loopback address; the next line reads it over plain http.
        assertTrue(templateUrl.startsWith("https://127.0.0.1:"), templateUrl);
        try (InputStream in = new URL(templateUrl.replace("https:", "http:")).openStream()) {
            assertTrue(person.matchTemplate(in, null));
        }

        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource gives no file name by default, and without one Spring does not send
        // the part as a file, so the subclass supplies a name.
        form.add("file", new ByteArrayResource(BeanBatchImportAbstractExecutorTest.personXlsx()) {
            public String getFilename() {
                return "人员.xlsx";
            }
        });
        assertEquals("true", post("upload/with-excel?code=person&sessionId=importer-s1", form));
        // Exports the header-only template into OSS under in/p.xlsx and keeps the stored path for
        // the by-oss upload.
        String path = OssUtil.upload(OssUtil.OssFile.of("in", "p.xlsx"), out -> person.exportTemplate(out, null)).toPath();
        BatchImporter.register("person2", new PersonExecutor());
        assertEquals("true", post("upload/by-oss?code=person2&sessionId=importer-s2&filePath={p}", null, path));

        // Saving a session that has not been validated answers 500, and so does asking for the
        // status of an unknown session.
        assertEquals(500, http.postForEntity(API + "save?sessionId=importer-s1", null, String.class).getStatusCodeValue());
        assertEquals(500, http.getForEntity(API + "import-status?sessionId=importer-none", String.class).getStatusCodeValue());
        // With maxAge=100 the sample row aged 150 fails the business check, alongside the row that
        // lacks the required name.
        assertEquals("success", await(post("validate?sessionId=importer-s1&maxAge=100", null)));
        ImportSession status = http.getForObject(API + "import-status?sessionId=importer-s1", ImportSession.class);
        assertTrue(status.isDoneValidate());
        // Index 0 is the missing-name row and index 1 the age failure, which matches the order the
        // executor test shows.
        assertEquals(2, status.getFailRows().size());
        assertEquals("年龄超过100", status.getFailRows().get(1).getReason());
        // The returned link is URL-encoded, so it is decoded before searching it for the error
        // workbook name.
        assertTrue(URLUtil.decode(post("error-excel?sessionId=importer-s1", null)).contains("人员错误数据.xlsx"));

        assertEquals("success", await(post("save?sessionId=importer-s1", null)));
        // Only the row that passed both checks reaches save.
        assertEquals(List.of(new Person().setName("张三").setAge(20)), person.saved);
    }
}
