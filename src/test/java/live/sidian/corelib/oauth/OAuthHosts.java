package live.sidian.corelib.oauth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import live.sidian.corelib.stubs.oauth.ConnectRelay;
import live.sidian.corelib.stubs.oauth.GitHostStub;

/**
 * Gitee/GitHub stand-in reached through the JVM's https proxy settings, and a browser-like GET.
 */
class OAuthHosts implements AutoCloseable {
    final GitHostStub hosts = new GitHostStub();
    /**
     * The relay is given the stub's port.
     */
    final ConnectRelay relay = new ConnectRelay(hosts.port());

    OAuthHosts() throws Exception {
        // These properties are JVM-wide: every HTTPS connection in the process goes through the
        // relay until close clears them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(relay.port()));
        // These ids and secrets must match the OAuthApp registrations in the tests.
        hosts.clients.put("gitee-id", "gitee-secret");
        hosts.clients.put("github-id", "github-secret");
        hosts.signIn("sidian", "Si Dian");
    }

    /** GET as a browser would, without following; the absolute redirect address, or the body when there is none */
    static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Not following redirects lets the caller see and assert each hop.
        c.setInstanceFollowRedirects(false);
        // Sends the request before the headers are read.
        c.getResponseCode();
        String location = c.getHeaderField("Location");
        // A relative Location is resolved against the requested address.
        if (location != null) return new URL(new URL(url), location).toString();
        // A status of 400 or above without a Location makes getInputStream throw IOException.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        // Cleared before the stub and relay close, so no connection is routed to a closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        hosts.close();
        relay.close();
    }
}
