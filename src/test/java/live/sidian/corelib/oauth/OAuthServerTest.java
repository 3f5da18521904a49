/*
 * Runs the server-side OAuth flow in a Spring Boot app on a random port, against local Gitee and
 * GitHub hosts that OAuthHosts exposes through the https proxy properties for the whole class.
 * base() registers both apps and a callback that collects users. login() follows each redirect by
 * hand and checks the authorize, callback and return addresses. Tests cover both sources, a forged
 * code, an unknown state, a slow sign-in, an unknown source, the Gitee public-key API with paging
 * and access errors, and lookup of a source by name.
 */
package live.sidian.corelib.oauth;

import static live.sidian.corelib.oauth.OAuthHosts.get;
import static live.sidian.corelib.oauth.common.SourceEnum.GITEE;
import static live.sidian.corelib.oauth.common.SourceEnum.GITHUB;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import live.sidian.corelib.oauth.api.gitee.GiteeApi;
import live.sidian.corelib.oauth.api.gitee.entity.PubKey;
import live.sidian.corelib.oauth.api.gitee.exception.ApiException;
import live.sidian.corelib.oauth.common.SourceEnum;
import live.sidian.corelib.oauth.server.OAuthApp;
import live.sidian.corelib.oauth.server.OAuthUtil;
import me.zhyd.oauth.enums.scope.AuthGithubScope;
import me.zhyd.oauth.enums.scope.AuthScope;
import me.zhyd.oauth.model.AuthToken;
import me.zhyd.oauth.model.AuthUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

@SpringBootTest(classes = OAuthServerTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OAuthServerTest {
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableServerOAuth
    static class App {
    }

    /**
     * Created once before all tests and closed after them, so the proxy settings and host state
     * persist between tests.
     */
    static OAuthHosts net;
    /**
     * The callback runs on server request threads while the test thread reads and removes entries,
     * hence the thread-safe list.
     */
    final List<AuthUser> users = new CopyOnWriteArrayList<>();
    @LocalServerPort
    int port;

    @BeforeAll
    static void up() throws Exception {
        net = new OAuthHosts();
    }

    @AfterAll
    static void down() throws Exception {
        net.close();
    }

    /**
     * The port is known only once it has been injected into the instance, so apps are registered
     * here and not in the static setup.
     */
    String base() {
        OAuthUtil.registerApp(new OAuthApp(GITEE, "gitee-id", "gitee-secret", "http://localhost:" + port));
        OAuthUtil.registerApp(new OAuthApp(GITHUB, "github-id", "github-secret", "http://localhost:" + port, new AuthScope[]{AuthGithubScope.USER}));
        OAuthUtil.registerCallback(users::add);
        return "http://localhost:" + port;
    }

    /** the browser goes from the start address through the sign-in back to the app and then to back */
    AuthUser login(SourceEnum source, String back) throws Exception {
        // The app's start address redirects to the source's own authorize page.
        String authorize = get(OAuthUtil.getStartUrl(source, back));
        assertTrue(authorize.startsWith(source == GITEE ? "https://gitee.com/oauth/authorize?" : "https://github.com/login/oauth/authorize?"), authorize);
        String callback = get(authorize);
        assertTrue(callback.startsWith(base() + "/oauth/login?code="), callback);
        assertEquals(back, get(callback));
        // Returns and removes the user that the callback appended last.
        return users.remove(users.size() - 1);
    }

    @Test
    void serverLogin() throws Exception {
        String base = base();
        // curUrl is carried URL-encoded in the query of the start address.
        assertEquals(base + "/oauth/start/gitee?curUrl=http%3A%2F%2Fapp%2Fhome%3Fa%3D1", OAuthUtil.getStartUrl(GITEE, "http://app/home?a=1"));
        AuthUser gitee = login(GITEE, "http://app/home?a=1");
        assertEquals(List.of("sidian", "Si Dian", "GITEE"), List.of(gitee.getUsername(), gitee.getNickname(), gitee.getSource()));
        assertEquals("GITHUB", login(GITHUB, "http://app/gh").getSource());
        // a code the sign-in never issued: back to curUrl, the callback is not called
        String authorize = get(OAuthUtil.getStartUrl(GITEE, "http://app/x"));
        // Takes the state value out of the authorize address so the forged request looks like it
        // came back from the start.
        String state = authorize.replaceAll(".*[?&]state=([^&]+).*", "$1");
        // With a known state but a bad code, the browser is still sent to curUrl.
        assertEquals("http://app/x", get(base + "/oauth/login?code=forged&state=" + state));
        assertTrue(users.isEmpty());
        // a state the start never gave: no redirect, the callback is not called
        assertEquals("", get(base + "/oauth/login?code=c&state=unknown"));
        // the user takes more than fifteen seconds at the sign-in
        String slow = get(get(OAuthUtil.getStartUrl(GITHUB, "http://app/slow")));
        // Sleeps 16 seconds between receiving the callback address and following it.
        Thread.sleep(16_000);
        assertEquals("http://app/slow", get(slow));
        // The callback still fires for the slow login.
        assertEquals("GITHUB", users.remove(0).getSource());
        // unknown source: no redirect, nothing kept
        assertEquals("", get(base + "/oauth/start/gitlab?curUrl=http://app/x"));
    }

    @Test
    void giteeKeys() throws Exception {
        base();
        GiteeApi api = new GiteeApi(login(GITEE, "http://app/"));
        // One hundred keys are added before the new one, so the new key is the 101st.
        for (int i = 0; i < 100; i++) {
            net.hosts.addKey("sidian", "k" + i, "ssh-rsa AAAA" + i);
        }
        PubKey key = new PubKey();
        key.setKey("ssh-ed25519 AAAAC3Nza+/= me@host");
        key.setTitle("k100");
        PubKey added = api.addPubkey(key);
        // The key text, including +, / and =, comes back unchanged when read by id.
        assertEquals(List.of("ssh-ed25519 AAAAC3Nza+/= me@host", "k100"), List.of(api.getPubKey(added.getId()).getKey(), added.getTitle()));
        // 101 keys: two pages of at most 100
        List<PubKey> keys = api.getPubKeys();
        assertEquals(101, keys.size());
        // The added key is last, at index 100 on the second page.
        assertEquals("k100", keys.get(100).getTitle());
        assertTrue(api.existPubKey("k100"));
        assertFalse(api.existPubKey("k101"));
        // A key that belongs to another user; reading it through this token fails.
        int othersKey = (int) net.hosts.addKey("other", "k", "ssh-rsa B").get("id");
        assertThrows(ApiException.class, () -> api.getPubKey(othersKey));
        // An access token the host never issued is refused.
        GiteeApi stranger = new GiteeApi(AuthUser.builder().token(AuthToken.builder().accessToken("nope").build()).build());
        assertThrows(ApiException.class, () -> stranger.addPubkey(key));
    }

    @Test
    void sourceOf() {
        // Matching ignores case, and a name with no matching source gives null.
        assertEquals(GITHUB, SourceEnum.of("GitHub"));
        assertNull(SourceEnum.of("gitlab"));
    }
}
