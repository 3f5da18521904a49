/*
 * Runs the client-side OAuth login against the local Gitee and GitHub hosts set up by OAuthHosts.
 * OAuthUtil.login blocks, so it runs on another thread while the test waits for the authorize
 * address to show up in a log file. The test then follows that address through sign-in and back to
 * the app's login endpoint, checks the tip page, and reads the returned user. A final request
 * checks the failure tip page.
 */
package live.sidian.corelib.oauth;

import static live.sidian.corelib.oauth.OAuthHosts.get;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import live.sidian.corelib.oauth.client.OAuthApp;
import live.sidian.corelib.oauth.client.OAuthUtil;
import live.sidian.corelib.oauth.common.SourceEnum;
import me.zhyd.oauth.model.AuthUser;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

@SpringBootTest(classes = OAuthClientTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OAuthClientTest {
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableClientOAuth
    static class App {
    }

    @LocalServerPort
    int port;

    @Test
    void clientLogin() throws Exception {
        String base = "http://localhost:" + port;
        // The authorize address is read from this log, taking the last line whose redirect_uri
        // points at this app's login path.
        Path browser = Path.of("/tmp/xdg-open.log");
        try (OAuthHosts ignored = new OAuthHosts()) {
            CompletableFuture<AuthUser> user = CompletableFuture.supplyAsync(
                    () -> OAuthUtil.login(new OAuthApp(SourceEnum.GITEE, "gitee-id", "gitee-secret", base)));
            // the address the browser was given
            String opened = null;
            // Waits at most 100 times 100 ms, about ten seconds, for that line to appear.
            for (int i = 0; i < 100 && opened == null; i++) {
                Thread.sleep(100);
                opened = !Files.exists(browser) ? null : Files.readAllLines(browser).stream()
                        .filter(l -> l.contains("redirect_uri=" + base + "/oauth/client/login")).reduce((a, b) -> b).orElse(null);
            }
            assertNotNull(opened);
            // The inner get returns the host's redirect back to the app, and the outer get returns
            // the app's redirect to the tip page.
            String tip = get(get(opened));
            assertEquals(base + "/oauth/client/tip?success=true", tip);
            assertTrue(get(tip).contains("授权成功"));
            // login completes only after the callback, so its result is awaited with a 20-second
            // limit.
            assertEquals("sidian", user.get(20, TimeUnit.SECONDS).getUsername());
        }
        assertTrue(get(base + "/oauth/client/tip?success=false").contains("授权失败"));
    }
}
