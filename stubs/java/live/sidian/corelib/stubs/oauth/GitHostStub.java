// Stands in for gitee.com (OAuth sign-in, /api/v5/user, /api/v5/user/keys) and for github.com /
// api.github.com (OAuth sign-in, /user): one local HTTPS server using the test certificate
// src/test/resources/tls/test.p12, reached through ConnectRelay (https.proxyHost/https.proxyPort).
// The browser's signed-in user is the one given to signIn; authorize consents for that user at once.
package live.sidian.corelib.stubs.oauth;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class GitHostStub implements Closeable {
    /** registered OAuth apps: client_id -> client_secret */
    public final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    /** code -> {client_id, redirect_uri, login} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token -> login */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** login -> (key id -> key) */
    private final Map<String, Map<Integer, Map<String, Object>>> keys = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private volatile String signedIn;
    private final HttpsServer server;

    public GitHostStub() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/tls/test.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "git-host-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** the browser signs in as this user (registered on first use) */
    public void signIn(String login, String name) {
        // Users carry only id, login and name, far fewer fields than the /user answers of Gitee or
        // GitHub.
        users.computeIfAbsent(login, l -> new LinkedHashMap<>(Map.of("id", ids.incrementAndGet(), "login", l, "name", name)));
        signedIn = login;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = StrUtil.subBefore(ex.getRequestHeaders().getFirst("Host"), ":", false);
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (StrUtil.contains(ex.getRequestHeaders().getFirst("Content-Type"), "form-urlencoded")) {
                p.putAll(params(body));
            }
            boolean post = "POST".equals(ex.getRequestMethod());
            switch (host + path) {
                case "gitee.com/oauth/authorize", "github.com/login/oauth/authorize" -> authorize(ex, p);
                case "gitee.com/oauth/token", "github.com/login/oauth/access_token" -> token(ex, p, host.equals("github.com"));
                case "gitee.com/api/v5/user" -> user(ex, p.get("access_token"));
                // Only the "token " scheme is stripped; GitHub also accepts "Bearer ", which here
                // leaves the whole header as the token and gets 401.
                case "api.github.com/user" -> user(ex, StrUtil.removePrefix(ex.getRequestHeaders().getFirst("Authorization"), "token "));
                case "gitee.com/api/v5/user/keys" -> {
                    if (post) addKey(ex, p);
                    else listKeys(ex, p);
                }
                default -> {
                    // Any method other than POST, DELETE included, is answered like GET, so a key
                    // can't be removed through the API as it can on Gitee.
                    if (host.equals("gitee.com") && path.startsWith("/api/v5/user/keys/") && !post) getKey(ex, p, path.substring(18));
                    else send(ex, 404, "{\"message\":\"Not Found\"}");
                }
            }
        } catch (Exception e) {
            send(ex, 500, JSONUtil.toJsonStr(Map.of("message", String.valueOf(e))));
        }
    }

    /** a query or form body, decoded as browsers encode it ("+" is a space) */
    private static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        for (String pair : StrUtil.split(raw, '&', true, true)) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return p;
    }

    private void authorize(HttpExchange ex, Map<String, String> p) throws IOException {
        String redirect = p.get("redirect_uri");
        if (!clients.containsKey(StrUtil.nullToEmpty(p.get("client_id"))) || !"code".equals(p.get("response_type")) || redirect == null || signedIn == null) {
            send(ex, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{p.get("client_id"), redirect, signedIn});
        String state = p.get("state") == null ? "" : "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(HttpExchange ex, Map<String, String> p, boolean github) throws IOException {
        String[] grant = codes.remove(StrUtil.nullToEmpty(p.get("code")));
        boolean ok = grant != null && grant[0].equals(p.get("client_id"))
                && Objects.equals(clients.get(grant[0]), p.get("client_secret"))
                && (p.get("redirect_uri") == null || grant[1].equals(p.get("redirect_uri")));
        String token = ok ? UUID.randomUUID().toString().replace("-", "") : null;
        // Tokens here never expire, despite the expires_in of 86400 in the Gitee answer, and no
        // refresh_token is issued as Gitee does.
        if (ok) tokens.put(token, grant[2]);
        if (github) {
            // The GitHub answer is always form-encoded, even when the request asks for JSON with
            // Accept: application/json, which GitHub honours.
            send(ex, 200, ok ? "access_token=" + token + "&scope=user&token_type=bearer"
                    : "error=bad_verification_code&error_description=The+code+passed+is+incorrect+or+expired.");
        } else {
            send(ex, ok ? 200 : 401, ok ? JSONUtil.toJsonStr(Map.of("access_token", token, "token_type", "bearer", "expires_in", 86400, "scope", "user_info"))
                    : "{\"error\":\"invalid_grant\",\"error_description\":\"授权码无效\"}");
        }
    }

    /** the signed-in user of the token, or null after answering 401 */
    private String owner(HttpExchange ex, String token) throws IOException {
        String login = token == null ? null : tokens.get(token);
        if (login == null) send(ex, 401, "{\"message\":\"401 Unauthorized: Access token does not exist\"}");
        return login;
    }

    private void user(HttpExchange ex, String token) throws IOException {
        String login = owner(ex, token);
        if (login != null) send(ex, 200, JSONUtil.toJsonStr(users.get(login)));
    }

    private Map<Integer, Map<String, Object>> keysOf(String login) {
        return keys.computeIfAbsent(login, l -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private void listKeys(HttpExchange ex, Map<String, String> p) throws IOException {
        String login = owner(ex, p.get("access_token"));
        if (login == null) return;
        List<Map<String, Object>> all;
        synchronized (keysOf(login)) {
            all = new ArrayList<>(keysOf(login).values());
        }
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        int per = Math.min(100, Math.max(1, Integer.parseInt(p.getOrDefault("per_page", "20"))));
        ex.getResponseHeaders().set("total_count", String.valueOf(all.size()));
        ex.getResponseHeaders().set("total_page", String.valueOf((all.size() + per - 1) / per));
        int from = Math.min(all.size(), (page - 1) * per);
        send(ex, 200, JSONUtil.toJsonStr(all.subList(from, Math.min(all.size(), from + per))));
    }

    private void getKey(HttpExchange ex, Map<String, String> p, String id) throws IOException {
        String login = owner(ex, p.get("access_token"));
        if (login == null) return;
        Map<String, Object> key = StrUtil.isNumeric(id) ? keysOf(login).get(Integer.parseInt(id)) : null;
        if (key == null) send(ex, 404, "{\"message\":\"404 Not Found\"}");
        else send(ex, 200, JSONUtil.toJsonStr(key));
    }

    private void addKey(HttpExchange ex, Map<String, String> p) throws IOException {
        String login = owner(ex, p.get("access_token"));
        if (login == null) return;
        if (StrUtil.hasBlank(p.get("key"), p.get("title"))) {
            send(ex, 400, "{\"message\":\"key, title is missing\"}");
            return;
        }
        send(ex, 201, JSONUtil.toJsonStr(addKey(login, p.get("title"), p.get("key"))));
    }

    /** a key of the user, as if added on the website */
    public Map<String, Object> addKey(String login, String title, String keyText) {
        // Keys are stored without checking their format or whether they are duplicates, both of
        // which Gitee rejects.
        int id = ids.incrementAndGet();
        Map<String, Object> key = new LinkedHashMap<>(Map.of("id", id, "key", keyText, "title", title,
                "url", "https://gitee.com/api/v5/user/keys/" + id));
        keysOf(login).put(id, key);
        return key;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json;charset=utf-8" : "application/x-www-form-urlencoded");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
